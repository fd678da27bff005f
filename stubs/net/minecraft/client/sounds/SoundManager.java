// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing aloud; keeps which sounds are playing until stopped. */
public class SoundManager {
    private final List<SoundInstance> playing = new CopyOnWriteArrayList<>();

    /**
     * Only records the sound; the game starts playback.
     */
    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    // host side (stand-in only): the sounds started and not stopped, oldest first
    public List<SoundInstance> getPlaying() {
        return playing;
    }
}
