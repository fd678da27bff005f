// Stand-in for NeoForge 21.1 (net.neoforged), written from this mod's calls: the loader's part played in-JVM, plain state.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Mod bus: client setup. Work enqueued here runs at once. */
public class FMLClientSetupEvent extends Event {
    /**
     * Returns nothing here; NeoForge's enqueueWork returns a CompletableFuture.
     */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
