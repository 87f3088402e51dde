/*
 * Client entry point that wires this mod's network channels and rendering hooks together. Three
 * payload types are registered, and the mod version goes to the server once the server announces
 * the version channel. Staff and flex maps received from the server are stored in StaffCapes and
 * FlexSkins, and both are cleared on disconnect. It also starts AutoUpdater, hooks one FlexTrails
 * into world rendering and adds a FlexCrownFeature to each class_1007 renderer.
 */
package com.lanrabex.cape;

import com.lanrabex.cape.update.AutoUpdater;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1007;

public final class CapeMod implements ClientModInitializer {

    private static final String MOD_ID = "lanrabex-capes";

    @Override
    public void onInitializeClient() {
        // The types must be registered before the receivers and the send below can use their IDs.
        PayloadTypeRegistry.playS2C().register(StaffPayload.ID, StaffPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FlexPayload.ID, FlexPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(VersionPayload.ID, VersionPayload.CODEC);

        C2SPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
            // Sends only when the server lists the version channel, so servers without it get no
            // packet.
            if (channels.contains(VersionPayload.ID.comp_2242())) {
                sender.sendPacket(new VersionPayload(version()));
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(StaffPayload.ID,
                (payload, context) -> StaffCapes.setStaff(payload.staff()));
        ClientPlayNetworking.registerGlobalReceiver(FlexPayload.ID,
                (payload, context) -> FlexSkins.setWorn(payload.worn()));
        // Without this, capes, tiers and crowns from one server would still show on the next until
        // its own lists arrive.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            StaffCapes.clear();
            FlexSkins.clear();
        });

        AutoUpdater.start();

        // This single instance serves every BEFORE_TRANSLUCENT callback.
        FlexTrails trails = new FlexTrails();
        WorldRenderEvents.BEFORE_TRANSLUCENT.register(trails::render);

        // Add the crown renderer to player models
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Renderers of any other type get no crown feature.
            if (renderer instanceof class_1007<?> player) {
                helper.register(new FlexCrownFeature(player));
            }
        });
    }

    private static String version() {
        // orElseThrow throws if the loader has no container under MOD_ID.
        ModContainer container = FabricLoader.getInstance()
                .getModContainer(MOD_ID)
                .orElseThrow();
        return container.getMetadata().getVersion().getFriendlyString();
    }
}
