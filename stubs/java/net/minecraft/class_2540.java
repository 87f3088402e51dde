package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the game's packet byte buffer: var-ints, UUIDs as two longs, and UTF-8 strings
 * behind a var-int byte count. A new buffer is written; one made from bytes is read.
 */
public final class class_2540 {

    private static final int MAX_STRING = 32767;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    /**
     * Reading from a buffer made this way underflows at once: the game's buffer reads back the
     * bytes written to it, but this stub keeps written and read bytes apart.
     */
    public class_2540() {
        in = ByteBuffer.allocate(0);
    }

    public class_2540(byte[] bytes) {
        in = ByteBuffer.wrap(bytes);
    }

    /**
     * Gives only the bytes written, never any bytes passed to the other constructor.
     */
    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    public class_2540 method_10797(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(in.getLong(), in.getLong());
    }

    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (value.length() > MAX_STRING || bytes.length > MAX_STRING * 3) {
            throw new IllegalStateException("String longer than " + MAX_STRING + " characters");
        }
        method_10804(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    public String method_10800(int max) {
        int length = method_10816();
        if (length < 0 || length > max * 3) {
            throw new IllegalStateException("String of " + length + " bytes is over the cap of " + max + " characters");
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > max) {
            throw new IllegalStateException("String of " + value.length() + " characters is over the cap of " + max);
        }
        return value;
    }

    private void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift));
        }
    }
}
