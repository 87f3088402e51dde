package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for the game's entity: a network id, a UUID, a position and a yaw.
 */
public class class_1297 {

    private static int lastId;

    public final int id = ++lastId;
    public double x, y, z;
    public float yaw;
    private final UUID uuid;

    public class_1297(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
