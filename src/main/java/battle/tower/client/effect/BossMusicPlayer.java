/*
 * Keeps the one boss track in static fields, so play can skip a repeated request and stop can end
 * the track. play stops the previous track before it starts a new one, so two tracks kept here
 * never overlap.
 */
package battle.tower.client.effect;

import battle.tower.BattleTower;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * The boss music: one track at a time, kept so that a stop (or the next track) can end it.
 */
public final class BossMusicPlayer {
    private static SoundInstance playing;
    private static ResourceLocation playingId;

    private BossMusicPlayer() {
    }

    /**
     * Plays the sound event as music, unless it is the track already playing; no id or a
     * malformed one plays nothing.
     */
    public static void play(String soundEventId) {
        if (soundEventId == null || soundEventId.isBlank()) {
            return;
        }
        // tryParse returns null for text that is not a valid resource location, rather than
        // throwing.
        ResourceLocation id = ResourceLocation.tryParse(soundEventId.trim());
        if (id == null) {
            BattleTower.LOGGER.warn("Boss music without a valid sound event id: '{}'", soundEventId);
            return;
        }
        // Compared by id, so asking again for the track that is playing keeps it going without a
        // restart.
        if (playing != null && id.equals(playingId)) {
            return;
        }
        stop();
        // The sound event is created from the id here rather than looked up, and forMusic plays it
        // as music.
        playing = SimpleSoundInstance.forMusic(SoundEvent.createVariableRangeEvent(id));
        playingId = id;
        Minecraft.getInstance().getSoundManager().play(playing);
    }

    public static void stop() {
        // With no kept track there is nothing to stop. The fields are cleared, so the same track
        // can be started again afterwards.
        if (playing != null) {
            Minecraft.getInstance().getSoundManager().stop(playing);
            playing = null;
            playingId = null;
        }
    }
}
