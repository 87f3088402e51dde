package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3887;

/**
 * Stand-in for Fabric API's feature renderer callback, fired as each living entity renderer is
 * built so that mods can add features to it through the helper.
 */
public interface LivingEntityFeatureRendererRegistrationCallback {

    Event<LivingEntityFeatureRendererRegistrationCallback> EVENT = new Event<>(listeners -> (type, renderer, helper, context) -> {
        for (LivingEntityFeatureRendererRegistrationCallback listener : listeners) {
            listener.registerRenderers(type, renderer, helper, context);
        }
    });

    void registerRenderers(String entityType, Object entityRenderer, RegistrationHelper helper, Object context);

    interface RegistrationHelper {
        void register(class_3887<?, ?> feature);
    }
}
