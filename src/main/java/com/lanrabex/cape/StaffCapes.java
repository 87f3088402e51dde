/*
 * Turns the server's map of player UUID to staff rank into generated cape textures. setStaff
 * publishes an immutable copy and clear empties it. capeFor looks up a rank and builds its texture
 * once, caching it by rank string. Each texture is a 1024x512 black image with "STAFF" and the
 * upper-cased rank drawn in CapeFont's 5x7 glyphs, registered under a path derived from the rank.
 */
package com.lanrabex.cape;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class StaffCapes {

    private static final int SCALE = 16; // texture pixels per cape pixel

    /**
     * The face starts one cape pixel in and is 10 by 16 cape pixels, 160 by 256 texture pixels.
     */
    private static final int FACE_X = 1 * SCALE;
    private static final int FACE_Y = 1 * SCALE;
    private static final int FACE_W = 10 * SCALE;
    private static final int FACE_H = 16 * SCALE;

    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GOLD = 0xFFFFC233;

    /**
     * Keys are normalized ranks, so "Sr. Admin" becomes "sr__admin".
     */
    private static final Map<String, Integer> RANK_COLORS = Map.of(
            "owner", 0xFFCE2029,
            "co_owner", 0xFF87CEEB,
            "dev", 0xFF7F8C8D,
            "sr__admin", 0xFF14B8A6,
            "admin", 0xFF3B6FE0,
            "helper", 0xFF00AA00
    );

    private static volatile Map<UUID, String> staff = Map.of();
    private static final Map<String, class_12079.class_12081> textures = new HashMap<>();

    private StaffCapes() {
    }

    static void setStaff(Map<UUID, String> list) {
        staff = Map.copyOf(list);
    }

    static void clear() {
        staff = Map.of();
    }

    public static class_12079.class_12081 capeFor(UUID player) {
        String rank = staff.get(player);
        // Null means the player has no staff cape.
        if (rank == null) {
            return null;
        }
        // Built and registered once per distinct rank string; clear leaves this cache intact.
        return textures.computeIfAbsent(rank, StaffCapes::createTexture);
    }

    private static class_12079.class_12081 createTexture(String rank) {
        class_1011 image = new class_1011(1024, 512, true);
        image.method_4326(0, 0, 1024, 512, BLACK);
        // The two text rows start at y 80 and 160.
        drawCentered(image, "STAFF", 5 * SCALE, WHITE);
        String key = rank.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
        // Ranks with no listed color fall back to GOLD.
        drawCentered(image, rank.toUpperCase(Locale.ROOT), 10 * SCALE, RANK_COLORS.getOrDefault(key, GOLD));

        class_2960 id = class_2960.method_60655("lanrabex-capes", "staff_cape/" + key);
        class_310.method_1551().method_1531().method_4616(id, new class_1043(id::toString, image));
        return new class_12079.class_10726(id, id);
    }

    private static void drawCentered(class_1011 image, String text, int top, int color) {
        // Glyphs are 5x7 cells with a 6-cell advance.
        int cells = text.length() * 6 - 1;
        // Empty text gives cells of -1, yet pixel still clamps to 1 and nothing is drawn.
        int pixel = Math.max(1, Math.min(144 / cells, 12));
        int left = FACE_X + (FACE_W - cells * pixel) / 2;
        for (int i = 0; i < text.length(); ++i) {
            for (int gy = 0; gy < 7; ++gy) {
                for (int gx = 0; gx < 5; ++gx) {
                    // Each lit glyph cell fills a pixel-sized square; the 6-cell advance leaves
                    // one blank column between letters.
                    if (CapeFont.pixel(text.charAt(i), gx, gy)) {
                        image.method_4326(left + (i * 6 + gx) * pixel, top + gy * pixel, pixel, pixel, color);
                    }
                }
            }
        }
    }
}
