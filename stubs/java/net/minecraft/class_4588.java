package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stand-in for the game's vertex sink. Nothing is drawn: it keeps each vertex's position, taken
 * through the matrix it came with. Colour, texture coordinates and light are accepted and dropped.
 */
public class class_4588 {

    public final List<Vector3f> vertices = new ArrayList<>();

    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        vertices.add(matrix.transformPosition(x, y, z, new Vector3f()));
        return this;
    }

    public class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        return method_22918(entry.method_23761(), x, y, z);
    }

    public class_4588 method_39415(int argb) {
        return this;
    }

    public class_4588 method_22913(float u, float v) {
        return this;
    }

    public class_4588 method_60803(int light) {
        return this;
    }
}
