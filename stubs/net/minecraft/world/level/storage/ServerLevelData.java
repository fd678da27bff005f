// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.level.storage;

/** A level's weather settings; no weather is simulated, so what is set is not kept. */
public interface ServerLevelData {
    default void setClearWeatherTime(int time) {
    }

    default void setRainTime(int time) {
    }

    default void setThunderTime(int time) {
    }

    default void setRaining(boolean raining) {
    }

    default void setThundering(boolean thundering) {
    }
}
