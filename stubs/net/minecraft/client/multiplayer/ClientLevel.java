// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

public class ClientLevel extends Level {
    // host side (stand-in only): the client's view of a dimension
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    // host side (stand-in only): a server entity's spawn packet arrives: the client's copy is made by
    // its type, with its id, place and facing, and reads the spawn data the server's entity writes
    public Entity addEntityFromServer(Entity serverEntity) {
        // Only the type, id, position and facing are copied before the spawn data; the game's
        // spawn packet also carries velocity and head rotation.
        Entity copy = serverEntity.getType().create(this);
        copy.setUUID(serverEntity.getUUID());
        copy.setPos(serverEntity.getX(), serverEntity.getY(), serverEntity.getZ());
        copy.setYRot(serverEntity.getYRot());
        copy.setXRot(serverEntity.getXRot());
        if (serverEntity instanceof IEntityWithComplexSpawn spawnData) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
            try {
                spawnData.writeSpawnData(buffer);
                ((IEntityWithComplexSpawn) copy).readSpawnData(buffer);
            } finally {
                buffer.release();
            }
        }
        return copy;
    }
}
