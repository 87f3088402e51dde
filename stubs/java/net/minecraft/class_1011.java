/*
 * Keeps ARGB pixels in a row-major array and saves them as PNG. zeroFill is ignored, so the pixels
 * always start at zero, whereas the game leaves its native memory unset when zeroFill is false.
 */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's image: keeps its ARGB pixels and saves them as a PNG.
 */
public final class class_1011 {

    private final int width, height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean zeroFill) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void method_4326(int x, int y, int w, int h, int argb) {
        if (x < 0 || y < 0 || w < 0 || h < 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException("Rectangle outside the " + width + "x" + height + " image");
        }
        for (int row = y; row < y + h; ++row) {
            Arrays.fill(pixels, row * width + x, row * width + x + w, argb);
        }
    }

    public int pixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void save(Path png) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(image, "png", png.toFile());
    }
}
