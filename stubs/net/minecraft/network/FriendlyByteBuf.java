// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

/** A view over a netty buffer (same bytes and indexes) with Minecraft's string format. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeUtf(String text) {
        // There is no 32767-character limit here, unlike Minecraft's writeUtf and readUtf.
        Utf8String.write(this, text);
        return this;
    }

    public String readUtf() {
        return Utf8String.read(this);
    }
}
