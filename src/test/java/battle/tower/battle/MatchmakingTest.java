/*
 * Exercises the co-op and boss queues on a bare server with no tower setup. Each join call either
 * parks the player in a static queue or completes a group with players already waiting there. The
 * result hands the joining player what it needs to know about the others. Pairing depends on
 * matching settings and floor, and for bosses also on the requested player count. A completed
 * match removes the waiting players from the queue, and players who left the queue or the player
 * list are skipped.
 */
package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.data.BattleSettings;
import battle.tower.data.BattleSettings.BattleMode;
import battle.tower.data.BattleSettings.LevelMode;
import battle.tower.data.BattleSettings.TeamMode;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchmakingTest {
    /**
     * Co-op doubles at level 50 for two players; co-op joins use this unless a case changes one
     * setting.
     */
    private static final BattleSettings COOP = new BattleSettings(BattleMode.COOP_DOUBLES, LevelMode.LEVEL_50, TeamMode.NORMAL, false, 2);
    private static final BlockPos TERMINAL = new BlockPos(5, 64, 5);

    @TempDir
    Path serverDir;
    private MinecraftServer server;

    @BeforeEach
    void setUp() {
        server = new MinecraftServer(serverDir);
    }

    /**
     * Joins a player at (x, 64, 0) with the given yaw and pitch, which the queue records as where
     * a matched partner returns to.
     */
    private ServerPlayer player(String name, double x, float yaw, float pitch) {
        ServerPlayer player = server.addPlayer(name);
        player.setPos(x, 64, 0);
        player.setYRot(yaw);
        player.setXRot(pitch);
        return player;
    }

    /**
     * Every co-op join comes from the same overworld terminal, so only settings and floor decide a
     * pairing.
     */
    private CoopMatchmaking.CoopMatchResult coop(ServerPlayer player, BattleSettings settings, int floor) {
        return CoopMatchmaking.joinQueue(player, settings, floor, Level.OVERWORLD, TERMINAL);
    }

    private static BattleSettings boss(int players) {
        return new BattleSettings(BattleMode.BOSS, LevelMode.LEVEL_50, TeamMode.NORMAL, false, players);
    }

    @Test
    void coopPlayersPairOnlyWithMatchingSettingsAndFloor() {
        ServerPlayer alex = player("Alex", 3, 90f, 10f);
        assertFalse(coop(alex, COOP, 3).hasPartner());
        BattleSettings level100 = new BattleSettings(BattleMode.COOP_DOUBLES, LevelMode.LEVEL_100, TeamMode.NORMAL, false, 2);
        // Blake differs only in level mode and Casey only in floor, so neither pairs with Alex or
        // with each other.
        assertFalse(coop(player("Blake", 0, 0f, 0f), level100, 3).hasPartner());
        assertFalse(coop(player("Casey", 0, 0f, 0f), COOP, 4).hasPartner());

        // Drew matches Alex on both settings and floor. The result carries Alex's terminal and the
        // position and facing recorded when Alex joined.
        CoopMatchmaking.CoopMatchResult match = coop(player("Drew", 0, 0f, 0f), COOP, 3);
        assertTrue(match.hasPartner());
        assertSame(alex, match.partner());
        assertEquals(Level.OVERWORLD, match.partnerTerminalDimension());
        assertEquals(TERMINAL, match.partnerTerminalPos());
        assertEquals(new Vec3(3, 64, 0), match.partnerReturnPos());
        assertEquals(90f, match.partnerReturnYaw());
        assertEquals(10f, match.partnerReturnPitch());

        // Alex was taken out of the queue by the match.
        assertFalse(coop(player("Emery", 0, 0f, 0f), COOP, 3).hasPartner());
    }

    @Test
    void leftAndLoggedOutPlayersAreNoLongerPartners() {
        ServerPlayer alex = player("Alex", 0, 0f, 0f);
        coop(alex, COOP, 1);
        CoopMatchmaking.leaveQueue(alex);
        ServerPlayer blake = player("Blake", 0, 0f, 0f);
        assertFalse(coop(blake, COOP, 1).hasPartner());

        // Blake is still queued but no longer on the server, so Casey waits instead of pairing
        // with him, and Drew then pairs with Casey.
        server.getPlayerList().remove(blake);
        ServerPlayer casey = player("Casey", 0, 0f, 0f);
        assertFalse(coop(casey, COOP, 1).hasPartner());
        assertSame(casey, coop(player("Drew", 0, 0f, 0f), COOP, 1).partner());
    }

    @Test
    void bossGroupsFormAtTheirPlayerCount() {
        ServerPlayer alex = player("Alex", 0, 0f, 0f);
        ServerPlayer blake = player("Blake", 0, 0f, 0f);
        // Alex and Blake wait for a third player, and Blake's queue entry keeps its own terminal,
        // which the partner list reports back.
        assertFalse(BossMatchmaking.joinQueue(alex, boss(3), 2, Level.OVERWORLD, TERMINAL).hasMatch());
        assertFalse(BossMatchmaking.joinQueue(blake, boss(3), 2, Level.OVERWORLD, new BlockPos(9, 64, 9)).hasMatch());
        // A two-player request does not complete the three-player group.
        ServerPlayer casey = player("Casey", 0, 0f, 0f);
        assertFalse(BossMatchmaking.joinQueue(casey, boss(2), 2, Level.OVERWORLD, TERMINAL).hasMatch());

        // Drew completes the three-player group; the partners come back in queue order and do not
        // include Drew.
        BossMatchmaking.BossMatchResult trio = BossMatchmaking.joinQueue(player("Drew", 0, 0f, 0f), boss(3), 2, Level.OVERWORLD, TERMINAL);
        assertTrue(trio.hasMatch());
        List<BossMatchmaking.QueuedPartner> partners = trio.partners();
        assertEquals(2, partners.size());
        assertSame(alex, partners.get(0).player());
        assertSame(blake, partners.get(1).player());
        assertEquals(new BlockPos(9, 64, 9), partners.get(1).terminalPos());

        // Casey has been waiting for a two-player group, so Emery completes it with Casey alone.
        BossMatchmaking.BossMatchResult pair = BossMatchmaking.joinQueue(player("Emery", 0, 0f, 0f), boss(2), 2, Level.OVERWORLD, TERMINAL);
        assertTrue(pair.hasMatch());
        assertEquals(List.of(casey), pair.partners().stream().map(BossMatchmaking.QueuedPartner::player).toList());
    }
}
