package net.minecraft;

import java.util.function.Supplier;

/**
 * Stand-in for the game's texture backed by an image.
 */
public final class class_1043 {

    public final class_1011 image;
    private final Supplier<String> name;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    @Override
    public String toString() {
        return name.get();
    }
}
