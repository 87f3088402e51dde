package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/**
 * Stand-in for the game's buffer source, which hands out a vertex sink per render layer;
 * class_4598 is the immediate one, which draws a layer's vertices when asked to.
 */
public interface class_4597 {

    class_4588 method_73477(class_1921 layer);

    final class class_4598 implements class_4597 {
        private final Map<class_1921, class_4588> buffers = new HashMap<>();
        final List<Vector3f> drawn = new ArrayList<>();

        @Override
        public class_4588 method_73477(class_1921 layer) {
            return buffers.computeIfAbsent(layer, key -> new class_4588());
        }

        public void method_22994(class_1921 layer) {
            class_4588 buffer = buffers.remove(layer);
            if (buffer != null) {
                drawn.addAll(buffer.vertices);
            }
        }
    }
}
