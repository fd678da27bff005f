// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

/** A VarInt byte length, then the UTF-8 bytes. */
public final class Utf8String {
    private Utf8String() {}

    public static void write(ByteBuf buf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String read(ByteBuf buf) {
        // There is no maximum length check here; Minecraft's Utf8String throws EncoderException or
        // DecoderException when a string is too long.
        int length = VarInt.read(buf);
        String text = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
        buf.skipBytes(length);
        return text;
    }
}
