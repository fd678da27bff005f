package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.config.BattleTowerConfig;
import battle.tower.data.BattleSettings;
import battle.tower.data.BattleSettings.BattleMode;
import battle.tower.data.BattleSettings.LevelMode;
import battle.tower.data.BattleSettings.TeamMode;
import battle.tower.data.TowerDataManager;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The restricted-Pokémon limit that lock-in applies when legendaries are not allowed. */
class LegendaryLimitTest {
    private static final BattleSettings NO_LEGENDARIES = new BattleSettings(BattleMode.SINGLES, LevelMode.LEVEL_50, TeamMode.NORMAL, false, 1);

    @TempDir
    Path serverDir;
    private MinecraftServer server;
    private int savedMax;

    @BeforeEach
    void setUp() {
        server = new MinecraftServer(serverDir);
        TowerDataManager.init(server);
        savedMax = BattleTowerConfig.get().maxLegendaries;
    }

    @AfterEach
    void restore() {
        BattleTowerConfig.get().maxLegendaries = savedMax;
    }

    private ServerPlayer playerWith(String name, String... species) {
        ServerPlayer player = server.addPlayer(name);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (String s : species) {
            party.add(PokemonSpecies.INSTANCE.getByName(s).create(50));
        }
        return player;
    }

    private static String lastMessage(ServerPlayer player) {
        return player.getReceivedMessages().getLast();
    }

    @Test
    void restrictedPokemonAreCountedAgainstTheConfiguredLimit() {
        BattleTowerConfig.get().maxLegendaries = 0;
        ServerPlayer alex = playerWith("Alex", "mewtwo", "snorlax");
        assertFalse(BattleTowerManager.lockInTeam(alex, NO_LEGENDARIES));
        assertEquals("Mewtwo is restricted (Restricted Legendary).", alex.getReceivedMessages().getFirst());

        BattleTowerConfig.get().maxLegendaries = 1;
        ServerPlayer blake = playerWith("Blake", "articuno", "mew", "snorlax");
        assertFalse(BattleTowerManager.lockInTeam(blake, NO_LEGENDARIES));
        assertEquals("Too many restricted Pokémon: 2, at most 1 allowed.", blake.getReceivedMessages().getFirst());

        ServerPlayer casey = playerWith("Casey", "articuno", "snorlax");
        assertTrue(BattleTowerManager.lockInTeam(casey, NO_LEGENDARIES));
        assertEquals("Restricted Pokémon: 1 of 1 allowed.", casey.getReceivedMessages().getFirst());

        BattleTowerConfig.get().maxLegendaries = 0;
        BattleSettings legendaries = new BattleSettings(BattleMode.SINGLES, LevelMode.LEVEL_50, TeamMode.NORMAL, true, 1);
        assertTrue(BattleTowerManager.lockInTeam(playerWith("Drew", "mewtwo", "mew"), legendaries));
    }
}
