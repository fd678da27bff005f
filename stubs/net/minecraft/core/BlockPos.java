// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    /** Three ints on the wire. */
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BlockPos decode(ByteBuf buf) {
            return new BlockPos(buf.readInt(), buf.readInt(), buf.readInt());
        }

        @Override
        public void encode(ByteBuf buf, BlockPos pos) {
            // Minecraft's codec packs the position into one long, so these twelve bytes do not
            // match its wire format.
            buf.writeInt(pos.x);
            buf.writeInt(pos.y);
            buf.writeInt(pos.z);
        }
    };

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block that contains the point. */
    public static BlockPos containing(Position position) {
        return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
