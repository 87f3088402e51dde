package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Stand-in for the game's client: the one instance, with its texture manager, world, local
 * player, camera, partial tick, toasts and the tasks other threads post to it. Made once; like the
 * game, it starts the mods' client entrypoints as it is made, then builds the player renderer.
 */
public final class class_310 {

    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final GameRenderer field_1773 = new GameRenderer();
    final TextureManager textures = new TextureManager();
    final ToastManager toasts = new ToastManager();
    final class_1007<class_742> playerRenderer;
    private final RenderTickCounter ticks = new RenderTickCounter();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    class_310() {
        instance = this;
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        playerRenderer = new class_1007<>();
    }

    public static class_310 method_1551() {
        return instance;
    }

    public TextureManager method_1531() {
        return textures;
    }

    public RenderTickCounter method_61966() {
        return ticks;
    }

    public ToastManager method_1566() {
        return toasts;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public static final class TextureManager {
        public final Map<class_2960, class_1043> registered = new LinkedHashMap<>();

        public void method_4616(class_2960 id, class_1043 texture) {
            registered.put(id, texture);
        }
    }

    public static final class GameRenderer {
        final class_4184 camera = new class_4184();

        public class_4184 method_19418() {
            return camera;
        }
    }

    public static final class RenderTickCounter {
        public float method_60637(boolean ignoreFreeze) {
            return 1f;
        }
    }

    public static final class ToastManager {
        public final List<String> shown = new ArrayList<>();
    }
}
