package net.minecraft;

/**
 * Stand-in for the game's player model: its root and head parts. A part moves the matrices to its
 * pivot, in model units of 1/16 block, and turns them by its yaw.
 */
public final class class_591 {

    private final Part root = new Part(), head = new Part();

    public Part method_63512() {
        return root;
    }

    public Part method_2838() {
        return head;
    }

    public static final class Part {
        float pivotX, pivotY, pivotZ, yaw;

        public void method_22703(class_4587 matrices) {
            matrices.method_23760().method_23761().translate(pivotX / 16f, pivotY / 16f, pivotZ / 16f).rotateY(yaw);
        }
    }
}
