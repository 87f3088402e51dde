/*
 * Passes each announcement of server channels on to every listener the event holds.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Stand-in for Fabric API's channel-register event, fired when the server announces the channels
 * it can receive.
 */
public final class C2SPlayChannelEvents {

    public static final Event<Register> REGISTER = new Event<>(listeners -> (handler, sender, client, channels) -> {
        for (Register listener : listeners) {
            listener.onChannelRegister(handler, sender, client, channels);
        }
    });

    private C2SPlayChannelEvents() {
    }

    public interface Register {
        void onChannelRegister(class_634 handler, PacketSender sender, class_310 client, List<class_2960> channels);
    }
}
