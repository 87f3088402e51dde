package net.minecraft;

import org.joml.Quaternionf;

/**
 * Stand-in for the game's camera: where it is and how it is turned.
 */
public final class class_4184 {

    class_243 position = new class_243(0, 0, 0);
    final Quaternionf rotation = new Quaternionf();

    public class_243 method_19326() {
        return position;
    }

    public Quaternionf method_23767() {
        return rotation;
    }
}
