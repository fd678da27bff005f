// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Variable-length ints: 7 bits a byte, low bits first, high bit set while more bytes follow. */
public final class VarInt {
    private VarInt() {}

    public static void write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                // This throws IllegalArgumentException where Minecraft throws a plain
                // RuntimeException with the same message.
                throw new IllegalArgumentException("VarInt too big");
            }
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
