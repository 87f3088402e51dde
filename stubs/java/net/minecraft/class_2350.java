package net.minecraft;

/**
 * Stand-in for the game's directions, with the one the mod steps in; class_2351 is an axis.
 */
public enum class_2350 {
    field_11033(0, -1, 0); // down

    final int dx, dy, dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public enum class_2351 {
        field_11052 // y
    }
}
