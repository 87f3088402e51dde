package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for the game's client-side player, which the mod's mixin targets: the player's own skin
 * textures, whether it is invisible or spectating, and where it is.
 */
public class class_742 extends class_1297 {

    private static final class_12079.class_12081 OWN_SKIN = new class_12079.class_10726(
            class_2960.method_60655("minecraft", "entity/player/wide/steve"),
            class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"));

    public final String name;
    public boolean invisible, spectator;

    public class_742(String name, UUID uuid) {
        super(uuid);
        this.name = name;
    }

    /** The game's own textures: the default body, no cape and no elytra. */
    public class_8685 method_52814() {
        return new class_8685(OWN_SKIN, null, null, "wide", true);
    }

    public boolean method_5767() {
        return invisible;
    }

    public boolean method_7325() {
        return spectator;
    }

    public class_243 method_30950(float delta) {
        return new class_243(x, y, z);
    }

    public float method_5705(float delta) {
        return yaw;
    }
}
