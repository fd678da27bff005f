/*
 * Shakes the camera through static state that start and a client-tick listener share. start
 * registers the listener once and never removes it. Each tick the listener takes off the last
 * offset, counts down and applies a new one, so any turning the player does in between is kept.
 */
package battle.tower.client.effect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Shakes the local camera for a boss hit: each client tick the player's yaw and pitch swing by an
 * offset that alternates in sign and decays to zero, and the last offset is taken back at the end.
 */
public final class BossCameraShake {
    private static boolean listening = false;
    private static int totalTicks;
    private static int remainingTicks;
    private static float yawAmplitude;
    private static float pitchAmplitude;
    private static float appliedYaw;
    private static float appliedPitch;

    private BossCameraShake() {
    }

    public static void start(int durationTicks, float yawDegrees, float pitchDegrees) {
        if (durationTicks <= 0) {
            return;
        }
        // Once registered, the listener stays registered and does nothing after remainingTicks
        // reaches 0.
        if (!listening) {
            NeoForge.EVENT_BUS.addListener(BossCameraShake::onClientTick);
            listening = true;
        }
        // A new start during a shake keeps appliedYaw and appliedPitch, so the next tick still
        // removes the old offset before it applies the new one.
        totalTicks = durationTicks;
        remainingTicks = durationTicks;
        yawAmplitude = yawDegrees;
        pitchAmplitude = pitchDegrees;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player the shake pauses rather than counting down.
        if (remainingTicks <= 0 || player == null) {
            return;
        }
        // The last tick's offset is removed first, so offsets never add up.
        player.setYRot(player.getYRot() - appliedYaw);
        player.setXRot(player.getXRot() - appliedPitch);
        remainingTicks--;

        // totalTicks is above 0 whenever this line runs, because start rejects 0. For 4 ticks the
        // strengths are -0.75, 0.5, -0.25 and 0, so the final tick leaves no offset.
        float strength = (float) remainingTicks / totalTicks * (remainingTicks % 2 == 0 ? 1.0F : -1.0F);
        appliedYaw = yawAmplitude * strength;
        appliedPitch = pitchAmplitude * strength;
        player.setYRot(player.getYRot() + appliedYaw);
        player.setXRot(player.getXRot() + appliedPitch);
    }
}
