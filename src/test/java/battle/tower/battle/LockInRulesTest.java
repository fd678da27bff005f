/*
 * Checks the rules BattleTowerManager.lockInTeam applies before it accepts a party. Each case
 * joins a new player with a given party and sets fields directly on the shared BattleTowerConfig.
 * It then reads both the boolean result and the messages the player received. A new server is
 * started in a temporary folder before every test.
 */
package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.config.BattleTowerConfig;
import battle.tower.data.BattleSettings;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What lock-in refuses: restricted Pokémon over the configured limit when legendaries are not
 * allowed, and banned species.
 */
class LockInRulesTest {
    @TempDir
    Path serverDir;
    private MinecraftServer server;

    @BeforeEach
    void setUp() {
        server = TestHost.startServer(serverDir);
    }

    /**
     * Singles at level 50 with the normal team mode; only the legendaries flag changes between
     * cases.
     */
    private static BattleSettings singles(boolean legendaries) {
        return BattleSettings.fromStrings("LEVEL_50", legendaries, "SINGLES", "NORMAL", 1);
    }

    @Test
    void restrictedPokemonAreCountedAgainstTheConfiguredLimit() {
        // With a limit of zero, the first restricted species is refused by name rather than with a
        // count.
        BattleTowerConfig.get().maxLegendaries = 0;
        ServerPlayer alex = TestHost.join(server, "LockAl", "Mewtwo", "Snorlax");
        assertFalse(BattleTowerManager.lockInTeam(alex, singles(false)));
        assertEquals("Mewtwo is restricted (Restricted Legendary).", alex.getReceivedMessages().getFirst());

        // Articuno and Mew both count, so 2 is over the limit of 1, and the refusal states both
        // numbers.
        BattleTowerConfig.get().maxLegendaries = 1;
        ServerPlayer blake = TestHost.join(server, "LockBo", "Articuno", "Mew", "Snorlax");
        assertFalse(BattleTowerManager.lockInTeam(blake, singles(false)));
        assertEquals("Too many restricted Pokémon: 2, at most 1 allowed.", blake.getReceivedMessages().getFirst());

        // At exactly the limit, lock-in succeeds and tells the player how many of the allowed
        // slots are used.
        ServerPlayer casey = TestHost.join(server, "LockCy", "Articuno", "Snorlax");
        assertTrue(BattleTowerManager.lockInTeam(casey, singles(false)));
        assertEquals("Restricted Pokémon: 1 of 1 allowed.", casey.getReceivedMessages().getFirst());

        // With legendaries allowed, the limit is not applied, so two restricted Pokémon pass even
        // at zero.
        BattleTowerConfig.get().maxLegendaries = 0;
        assertTrue(BattleTowerManager.lockInTeam(TestHost.join(server, "LockDu", "Mewtwo", "Mew"), singles(true)));
    }

    @Test
    void bannedSpeciesAreRefusedAtLockInWhateverTheirCase() {
        // The normal ban list is in upper case and the boss list in lower case, so each match
        // below has to ignore case.
        BattleTowerConfig.get().bannedPokemon = List.of("GARCHOMP");
        BattleTowerConfig.get().bossModeBannedPokemon = List.of("snorlax");
        ServerPlayer player = TestHost.join(server, "BanBo", "Pikachu", "Garchomp");
        assertFalse(BattleTowerManager.lockInTeam(player, singles(false)));
        assertTrue(player.getReceivedMessages().contains("Garchomp is banned in this mode."));
        // The same party is accepted once legendaries are allowed, so this ban list is not
        // enforced under that setting.
        assertTrue(BattleTowerManager.lockInTeam(player, singles(true)));

        // The boss list is separate from the normal one: Garchomp is banned only in the normal
        // list, so it is not banned in boss mode.
        assertTrue(BattleTowerConfig.get().isBossModePokemonBanned("Snorlax"));
        assertFalse(BattleTowerConfig.get().isBossModePokemonBanned("Garchomp"));
    }
}
