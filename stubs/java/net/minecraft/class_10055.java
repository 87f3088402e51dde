package net.minecraft;

/**
 * Stand-in for the game's player render state: whether the player is invisible, its entity id,
 * and where it stands.
 */
public final class class_10055 {

    public boolean field_53333;
    public int field_53528;
    double x, y, z;
}
