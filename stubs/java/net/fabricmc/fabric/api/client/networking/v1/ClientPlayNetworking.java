package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

/**
 * Stand-in for Fabric API's client networking: one receiver for each payload id, handed the
 * payloads that come in on its channel.
 */
public final class ClientPlayNetworking {

    private static final Map<class_2960, PlayPayloadHandler<?>> receivers = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> id,
                                                                    PlayPayloadHandler<T> handler) {
        receivers.put(id.comp_2242(), handler);
    }

    /** Hands a decoded payload to the receiver of its channel, if there is one. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload, Context context) {
        var handler = (PlayPayloadHandler<class_8710>) receivers.get(payload.method_56479().comp_2242());
        if (handler != null) {
            handler.receive(payload, context);
        }
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {
    }
}
