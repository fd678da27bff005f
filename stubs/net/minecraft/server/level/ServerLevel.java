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
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

/** A server level: the entities added to it (until discarded) and its weather data. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();
    private final WeatherData levelData = new WeatherData();

    // host side (stand-in only): levels are made by MinecraftServer.addLevel
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public synchronized boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** The entities in this level that are not removed. */
    public synchronized Iterable<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    // host side (stand-in only): takes an entity out when it changes level
    public synchronized void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Chunks are always there; nothing to load. */
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return new ChunkAccess(chunkX, chunkZ);
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public ServerScoreboard getScoreboard() {
        return server.getScoreboard();
    }

    /** No sound is simulated. */
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    /** No particles are simulated; answers how many players in this level would be sent them. */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        int players = 0;
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer) {
                players++;
            }
        }
        return players;
    }

    private static final class WeatherData implements ServerLevelData {
        private int clearWeatherTime;
        private int rainTime;
        private int thunderTime;
        private boolean raining;
        private boolean thundering;

        @Override
        public void setClearWeatherTime(int time) {
            clearWeatherTime = time;
        }

        @Override
        public void setRainTime(int time) {
            rainTime = time;
        }

        @Override
        public void setThunderTime(int time) {
            thunderTime = time;
        }

        @Override
        public void setRaining(boolean raining) {
            this.raining = raining;
        }

        @Override
        public void setThundering(boolean thundering) {
            this.thundering = thundering;
        }
    }
}
