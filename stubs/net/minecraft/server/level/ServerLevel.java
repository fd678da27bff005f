// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;

/** A server level: the entities added to it (until discarded). */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();
    private final ServerLevelData levelData = new ServerLevelData() {
    };

    // host side (stand-in only): MinecraftServer makes its overworld
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public synchronized void addFreshEntity(Entity entity) {
        // This returns nothing, where Minecraft's addFreshEntity returns whether the entity was
        // added; an entity that is already here or removed is skipped silently.
        if (!entity.isRemoved() && !entities.contains(entity)) {
            entities.add(entity);
        }
    }

    /** The entities in this level that are not removed. */
    public synchronized Iterable<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    /** Chunks are always there; nothing to load. */
    public void getChunk(int chunkX, int chunkZ) {
    }

    public ServerLevelData getLevelData() {
        return levelData;
    }

    public ServerScoreboard getScoreboard() {
        return server.getScoreboard();
    }

    /** No sound is simulated. */
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    /** No particles are simulated. */
    public void sendParticles(ParticleOptions particle, double x, double y, double z, int count,
                              double dx, double dy, double dz, double speed) {
    }
}
