package net.minecraft;

/**
 * Stand-in for the game's block position; class_2339 is the mutable one, made from any point and
 * moved a block at a time.
 */
public class class_2338 {

    int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10264() {
        return y;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2338 pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    public static class class_2339 extends class_2338 {
        public class_2339(double x, double y, double z) {
            super((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public class_2339 method_10098(class_2350 direction) {
            x += direction.dx;
            y += direction.dy;
            z += direction.dz;
            return this;
        }
    }
}
