/*
 * Connects the common mod to NeoForge. The constructor registers blocks, entities, attributes and
 * payloads on the mod bus, runs BattleTower.init, then adds the game-bus handlers. On a client it
 * also adds the setup, renderer and model listeners. Server start loads every config before the
 * teams and player data and then clears arena reservations; server stop cleans up boss instances
 * before saving all player data. Login, logout, tick and drop events pass into the battle,
 * matchmaking and data classes.
 */
package battle.tower.neoforge;

import battle.tower.BattleTower;
import battle.tower.BattleTowerBlocks;
import battle.tower.BattleTowerEntities;
import battle.tower.battle.BattleTowerManager;
import battle.tower.battle.BossInstance;
import battle.tower.battle.BossMatchmaking;
import battle.tower.battle.CoopMatchmaking;
import battle.tower.client.BattleTowerClient;
import battle.tower.command.BPCommand;
import battle.tower.config.BPRewardsConfig;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.BossModeBPRewardsConfig;
import battle.tower.config.ItemUsageConfig;
import battle.tower.data.BattleTowerTeams;
import battle.tower.data.ShopConfig;
import battle.tower.data.TipsConfig;
import battle.tower.data.TowerDataManager;
import battle.tower.platform.ClientHelper;
import battle.tower.platform.NetworkHelper;
import battle.tower.tasks.BattleTowerTaskRegistry;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.ArrayList;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * NeoForge entry: registers the mod's types and payloads, starts the common mod and joins its
 * server, player, tick and drop handling to the host's events.
 */
@Mod(BattleTower.MOD_ID)
public class BattleTowerNeoForge {

    public BattleTowerNeoForge(IEventBus modEventBus) {
        // Registration goes to the mod bus in the constructor, before the registry events that use
        // it fire.
        BattleTowerBlocks.register(modEventBus);
        BattleTowerEntities.register(modEventBus);
        modEventBus.addListener(BattleTowerNeoForge::onEntityAttributes);
        // Payload types are registered through NetworkHelper on the mod bus.
        modEventBus.addListener(NetworkHelper::register);

        BattleTower.init();

        IEventBus gameBus = NeoForge.EVENT_BUS;
        gameBus.addListener(BattleTowerNeoForge::onRegisterCommands);
        gameBus.addListener(BattleTowerNeoForge::onServerStarting);
        gameBus.addListener(BattleTowerNeoForge::onServerStopping);
        gameBus.addListener(BattleTowerNeoForge::onPlayerLoggedIn);
        gameBus.addListener(BattleTowerNeoForge::onPlayerLoggedOut);
        gameBus.addListener(BattleTowerNeoForge::onServerTick);
        gameBus.addListener(BattleTowerNeoForge::onLivingDrops);

        // Only on a physical client, so a dedicated server never adds the client setup, renderer
        // or model listeners.
        if (FMLEnvironment.dist.isClient()) {
            modEventBus.addListener(BattleTowerNeoForge::onClientSetup);
            modEventBus.addListener(ClientHelper::onRegisterRenderers);
            modEventBus.addListener(BattleTowerNeoForge::onRegisterModels);
        }
    }

    /**
     * The holographic tower's model is no block state's model, so it is loaded as a standalone one.
     */
    private static void onRegisterModels(ModelEvent.RegisterAdditional event) {
        event.register(ModelResourceLocation.standalone(BattleTowerClient.TOWER_MODEL_LOCATION));
    }

    private static void onEntityAttributes(EntityAttributeCreationEvent event) {
        // Every living entity type needs attributes; plain mob defaults are enough for a trainer
        // that never moves.
        event.put(BattleTowerEntities.BATTLE_TOWER_TRAINER.get(), PathfinderMob.createMobAttributes().build());
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers BattleTowerClient.init until the queued work of the setup phase runs.
        event.enqueueWork(BattleTowerClient::init);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        BPCommand.register(event.getDispatcher());
    }

    private static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // Configs load first, so later steps such as the teams and player data run after them.
        BattleTowerConfig.load(server, false);
        ItemUsageConfig.load(server, false);
        BPRewardsConfig.load(server, false);
        BossModeBPRewardsConfig.load(server, false);
        ShopConfig.load(server);
        BattleTowerTaskRegistry.reloadFromServer(server);
        TipsConfig.load(server);
        BattleTowerTeams.load();
        // Besides loading player files, this gives TeamSnapshot the server's registries.
        TowerDataManager.init(server);
        // Clears arena reservations when a server starts, so none are left over from before.
        BattleTowerManager.clearArenaReservations();
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Cleanup runs before saveAll, so player data changed by the cleanup is part of the final
        // save.
        BossInstance.cleanupAllInstancesOnServerStop(event.getServer());
        TowerDataManager.saveAll();
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The stored name is refreshed at every login, so it follows renames.
        TowerDataManager.getPlayerData(player.getUUID()).setPlayerName(player.getName().getString());
        NetworkHelper.sendDataToClient(player);
        // Every online player is told the new list of active players, not only the player who
        // joined.
        BattleTowerManager.broadcastActivePlayersToAll(player.getServer());
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Pending boss-phase state is handled before the player is forfeited from any running
        // instance.
        BattleTowerManager.handlePendingPhaseBossDisconnect(player.getUUID(), player.getServer());
        // A copy, because a forfeit ends the instance and removes it from the live collection.
        for (BossInstance instance : new ArrayList<>(BossInstance.getAll())) {
            for (ServerPlayer participant : instance.getPlayers()) {
                // Null participants are skipped; break forfeits the player at most once per
                // instance.
                if (participant != null && participant.getUUID().equals(player.getUUID())) {
                    instance.forfeitOnDisconnect(player.getUUID());
                    break;
                }
            }
        }
        // Leaves both queues every time; leaving a queue the player was not in still runs.
        CoopMatchmaking.leaveQueue(player);
        BossMatchmaking.leaveQueue(player);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per tick, after the server tick: the watchdog first, then the orphan cleanup.
        BossInstance.tickWatchdog(event.getServer());
        BossInstance.cleanupOrphanedInstances(event.getServer());
    }

    /**
     * An entity marked no-drop, or one carrying a Pokémon marked no-drop, drops nothing.
     */
    private static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Checks the entity's own UUID and, for a Pokemon entity, the UUID of the Pokemon it
        // carries.
        boolean noDrops = BattleTower.isMarkedNoDrops(entity.getUUID())
                || (entity instanceof PokemonEntity pokemonEntity && pokemonEntity.getPokemon() != null
                    && BattleTower.isMarkedNoDrops(pokemonEntity.getPokemon().getUuid()));
        if (noDrops) {
            // Cancelling the drops event means nothing is dropped.
            event.setCanceled(true);
        }
    }
}
