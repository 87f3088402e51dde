package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

/**
 * Stand-in for Fabric API's world render events: the hook before translucent things are drawn.
 */
public final class WorldRenderEvents {

    public static final Event<BeforeTranslucent> BEFORE_TRANSLUCENT = new Event<>(listeners -> context -> {
        for (BeforeTranslucent listener : listeners) {
            listener.beforeTranslucent(context);
        }
    });

    private WorldRenderEvents() {
    }

    public interface BeforeTranslucent {
        void beforeTranslucent(WorldRenderContext context);
    }
}
