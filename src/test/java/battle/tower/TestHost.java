package battle.tower;

import battle.tower.neoforge.BattleTowerNeoForge;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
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
}
