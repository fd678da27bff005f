// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setClearWeatherTime(int time);

    void setRainTime(int time);

    void setThunderTime(int time);

    void setRaining(boolean raining);

    void setThundering(boolean thundering);
}
