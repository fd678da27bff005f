// Stand-in for NeoForge 21.1 (net.neoforged), written from this mod's calls: the loader's part played in-JVM, plain state.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Posted by MinecraftServer.tick after the queued tasks ran. */
    public static class Post extends ServerTickEvent {
        /**
         * Takes only the server; NeoForge's Post also takes a time supplier read by hasTime.
         */
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
