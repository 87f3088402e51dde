package com.lanrabex.cape.mixin;

import com.lanrabex.cape.FlexSkins;
import com.lanrabex.cape.StaffCapes;

import java.util.UUID;

import net.minecraft.class_12079;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {

    /** Replaces the cape/elytra and body textures returned by {@code method_52814} with the staff or
     *  Flex overrides for this player, if any. */
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void donut$skinOverrides(CallbackInfoReturnable<class_8685> cir) {
        // A null from either lookup below means no override for that slot.
        UUID player = ((class_742) (Object) this).method_5667();
        class_12079.class_12081 cape = StaffCapes.capeFor(player);                 // staff cape wins if both exist
        if (cape == null) {
            cape = FlexSkins.capeFor(player);                                      // else the Flex cape
        }
        class_12079.class_12081 body = FlexSkins.bodyFor(player);                  // Flex body texture

        if (cape == null && body == null) {
            return;                                                                // leave the vanilla textures intact
        }
        class_8685 skin = cir.getReturnValue();
        // One cape texture fills both the cape and elytra slots so they always match. The last two
        // components pass through unchanged from the vanilla result.
        cir.setReturnValue(new class_8685(
                body != null ? body : skin.comp_1626(),                            // body override
                cape != null ? cape : skin.comp_1627(),                            // cape texture
                cape != null ? cape : skin.comp_1628(),                            // elytra texture
                skin.comp_1629(), skin.comp_1630()));
    }
}
