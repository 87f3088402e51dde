package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's world: finds entities by network id and gives each block's collision
 * shape. Blocks not placed are solid below y 64, the floor, and air above it.
 */
public abstract class class_1937 {

    private static final int FLOOR_TOP = 64;

    final Map<class_2338, class_265> blocks = new HashMap<>();

    public abstract class_1297 method_8469(int id);

    public BlockState method_8320(class_2338 pos) {
        return new BlockState(blocks.getOrDefault(pos, pos.y < FLOOR_TOP ? class_265.FULL : class_265.EMPTY));
    }

    public record BlockState(class_265 shape) {
        public class_265 method_26220(class_1937 world, class_2338 pos) {
            return shape;
        }
    }
}
