package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric API's payload type registry: the codec of each payload id, one registry for
 * each direction of play.
 */
public final class PayloadTypeRegistry {

    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry(), C2S = new PayloadTypeRegistry();

    private final Map<class_2960, class_9139<class_2540, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<class_2540, T> codec) {
        codecs.put(id.comp_2242(), codec);
    }

    /** The codec registered for a channel, or null. */
    @SuppressWarnings("unchecked")
    public class_9139<class_2540, class_8710> codec(class_2960 channel) {
        return (class_9139<class_2540, class_8710>) codecs.get(channel);
    }
}
