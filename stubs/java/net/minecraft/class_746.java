package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the game's local player: keeps the chat lines shown to it.
 */
public class class_746 extends class_742 {

    public final List<String> chat = new ArrayList<>();

    public class_746(String name, UUID uuid) {
        super(name, uuid);
    }

    public void method_7353(class_2561 text, boolean overlay) {
        chat.add(text.toString());
    }
}
