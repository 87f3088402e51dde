package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Stand-in for the game's connection to a server, with Fabric API's networking hooked into it:
 * joining fires the channel-register event with the server's channels, payloads coming in are
 * decoded with their registered codec and handed to their receiver, payloads sent are encoded with
 * theirs, and disconnecting fires the disconnect event. What the client sent stays here as bytes.
 */
public final class class_634 implements PacketSender {

    public final List<Map.Entry<class_2960, byte[]>> sent = new ArrayList<>();
    private final class_310 client;

    class_634(class_310 client) {
        this.client = client;
    }

    void join(List<class_2960> serverChannels) {
        C2SPlayChannelEvents.REGISTER.invoker().onChannelRegister(this, this, client, serverChannels);
    }

    void receive(class_2960 channel, byte[] bytes) {
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(channel);
        if (codec != null) {
            ClientPlayNetworking.receive(codec.decode(new class_2540(bytes)), new ClientPlayNetworking.Context(client));
        }
    }

    @Override
    public void sendPacket(class_8710 payload) {
        class_2960 channel = payload.method_56479().comp_2242();
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(channel);
        if (codec == null) {
            throw new IllegalArgumentException("No codec registered to send on " + channel);
        }
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        sent.add(Map.entry(channel, buf.toByteArray()));
    }

    void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, client);
    }
}
