package battle.tower;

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
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays the host for tests, as a client JVM with its integrated server: the mod is constructed
 * once and gets the loader's mod-bus events in the loader's order; each test starts its own
 * server and logs players in through the game bus.
 */
public final class TestHost {
    private static IEventBus modBus;
    private static EntityAttributeCreationEvent attributes;
    private static EntityRenderersEvent.RegisterRenderers renderers;
    private static ModelEvent.RegisterAdditional models;

    private TestHost() {
    }

    public static synchronized void startMod() {
        if (modBus != null) {
            return;
        }
        FMLEnvironment.dist = Dist.CLIENT;
        modBus = BusBuilder.builder().build();
        new BattleTowerNeoForge(modBus);
        RegisterEvent.postAll(modBus);
        attributes = modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        models = modBus.post(new ModelEvent.RegisterAdditional());
        modBus.post(new FMLClientSetupEvent());
    }

    public static EntityAttributeCreationEvent attributes() {
        startMod();
        return attributes;
    }

    public static EntityRenderersEvent.RegisterRenderers renderers() {
        startMod();
        return renderers;
    }

    public static ModelEvent.RegisterAdditional models() {
        startMod();
        return models;
    }

    /** A server in serverDir with the mod's commands registered and ServerStartingEvent posted. */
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

    /** The player logs in holding exactly these species at level 50. */
    public static ServerPlayer join(MinecraftServer server, String name, String... species) {
        ServerPlayer player = server.addPlayer(name);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (int slot = 0; slot < party.size(); slot++) {
            party.set(slot, slot < species.length ? PokemonSpecies.INSTANCE.getByName(species[slot]).create(50) : null);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public static void logout(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.getServer().getPlayerList().remove(player);
    }

    /** Types the command as the player, with the player's own permission level. */
    public static void type(ServerPlayer player, String command) {
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public static PokemonBattle battleOf(ServerPlayer player) {
        return BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID());
    }

    /** The species out on the side's active slots, in slot order. */
    public static List<String> activeSpecies(BattleSide side) {
        return side.getActivePokemon().stream()
                .map(slot -> slot.getBattlePokemon().getEffectedPokemon().getSpecies().getName()).toList();
    }

    /**
     * Ends the player's current battle as Cobblemon reports a result.
     */
    public static void finishBattle(ServerPlayer player, boolean playerWins) {
        PokemonBattle battle = battleOf(player);
        boolean playerOnSide1 = Arrays.stream(battle.getSide1().getActors()).anyMatch(actor -> actor instanceof PlayerBattleActor);
        battle.declareWinner(playerOnSide1 == playerWins ? battle.getSide1() : battle.getSide2());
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
}
