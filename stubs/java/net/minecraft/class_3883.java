package net.minecraft;

/**
 * Stand-in for the game's feature renderer context: what gives features their model.
 */
public interface class_3883<S, M> {

    M model();
}
