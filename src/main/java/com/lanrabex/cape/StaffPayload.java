/*
 * Server-to-client payload on the "donut:staff" channel that carries a map from player UUID to
 * rank string, which CapeMod hands to StaffCapes.setStaff. CODEC writes a count followed by that
 * many UUID and string pairs, and read rebuilds them in the same order.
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

public record StaffPayload(Map<UUID, String> staff) implements class_8710 {

    public static final class_9154<StaffPayload> ID = new class_9154<>(class_2960.method_60655("donut", "staff"));

    public static final class_9139<class_2540, StaffPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> payload.write(buf), buf -> read(buf));

    private static StaffPayload read(class_2540 buf) {
        // The count comes first; a count of zero yields an empty map.
        int count = buf.method_10816();
        // LinkedHashMap keeps wire order; a repeated UUID keeps the last rank read.
        Map<UUID, String> staff = new LinkedHashMap<>();
        for (int i = 0; i < count; ++i) {
            staff.put(buf.method_10790(), buf.method_10800(64));
        }
        return new StaffPayload(staff);
    }

    private void write(class_2540 buf) {
        buf.method_10804(staff.size());
        // Each UUID is written directly before its rank, the order read expects.
        staff.forEach((uuid, rank) -> {
            buf.method_10797(uuid);
            buf.method_10814(rank);
        });
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
