/*
 * Holds the flex tier each player wears and turns it into crown checks and animated skin and cape
 * textures. setWorn strips a trailing "!" off each tier into a separate effects-off set, then
 * publishes immutable copies of both, and clear empties them. Because the fields are volatile and
 * replaced whole, readers see a fully built map. Textures for moving tiers are picked by
 * wall-clock time and cached by path.
 */
package com.lanrabex.cape;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_12079;
import net.minecraft.class_2960;

public final class FlexSkins {

    private static final int FRAMES = 64;
    /**
     * Integer division gives 83 ms, so the 64 frames loop in about 5.3 seconds.
     */
    private static final long FRAME_MILLIS = 1000 / 12L;

    private static final Set<String> MOVING = Set.of("tycoon", "billionaire", "mogul", "trillionaire");

    private static final String EFFECTS_OFF = "!";

    private static volatile Map<UUID, String> worn = Map.of();
    private static volatile Set<UUID> effectsOff = Set.of();

    private static final Map<String, class_12079.class_12081> textures = new HashMap<>();

    private FlexSkins() {
    }

    static void setWorn(Map<UUID, String> list) {
        Map<UUID, String> tiers = new HashMap<>();
        Set<UUID> off = new HashSet<>();
        list.forEach((player, tier) -> {
            // Example: "tycoon!" adds the player to off and stores "tycoon", so skins and crown
            // still show but effectsTier returns null.
            if (tier.endsWith(EFFECTS_OFF)) {
                off.add(player);
                tier = tier.substring(0, tier.length() - EFFECTS_OFF.length());
            }
            tiers.put(player, tier);
        });
        // Both collections are filled completely before being swapped in.
        worn = Map.copyOf(tiers);
        effectsOff = Set.copyOf(off);
    }

    static void clear() {
        worn = Map.of();
        effectsOff = Set.of();
    }

    //Tier whose effects to show; null if the player has none or turned effects off.
    static String effectsTier(UUID player) {
        return effectsOff.contains(player) ? null : worn.get(player);
    }

    public static boolean wearsCrown(UUID player) {
        // The match is exact and ignores effectsOff, so "billionaire!" still gets the crown.
        return "billionaire".equals(worn.get(player));
    }

    // Current animated body texture for moving tiers, or null.
    public static class_12079.class_12081 bodyFor(UUID player) {
        String tier = worn.get(player);
        return tier != null && MOVING.contains(tier) ? texture(tier, "skin", frame()) : null;
    }

    public static class_12079.class_12081 capeFor(UUID player) {
        String tier = worn.get(player);
        return tier != null && MOVING.contains(tier) ? texture(tier, "cape", frame()) : null;
    }

    private static int frame() {
        // Example: at 1000 ms, 1000 / 83 = 12 and 12 % 64 gives frame 12; the frame follows the
        // clock, not a per-player timer.
        return (int) (System.currentTimeMillis() / FRAME_MILLIS % FRAMES);
    }

    private static class_12079.class_12081 texture(String tier, String part, int frame) {
        String path = "textures/flex/" + tier + "/" + part + "_" + frame + ".png";
        // Each tier and part needs at most 64 cached entries; clear does not empty this cache.
        return textures.computeIfAbsent(path, key -> {
            class_2960 id = class_2960.method_60655("lanrabex-capes", key);
            return new class_12079.class_10726(id, id);
        });
    }
}
