/*
 * Checks the three payload codecs by encoding into a class_2540, copying its bytes out and
 * decoding a fresh buffer, so decoding starts from the bytes alone. The cases are a full round
 * trip of two-entry maps, a hand-built body with a repeated UUID, and the string caps: 64
 * characters for staff and flex values, 32 for the version.
 */
package com.lanrabex.cape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_9139;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    /**
     * Random on each run; only equality matters.
     */
    private static final UUID ALICE = UUID.randomUUID(), BOB = UUID.randomUUID();

    @Test
    void staffAndFlexListsMakeTheRoundTripThroughBytes() {
        Map<UUID, String> staff = new LinkedHashMap<>();
        staff.put(ALICE, "Owner");
        staff.put(BOB, "Sr. Admin");
        assertEquals(staff, roundTrip(StaffPayload.CODEC, new StaffPayload(staff)).staff());

        Map<UUID, String> worn = new LinkedHashMap<>();
        worn.put(ALICE, "billionaire");
        worn.put(BOB, "mogul!");
        assertEquals(worn, roundTrip(FlexPayload.CODEC, new FlexPayload(worn)).worn());
    }

    @Test
    void aRepeatedUuidKeepsTheLastValue() {
        // Two entries share ALICE, so decoding must let the second value, admin, replace helper.
        byte[] bytes = new class_2540().method_10804(2)
                .method_10797(ALICE).method_10814("helper")
                .method_10797(ALICE).method_10814("admin").toByteArray();
        assertEquals(Map.of(ALICE, "admin"), StaffPayload.CODEC.decode(new class_2540(bytes)).staff());
        // The same bytes decode as both payloads, so staff and flex share one wire layout.
        assertEquals(Map.of(ALICE, "admin"), FlexPayload.CODEC.decode(new class_2540(bytes)).worn());
    }

    @Test
    void stringsPastTheCodecsCapAreRefused() {
        assertEquals("a".repeat(64), roundTrip(StaffPayload.CODEC, new StaffPayload(Map.of(ALICE, "a".repeat(64))))
                .staff().get(ALICE));
        // 65 characters is one past the cap; RuntimeException covers a throw from either encode or
        // decode.
        assertThrows(RuntimeException.class,
                () -> roundTrip(StaffPayload.CODEC, new StaffPayload(Map.of(ALICE, "a".repeat(65)))));
        assertThrows(RuntimeException.class,
                () -> roundTrip(FlexPayload.CODEC, new FlexPayload(Map.of(ALICE, "a".repeat(65)))));
        assertEquals("1".repeat(32), roundTrip(VersionPayload.CODEC, new VersionPayload("1".repeat(32))).version());
        assertThrows(RuntimeException.class, () -> roundTrip(VersionPayload.CODEC, new VersionPayload("1".repeat(33))));
    }

    /**
     * Decoding from a new buffer over the copied bytes checks what a receiver would see.
     */
    private static <T> T roundTrip(class_9139<class_2540, T> codec, T value) {
        class_2540 out = new class_2540();
        codec.encode(out, value);
        return codec.decode(new class_2540(out.toByteArray()));
    }
}
