/*
 * Server-to-client payload on the "donut:flex" channel that carries a map from player UUID to tier
 * string, which CapeMod hands to FlexSkins.setWorn. CODEC writes a count followed by that many
 * UUID and string pairs, and read rebuilds them in the same order.
 */
package com.lanrabex.cape;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_8710.class_9154;
import net.minecraft.class_9139;

public record FlexPayload(Map<UUID, String> worn) implements class_8710 {

    public static final class_9154<FlexPayload> ID = new class_9154<>(class_2960.method_60655("donut", "flex"));

    public static final class_9139<class_2540, FlexPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> payload.write(buf), buf -> read(buf));

    private static FlexPayload read(class_2540 buf) {
        // The count comes first; a count of zero yields an empty map.
        int count = buf.method_10816();
        // LinkedHashMap keeps wire order; a repeated UUID keeps the last tier read.
        Map<UUID, String> worn = new LinkedHashMap<>();
        for (int i = 0; i < count; ++i) {
            worn.put(buf.method_10790(), buf.method_10800(64));
        }
        return new FlexPayload(worn);
    }

    private void write(class_2540 buf) {
        buf.method_10804(worn.size());
        // Each UUID is written directly before its tier, the order read expects.
        worn.forEach((uuid, tier) -> {
            buf.method_10797(uuid);
            buf.method_10814(tier);
        });
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
