package net.minecraft;

/**
 * Stand-in for the game's collision shape, as the height span it fills within its block; empty
 * when that span is.
 */
public record class_265(double bottom, double top) {

    public static final class_265 EMPTY = new class_265(0, 0);
    public static final class_265 FULL = new class_265(0, 1);

    public boolean method_1110() {
        return top <= bottom;
    }

    /** The shape's highest point along the axis; the y axis is the only one here. */
    public double method_1105(class_2350.class_2351 axis) {
        return top;
    }
}
