/*
 * Client-to-server payload on the "donut:version" channel that carries one string, the mod version
 * CapeMod sends once the server registers this channel.
 */
package com.lanrabex.cape;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_8710.class_9154;
import net.minecraft.class_9139;

public record VersionPayload(String version) implements class_8710 {

    public static final class_9154<VersionPayload> ID = new class_9154<>(class_2960.method_60655("donut", "version"));

    public static final class_9139<class_2540, VersionPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> payload.write(buf), buf -> read(buf));

    private static VersionPayload read(class_2540 buf) {
        // Decoding mirrors write: one string and nothing else, read with a limit of 32.
        return new VersionPayload(buf.method_10800(32));
    }

    private void write(class_2540 buf) {
        buf.method_10814(version);
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
