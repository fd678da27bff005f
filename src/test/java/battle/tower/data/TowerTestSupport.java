package battle.tower.data;

import battle.tower.config.BPRewardsConfig;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.BossModeBPRewardsConfig;
import battle.tower.config.ItemUsageConfig;
import battle.tower.neoforge.BattleTowerNeoForge;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays the host for these tests: the mod is constructed once, as the loader would, and servers
 * start and stop through the game bus.
 */
public final class TowerTestSupport {
    private static boolean modStarted;

    private TowerTestSupport() {
    }

    public static synchronized void startMod() {
        if (modStarted) {
            return;
        }
        IEventBus modBus = BusBuilder.builder().build();
        new BattleTowerNeoForge(modBus);
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        modStarted = true;
    }

    public static MinecraftServer startServer(Path serverDir) {
        startMod();
        MinecraftServer server = new MinecraftServer(serverDir);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    public static void stopServer(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /**
     * Writes and loads the default configs again, so a test leaves no changed setting behind.
     */
    public static void restoreDefaultConfigs(MinecraftServer server) throws IOException {
        Path configDir = BattleTowerConfig.getConfigDir(server);
        for (String file : new String[] {"config.json", "item_usage.json", "bp_rewards.json", "boss_bp_rewards.json"}) {
            Files.deleteIfExists(configDir.resolve(file));
        }
        BattleTowerConfig.load(server, false);
        ItemUsageConfig.load(server, false);
        BPRewardsConfig.load(server, false);
        BossModeBPRewardsConfig.load(server, false);
    }

    /**
     * The player logs in holding exactly these species (level 50); a party from an earlier test is
     * replaced.
     */
    public static ServerPlayer join(MinecraftServer server, String name, String... species) {
        ServerPlayer player = server.addPlayer(name);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (int slot = 0; slot < party.size(); slot++) {
            party.set(slot, slot < species.length ? PokemonSpecies.INSTANCE.getByName(species[slot]).create(50) : null);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * Ends the player's current battle as Cobblemon reports a result.
     */
    public static void finishBattle(ServerPlayer player, boolean playerWins) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID());
        boolean playerOnSide1 = Arrays.stream(battle.getSide1().getActors()).anyMatch(actor -> actor instanceof PlayerBattleActor);
        battle.declareWinner(playerOnSide1 == playerWins ? battle.getSide1() : battle.getSide2());
    }
}
