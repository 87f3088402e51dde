package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's render command queue: runs each custom draw at once, into a vertex sink
 * kept per render layer.
 */
public final class class_11659 {

    final Map<class_1921, class_4588> buffers = new HashMap<>();

    public void method_73483(class_4587 matrices, class_1921 layer, Custom draw) {
        draw.render(matrices.method_23760(), buffers.computeIfAbsent(layer, key -> new class_4588()));
    }

    public interface Custom {
        void render(class_4587.class_4665 entry, class_4588 buffer);
    }
}
