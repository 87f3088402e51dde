package net.minecraft;

/**
 * Stand-in for the game's asset info: class_12081 is a texture asset, and class_10726 one given by
 * its id and texture path.
 */
public interface class_12079 {

    interface class_12081 extends class_12079 {
        class_2960 id();
    }

    record class_10726(class_2960 id, class_2960 texturePath) implements class_12081 {
    }
}
