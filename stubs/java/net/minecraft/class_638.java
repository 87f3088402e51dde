package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's client world: the players in it are its entities.
 */
public final class class_638 extends class_1937 {

    final List<class_742> players = new ArrayList<>();

    @Override
    public class_1297 method_8469(int id) {
        return players.stream().filter(player -> player.id == id).findFirst().orElse(null);
    }

    public List<class_742> method_18456() {
        return players;
    }
}
