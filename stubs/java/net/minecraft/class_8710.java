package net.minecraft;

/**
 * Stand-in for the game's custom payload; class_9154 is a payload's id, the channel it travels on.
 */
public interface class_8710 {

    class_9154<? extends class_8710> method_56479();

    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }
}
