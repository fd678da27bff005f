// Stand-in for NeoForge 21.1 (net.neoforged), written from this mod's calls: the loader's part played in-JVM, plain state.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/**
 * enqueueWork returns nothing in this stub, while NeoForge's returns a CompletableFuture.
 */
public interface IPayloadContext {
    /** The sender on the server side; the client's own player on the client side. */
    Player player();

    /** Server side: runs on the server's task queue; client side: runs at once. */
    void enqueueWork(Runnable task);
}
