package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;

/**
 * Stand-in for the game's player renderer. As it is built it asks Fabric API's callback for extra
 * features; it then draws those for each player, in model space: y down, the origin 1.5 blocks
 * above the feet.
 */
public final class class_1007<T> implements class_3883<class_10055, class_591> {

    private final class_591 model = new class_591();
    private final List<class_3887<class_10055, class_591>> features = new ArrayList<>();

    @SuppressWarnings("unchecked")
    class_1007() {
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers("player", this,
                feature -> features.add((class_3887<class_10055, class_591>) feature), null);
    }

    @Override
    public class_591 model() {
        return model;
    }

    void render(class_10055 state, class_4587 matrices, class_11659 queue, class_243 camera) {
        matrices.method_22903();
        matrices.method_23760().method_23761()
                .translate((float) (state.x - camera.field_1352), (float) (state.y - camera.field_1351),
                        (float) (state.z - camera.field_1350))
                .scale(-1, -1, 1)
                .translate(0, -1.5f, 0);
        for (class_3887<class_10055, class_591> feature : features) {
            feature.method_4199(matrices, queue, 0xF000F0, state, 0f, 0f);
        }
        matrices.method_22909();
    }
}
