/*
 * Checks what a connected player's client does with payloads from the server. sendToPlayer hands
 * the payload to the client handler within the call, so each assertion can follow at once without
 * running server tasks. The tests then inspect Minecraft's single screen, camera player and sound
 * manager. Effects that advance per tick are stepped by posting ClientTickEvent.Post on the
 * NeoForge bus by hand. Requests the client sends back still wait for the server's pending tasks.
 */
package battle.tower.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.client.BattleTowerScreen;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.network.BattleTowerNetwork.BossPhaseMusicPayload;
import battle.tower.network.BattleTowerNetwork.BossScreenShakePayload;
import battle.tower.network.BattleTowerNetwork.BossStopMusicPayload;
import battle.tower.network.BattleTowerNetwork.GiratinaStopMusicPayload;
import battle.tower.network.BattleTowerNetwork.OpenScreenPayload;
import battle.tower.network.BattleTowerNetwork.SyncDataPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the client of a connected player does with the payloads the server sends it.
 */
class ClientPayloadHandlersTest {
    @TempDir
    Path serverDir;
    MinecraftServer server;
    ServerPlayer player;

    @BeforeEach
    void connect() {
        server = TestHost.startServer(serverDir);
        player = TestHost.join(server, "ClientAb", "Pikachu");
        PacketDistributor.connectClient(player);
    }

    /**
     * Keeps only sounds on the MUSIC source, as location strings, so any other sound playing at
     * the time never affects the checks.
     */
    private static List<String> music() {
        return Minecraft.getInstance().getSoundManager().getPlaying().stream()
                .filter(sound -> sound.getSource() == SoundSource.MUSIC)
                .map(SoundInstance::getLocation).map(Object::toString).toList();
    }

    @Test
    void openScreenOpensTheTowerScreenWhichAsksForASync() {
        BattleTowerNetwork.sendToPlayer(player, new OpenScreenPayload(new BlockPos(1, 64, 2)));
        assertInstanceOf(BattleTowerScreen.class, Minecraft.getInstance().screen);

        // Clearing first, then running the server, proves the data sync answers the request the
        // new screen queued, not anything sent earlier.
        player.getReceivedPayloads().clear();
        server.runPendingTasks();
        assertTrue(player.getReceivedPayloads().stream().anyMatch(p -> p instanceof SyncDataPayload));
    }

    @Test
    void aScreenShakeSwingsTheCameraForItsDurationAndPutsItBack() {
        LocalPlayer camera = Minecraft.getInstance().player;
        camera.setYRot(90.0F);
        camera.setXRot(10.0F);
        // Sets known angles first, so the test can see them move and then come back.
        BattleTowerNetwork.sendToPlayer(player, new BossScreenShakePayload(5, 4.0F, 2.0F));

        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // After a single tick both yaw and pitch have moved.
        assertNotEquals(90.0F, camera.getYRot());
        assertNotEquals(10.0F, camera.getXRot());
        // Seven more ticks make eight in all. By then the shake is over and both angles are back
        // within 1.0E-4 of the values set above.
        for (int tick = 1; tick < 8; tick++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        assertEquals(90.0F, camera.getYRot(), 1.0E-4F);
        assertEquals(10.0F, camera.getXRot(), 1.0E-4F);
    }

    @Test
    void bossMusicPlaysOneTrackAtATimeUntilStopped() {
        BattleTowerNetwork.sendToPlayer(player, new BossPhaseMusicPayload("minecraft:music.nether.basalt_deltas"));
        // Keeps the instance that started, so identity can be checked after the repeated payload.
        SoundInstance first = Minecraft.getInstance().getSoundManager().getPlaying().getLast();
        // The track already playing goes on rather than starting again.
        BattleTowerNetwork.sendToPlayer(player, new BossPhaseMusicPayload("minecraft:music.nether.basalt_deltas"));
        assertEquals(List.of("minecraft:music.nether.basalt_deltas"), music());
        // The same object is still the newest sound, so it was not restarted.
        assertSame(first, Minecraft.getInstance().getSoundManager().getPlaying().getLast());

        // A different track replaces the current one instead of playing alongside it.
        BattleTowerNetwork.sendToPlayer(player, new BossPhaseMusicPayload("minecraft:music.dragon"));
        assertEquals(List.of("minecraft:music.dragon"), music());
        BattleTowerNetwork.sendToPlayer(player, new BossStopMusicPayload());
        assertEquals(List.of(), music());

        BattleTowerNetwork.sendToPlayer(player, new BossPhaseMusicPayload("minecraft:music.dragon"));
        // The Giratina stop payload also silences boss music that is playing.
        BattleTowerNetwork.sendToPlayer(player, new GiratinaStopMusicPayload());
        assertEquals(List.of(), music());
    }
}
