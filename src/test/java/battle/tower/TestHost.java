/*
 * Drives the mod in tests without a real loader. startMod builds one mod event bus, constructs the
 * mod on it and posts the registration and setup events once, keeping the events that collect
 * entity attributes, renderers and models so tests can inspect them. The server helpers post the
 * game-bus events a real server fires around a MinecraftServer built on a test folder: commands,
 * start, stop, login and logout. The player helpers fill a party, run commands, and read sent
 * payloads and tower data. The battle helpers finish Cobblemon battles, start a boss battle and
 * report the boss's health to BossBattleHooks.
 */
package battle.tower;

import battle.tower.battle.BossBattleHooks;
import battle.tower.data.TowerDataManager;
import battle.tower.neoforge.BattleTowerNeoForge;
import battle.tower.util.TranslationHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.ai.RandomBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays the host for tests, as a client JVM with its integrated server: the mod is constructed
 * once and gets the loader's mod-bus events in the loader's order; each test starts its own
 * server and logs players in through the game bus.
 */
public final class TestHost {
    /**
     * Non-null once startMod has run; it also serves as the flag that makes startMod do its work
     * only once per JVM.
     */
    private static IEventBus modBus;
    /**
     * The posted registration events, kept so tests can read what the mod put into them.
     */
    private static EntityAttributeCreationEvent attributes;
    private static EntityRenderersEvent.RegisterRenderers renderers;
    private static ModelEvent.RegisterAdditional models;

    private TestHost() {
    }

    /**
     * The method is synchronized, so the null check and the whole setup run under one lock, and
     * threads that call at the same time cannot construct the mod twice.
     */
    private static synchronized void startMod() {
        if (modBus != null) {
            return;
        }
        // Set before the mod is constructed, so any side check made during construction or setup
        // sees a client.
        FMLEnvironment.dist = Dist.CLIENT;
        modBus = BusBuilder.builder().build();
        // The mod gets this bus for its listeners; the events posted below reach only listeners
        // added during this constructor.
        new BattleTowerNeoForge(modBus);
        // Registries are filled first and client setup runs last. Because post returns the event
        // it was given, the attribute, renderer and model events can be kept in the fields.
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

    /**
     * A server in serverDir with the mod's commands registered and ServerStartingEvent posted, so a
     * fresh folder gives every config, the shop, tasks and tips their defaults. No client is
     * connected and no screen is open.
     */
    public static MinecraftServer startServer(Path serverDir) {
        startMod();
        // Clears any client connection and open screen left by an earlier test, so each new server
        // starts with neither.
        PacketDistributor.connectClient(null);
        Minecraft.getInstance().setScreen(null);
        MinecraftServer server = new MinecraftServer(serverDir);
        // Commands go into this server's own dispatcher before the starting event is posted; type
        // and console later run through the same dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    public static void stopServer(MinecraftServer server) {
        // Only the stopping event is posted; the MinecraftServer object is not otherwise touched
        // here.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /**
     * The player logs in holding exactly these species at level 50.
     */
    public static ServerPlayer join(MinecraftServer server, String name, String... species) {
        ServerPlayer player = server.addPlayer(name);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        // Every slot is written, and slots past the given species are set to null, so no Pokémon
        // from before stays. With six slots and two names, slots 0 and 1 get level-50 Pokémon and
        // slots 2 to 5 are emptied.
        for (int slot = 0; slot < party.size(); slot++) {
            party.set(slot, slot < species.length ? PokemonSpecies.INSTANCE.getByName(species[slot]).create(50) : null);
        }
        // Posted after the party is filled, so login listeners see the chosen team.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public static void logout(ServerPlayer player) {
        // The logout event goes out while the player is still on the player list; the removal
        // comes after it.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.getServer().getPlayerList().remove(player);
    }

    /**
     * Types the command as the player, with the player's own permission level.
     */
    public static void type(ServerPlayer player, String command) {
        // performPrefixedCommand accepts the command with or without a leading slash.
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public static void console(MinecraftServer server, String command) {
        // Runs with the server's own command source rather than a player's.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    /**
     * The English text of the language file's key.
     */
    public static String t(String key, Object... args) {
        return TranslationHelper.translate(key, args).getString();
    }

    /**
     * The last payload of that type the player was sent, or null.
     */
    public static <T extends CustomPacketPayload> T lastPayload(ServerPlayer player, Class<T> type) {
        List<CustomPacketPayload> received = player.getReceivedPayloads();
        // Searched from the newest end, so the latest match wins; if two payloads of type T were
        // sent, the second is returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (type.isInstance(received.get(i))) {
                return type.cast(received.get(i));
            }
        }
        return null;
    }

    public static int floorOf(ServerPlayer player) {
        // Reads the tower's stored player data, not the battle state.
        return TowerDataManager.getPlayerData(player.getUUID()).getCurrentFloor();
    }

    public static PokemonBattle battleOf(ServerPlayer player) {
        // Null when the player is in no battle, which tests use to see that a battle has ended.
        return BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID());
    }

    /**
     * The species out on the side's active slots, in slot order.
     */
    public static List<String> activeSpecies(BattleSide side) {
        return side.getActivePokemon().stream()
                .map(slot -> slot.getBattlePokemon().getEffectedPokemon().getSpecies().getName()).toList();
    }

    /**
     * Ends the player's current battle as Cobblemon reports a result.
     */
    public static void finishBattle(ServerPlayer player, boolean playerWins) {
        PokemonBattle battle = battleOf(player);
        // Finds which side holds the player, then maps the wanted result to a side. For a player
        // on side 2 with playerWins false, false == false is true, so side 1 wins. With no current
        // battle, battle is null and this line throws.
        boolean playerOnSide1 = Arrays.stream(battle.getSide1().getActors()).anyMatch(actor -> actor instanceof PlayerBattleActor);
        battle.declareWinner(playerOnSide1 == playerWins ? battle.getSide1() : battle.getSide2());
    }

    /**
     * A battle of the player's Pikachu against the wild boss on side 2, as a boss encounter starts
     * one.
     */
    public static PokemonBattle bossBattle(ServerPlayer player, Pokemon boss) {
        // The player's side is a fresh level-50 Pikachu, not a Pokémon from the party, so the
        // test's party does not matter here.
        Pokemon own = PokemonSpecies.INSTANCE.getByName("pikachu").create(50);
        // The cast assumes the start succeeded; any other result type throws ClassCastException.
        return ((SuccessfulBattleStart) BattleRegistry.startBattle(BattleFormat.Companion.getGEN_9_SINGLES(),
                new BattleSide(new PlayerBattleActor(player.getUUID(), List.of(new BattlePokemon(own, own, e -> Unit.INSTANCE)))),
                new BattleSide(new PokemonBattleActor(UUID.randomUUID(), new BattlePokemon(boss, boss, e -> Unit.INSTANCE), 0f, new RandomBattleAI())),
                false)).getBattle();
    }

    /**
     * The boss's health in the battle changes, as Cobblemon's engine reports it and PokemonMixin
     * passes it on.
     */
    public static void bossHealth(PokemonBattle battle, int health) {
        // "p2a" is side 2's first active slot in the engine's battle notation, which is where
        // bossBattle puts the boss.
        battle.reportHealth("p2a", health);
        // The hook is called by hand right after the report, so it reads the health that was just
        // set.
        BossBattleHooks.onHealthChanged(battle.getSide2().getActivePokemon().getFirst().getBattlePokemon().getEffectedPokemon());
    }
}
