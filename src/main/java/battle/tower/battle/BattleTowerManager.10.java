package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.BattleTowerEntities;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TeamSnapshot;
import battle.tower.data.TeamTracker;
import battle.tower.data.TowerDataManager;
import battle.tower.entity.BattleTowerTrainerEntity;
import battle.tower.platform.NetworkHelper;
import battle.tower.tasks.BattleTowerTaskHandler;
import battle.tower.util.TranslationHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;
import com.gitlab.srcmc.rctapi.api.models.Gimmicks;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerBag;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.util.Text;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

public class BattleTowerManager {

    /**
     * Keyed by player UUID, so each player has at most one session.
     */
    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>();
    /**
     * Players whose current win opens a boss's second phase instead of ending the battle.
     */
    private static final java.util.Set<UUID> BOSS_PHASE2_PENDING = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    private static final Map<UUID, Set<UUID>> BOSS_PHASE2_GROUPS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<UUID, List<BattlePokemon>> BOSS_PHASE2_TEAMS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<UUID, UUID> BOSS_PHASE2_ACTIVE_POKEMON = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Set<UUID> BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    /**
     * The trainer references the dummy entity, which is never added to the world, while the visual
     * entity is spawned and tracked.
     */
    private static class TrainerResult {
        public final TrainerNPC trainer;
        public final BattleTowerTrainerEntity visualEntity;
        public final Zombie dummyEntity;

        public TrainerResult(TrainerNPC trainer, BattleTowerTrainerEntity visualEntity, Zombie dummyEntity) {
            this.trainer = trainer;
            this.visualEntity = visualEntity;
            this.dummyEntity = dummyEntity;
        }
    }

    public static void onBattleWin(ServerPlayer player) {
        // While a boss phase-2 transition is pending, a win ends only phase one, so the session
        // and all phase-2 state are kept for the next phase.
        if (BOSS_PHASE2_PENDING.contains(player.getUUID())) return;

        // Phase-2 state is dropped before the session lookup, so it is cleared even when no
        // session exists.
        BOSS_PHASE2_GROUPS.remove(player.getUUID());
        BOSS_PHASE2_TEAMS.remove(player.getUUID());
        BOSS_PHASE2_ACTIVE_POKEMON.remove(player.getUUID());
        BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS.remove(player.getUUID());

        // Remove the session first so a repeated battle-end event finds nothing to process
        BattleTowerSession session = activeSessions.remove(player.getUUID());
        // A missing session means the end event was already handled or no tower battle was
        // running; nothing else is done, including stat updates.
        if (session == null) {
            return;
        }
        unregisterBattleId(session.battleId);

        // Restore forced Pokemon levels
        restoreForcedLevels(session.battleId, player.getServer());
        // Clean up manual Pokemon levels
        BattleTower.cleanupBattle(session.battleId);

        // Cleanup battle Pokémon entities (same cleanup as onBattleLoss)
        cleanupTrackedPokemon(session.battleId, session.trackedPokemon, player.getServer());


        // Discard the battle entities
        if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
            session.trainerEntity.discard();
        }
        if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
            session.dummyEntity.discard();
        }

        // On a win the return to the terminal is delayed by 3500, while a loss returns the player
        // at once.
        scheduleReturnPlayerToTerminalIfNeeded(player, session, 3500L);

        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        // Entity cleanup and the return above run even when no run is active; only the win
        // bookkeeping and messages depend on it.
        if (!data.isRunActive()) {
            return;
        }

        data.onWin();
        BattleTowerTaskHandler.onBattleWon(player);
        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(TranslationHelper.translate("result.victory").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        // Floor and streak are read after onWin, so the message shows what onWin recorded.
        player.sendSystemMessage(TranslationHelper.translate("result.floor_streak", data.getCurrentFloor(), data.getCurrentStreak()).withStyle(ChatFormatting.YELLOW));

        ActivePlayerTracker.updateSession(player.getUUID(), player.getName().getString(),
                data.getCurrentFloor(), data.getBattleSettings().getBattleMode().name());
        broadcastActivePlayersToAll(player.getServer());
        NetworkHelper.sendDataToClient(player);
    }

    private static void clearBossPhaseVisuals(ServerPlayer player, int floor, String context) {
        if (player == null) return;
        // Only floors with Giratina presentation or phase music have anything to clear.
        if (!BossBattleTeams.usesGiratinaPhasePresentation(floor) && !BossBattleTeams.usesPhaseMusic(floor)) return;

        if (BossBattleTeams.usesGiratinaPhasePresentation(floor)) {
            try {
                net.minecraft.world.level.storage.ServerLevelData wd =
                        (net.minecraft.world.level.storage.ServerLevelData) player.serverLevel().getLevelData();
                // Weather time is in ticks; 6000 ticks is five minutes of clear weather at 20
                // ticks per second.
                wd.setClearWeatherTime(6000);
                wd.setRainTime(0);
                wd.setThunderTime(0);
                wd.setRaining(false);
                wd.setThundering(false);
                player.removeEffect(net.minecraft.world.effect.MobEffects.DARKNESS);
            } catch (Exception e) {
                BattleTower.LOGGER.error("Error clearing Giratina effects on {}", context, e);
            }
            battle.tower.network.BattleTowerNetwork.sendToPlayer(player, new battle.tower.network.BattleTowerNetwork.GiratinaStopMusicPayload());
        }

        if (BossBattleTeams.usesPhaseMusic(floor)) {
            battle.tower.network.BattleTowerNetwork.sendToPlayer(player, new battle.tower.network.BattleTowerNetwork.BossStopMusicPayload());
        }
    }

    public static void onBattleLoss(ServerPlayer player) {
        BOSS_PHASE2_GROUPS.remove(player.getUUID());
        BOSS_PHASE2_TEAMS.remove(player.getUUID());
        BOSS_PHASE2_ACTIVE_POKEMON.remove(player.getUUID());
        BOSS_PHASE2_GIMMICK_LOCKED_PLAYERS.remove(player.getUUID());

        BattleTowerSession session = activeSessions.remove(player.getUUID());
        if (session == null) {
            return;
        }
        unregisterBattleId(session.battleId);

        // Boss visuals are cleared on loss only; the win path leaves them to the boss phase
        // handling.
        if (session.bossEncounter) {
            clearBossPhaseVisuals(player, session.floor, "loss");
        }

        // Restore forced Pokemon levels before any cleanup
        restoreForcedLevels(session.battleId, player.getServer());
        
        // Clean up manual Pokemon levels
        BattleTower.cleanupBattle(session.battleId);

        // Remove battle Pokemon entities
        cleanupTrackedPokemon(session.battleId, session.trackedPokemon, player.getServer());

        // Discard the battle entities
        if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
            session.trainerEntity.discard();
        }
        if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
            session.dummyEntity.discard();
        }

        returnPlayerToTerminalIfNeeded(player, session);

        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        
        if (!data.isRunActive()) {
            return;
        }

        // Read before onLoss, as are the settings below, so both describe the run as it stood at
        // the loss; losing on floor 8 reports 7 floors reached.
        int floorsReached = data.getCurrentFloor() - 1;
        BattleSettings completedSettings = data.getBattleSettings();
        int earnedBP = data.onLoss();
        
        BattleTowerTaskHandler.onRunCompleted(player, completedSettings);
        
        // Clear used teams for team tracking
        TeamTracker.clearUsedTeams(player.getUUID());
        
        // The player is dropped from the active list before the broadcast below, so other clients
        // stop listing them.
        ActivePlayerTracker.removeSession(player.getUUID());
        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(TranslationHelper.translate("result.defeat").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        player.sendSystemMessage(TranslationHelper.translate("result.reached_floor", floorsReached).withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(TranslationHelper.translate("result.bp_earned", earnedBP).withStyle(ChatFormatting.GOLD));
        NetworkHelper.sendDataToClient(player);
        broadcastActivePlayersToAll(player.getServer());
    }


    /**
     * Compares the party with the snapshot by count, Pokemon UUIDs, species, held item ID and
     * ability name; form, level and moves are not compared, and any exception counts as a
     * mismatch.
     */
    private static boolean validatePartyMatchesSnapshot(ServerPlayer player, TeamSnapshot snapshot) {
        try {
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            List<Pokemon> snapshotTeam = snapshot.getOriginalTeam();

            // Empty slots are skipped, so four Pokemon in a six-slot party compare as four.
            List<Pokemon> currentParty = new ArrayList<>();
            for (int i = 0; i < party.size(); i++) {
                Pokemon pokemon = party.get(i);
                if (pokemon != null) {
                    currentParty.add(pokemon);
                }
            }

            // The count check also catches duplicate UUIDs in one list, which the set comparison
            // alone would miss.
            if (currentParty.size() != snapshotTeam.size()) {
                return false;
            }

            Set<UUID> snapshotUUIDs = new HashSet<>();
            for (Pokemon pokemon : snapshotTeam) {
                snapshotUUIDs.add(pokemon.getUuid());
            }

            Set<UUID> currentUUIDs = new HashSet<>();
            for (Pokemon pokemon : currentParty) {
                currentUUIDs.add(pokemon.getUuid());
            }

            if (!snapshotUUIDs.equals(currentUUIDs)) {
                return false;
            }

            Map<UUID, Pokemon> snapshotMap = new HashMap<>();
            for (Pokemon pokemon : snapshotTeam) {
                snapshotMap.put(pokemon.getUuid(), pokemon);
            }

            for (Pokemon currentPokemon : currentParty) {
                Pokemon snapshotPokemon = snapshotMap.get(currentPokemon.getUuid());

                if (snapshotPokemon == null) {
                    return false;
                }

                // Check species only, not form
                if (!snapshotPokemon.getSpecies().equals(currentPokemon.getSpecies())) {
                    return false;
                }

                net.minecraft.world.item.ItemStack snapItem = snapshotPokemon.heldItem();
                net.minecraft.world.item.ItemStack currItem = currentPokemon.heldItem();
                
                // An empty stack maps to "none", so two empty hands match.
                String snapItemId = snapItem.isEmpty() ? "none" : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(snapItem.getItem()).toString();
                String currItemId = currItem.isEmpty() ? "none" : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(currItem.getItem()).toString();
                
                if (!snapItemId.equals(currItemId)) {
                    return false;
                }

                if (!snapshotPokemon.getAbility().getName().equals(currentPokemon.getAbility().getName())) {
                    return false;
                }


            }

            return true;
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to validate party: {}", e.getMessage());
            return false;
        }
    }

    private static TrainerResult createTrainer(ServerPlayer player, BlockPos spawnPos, float npcYaw, int floor,
                                              Pokemon[] team, BattleSettings settings, String trainerName) {
        // Returns null when the player is not in a server level or when any step throws, so
        // callers must check for null.
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;

        try {
            // Force-load the spawn chunk
            ensureChunkLoaded(serverLevel, spawnPos);
            
            TrainerBag bag = createTrainerBag(floor);
            RCTBattleAI battleAI = createAIForFloor(floor);

            // Center the position on the block
            double posX = spawnPos.getX() + 0.5;
            double posY = spawnPos.getY();
            double posZ = spawnPos.getZ() + 0.5;
            
            // Create visual trainer entity using custom entity class (fully passive)
            BattleTowerTrainerEntity trainerEntity = new BattleTowerTrainerEntity(
                BattleTowerEntities.BATTLE_TOWER_TRAINER.get(),
                serverLevel
            );
            trainerEntity.setPos(posX, posY, posZ);
            // Cache the player's skin texture property on the trainer entity
            trainerEntity.cacheOwnerTextureProperty(player);
            trainerEntity.setTrainerName(trainerName);
            trainerEntity.setEntityYaw(npcYaw);
            trainerEntity.setInvulnerable(true);
            trainerEntity.setNoGravity(true);
            trainerEntity.noPhysics = true;
            
            // Set a marker texture for a random skin
            trainerEntity.setCustomSkin("__random__");
            
            serverLevel.addFreshEntity(trainerEntity);
            
            // Track trainer entity in BattleTower's entity tracking system
            BattleTower.trackTrainerEntity(player.getUUID(), trainerEntity);
            
            // Create a standard Zombie as the dummy entity for RCT-api Pokemon battles
            Zombie dummyEntity = new Zombie(EntityType.ZOMBIE, serverLevel);
            dummyEntity.setPos(posX, posY, posZ);
            dummyEntity.setInvulnerable(true);
            dummyEntity.setNoAi(true);
            dummyEntity.setSilent(true);
            dummyEntity.setInvisible(true);
            dummyEntity.setCustomName(Component.literal(trainerName));
            dummyEntity.setCustomNameVisible(false);
            // NOTE: Do NOT add dummyEntity to world! It's only used as entity reference for RCT-api.
            
            // Set up gimmicks for each Pokemon based on current floor restrictions
            TrainerNPC.GimmicksMap gimmicksMap = new TrainerNPC.GimmicksMap();
            boolean teraAllowed = GimmickRestrictions.isGimmickAllowed(floor, GimmickRestrictions.Gimmick.TERA);
            boolean dynamaxAllowed = GimmickRestrictions.isGimmickAllowed(floor, GimmickRestrictions.Gimmick.DYNAMAX);
            
            for (Pokemon pokemon : team) {
                String teraType = null;
                // A tera type is passed only when the floor allows tera and the Pokemon has one;
                // otherwise null.
                if (teraAllowed && pokemon.getTeraType() != null) {
                    teraType = pokemon.getTeraType().getId().getPath();
                }
                
                // The dynamax and Z-move flags are the same for every Pokemon on this floor.
                Gimmicks gimmicks = new Gimmicks(
                    teraType,
                    dynamaxAllowed,
                    GimmickRestrictions.isGimmickAllowed(floor, GimmickRestrictions.Gimmick.Z_MOVE)
                );
                gimmicksMap.to(pokemon, gimmicks);
                BattleTower.LOGGER.debug("Set gimmicks for {}: tera={}, dynamax={}", 
                    pokemon.getSpecies().getName(), teraType, dynamaxAllowed);
            }

            TrainerNPC trainer = new TrainerNPC(
                Text.literal(trainerName),
                team,
                gimmicksMap,
                bag,
                battleAI,
                dummyEntity  // Use the dummy entity for RCT-api battle
            );

            return new TrainerResult(trainer, trainerEntity, dummyEntity);
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to create trainer: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Thresholds add up: floor 12 gets 2 potions, 2 super potions, 2 hyper potions and 1 full
     * heal, and floors below 3 get an empty bag. If adding throws, the items added so far are
     * kept.
     */
    private static TrainerBag createTrainerBag(int floor) {
        TrainerBag bag = new TrainerBag();

        try {
            if (floor >= 3) {
                bag.add("cobblemon:potion", 2);
            }
            if (floor >= 7) {
                bag.add("cobblemon:super_potion", 2);
            }
            if (floor >= 12) {
                bag.add("cobblemon:hyper_potion", 2);
                bag.add("cobblemon:full_heal", 1);
            }
            if (floor >= 18) {
                bag.add("cobblemon:max_potion", 2);
                bag.add("cobblemon:revive", 1);
            }
        } catch (Exception e) {
            BattleTower.LOGGER.warn("Failed to add items to trainer bag: {}", e.getMessage());
        }

        return bag;
    }

    /**
     * Creates an RCTBattleAI with difficulty scaling based on floor number.
     * Affects:
     * - Move selection bias
     * - Status move bias
     * - Switch bias
     * - Item usage bias
     * - Selection margin (higher floors use a smaller margin)
     */
    private static RCTBattleAI createAIForFloor(int floor) {
        RCTBattleAIConfig.Builder configBuilder = new RCTBattleAIConfig.Builder();
        
        // Scale AI difficulty based on floor tiers
        if (floor <= 5) {
            configBuilder
                .withMoveBias(0.15)
                .withStatusMoveBias(0.10)
                .withSwitchBias(0.10)
                .withItemBias(0.10)
                .withMaxSelectMargin(0.4);
        } else if (floor <= 10) {
            configBuilder
                .withMoveBias(0.40)
                .withStatusMoveBias(0.30)
                .withSwitchBias(0.30)
                .withItemBias(0.40)
                .withMaxSelectMargin(0.3);
        } else if (floor <= 20) {
            configBuilder
                .withMoveBias(0.75)
                .withStatusMoveBias(0.65)
                .withSwitchBias(0.65)
                .withItemBias(0.75)
                .withMaxSelectMargin(0.15);
        } else {
            // Floors 21+ - near-perfect play
            configBuilder
                .withMoveBias(0.95)
                .withStatusMoveBias(0.90)
                .withSwitchBias(0.90)
                .withItemBias(0.95)
                .withMaxSelectMargin(0.05);
        }
        
        return new RCTBattleAI(configBuilder.build());
    }

    /**
     * Discards Pokemon entities belonging to the battle or to the tracked Pokemon UUIDs,
     * except active boss entities, and removes the tracked UUIDs from BattleTower's set.
     */
    private static void cleanupTrackedPokemon(UUID battleId, Set<UUID> pokemonIds, net.minecraft.server.MinecraftServer server) {
        // Skips the work only when there is neither a battle id nor any tracked UUID to match.
        if (battleId == null && (pokemonIds == null || pokemonIds.isEmpty())) {
            return;
        }

        // Copied so later changes to the caller's set cannot affect the cleanup; null becomes an
        // empty set.
        Set<UUID> trackedPokemonIds = pokemonIds == null ? java.util.Collections.emptySet() : new HashSet<>(pokemonIds);
        int removedEntities = 0;

        // Discard actual Pokemon entities from all levels
        if (server != null) {
            try {
                for (ServerLevel level : server.getAllLevels()) {
                    // Matches are collected first and discarded after the scan, so the entity
                    // iteration is not altered while it runs.
                    java.util.List<PokemonEntity> pokemonToRemove = new java.util.ArrayList<>();

                    for (Entity entity : level.getAllEntities()) {
                        if (entity instanceof PokemonEntity pokemonEntity) {
                            // Preserve every registered active boss entity
                            if (BossInstance.isActiveBossEntity(pokemonEntity.getUUID())) {
                                continue;
                            }

                            UUID entityBattleId = pokemonEntity.getBattleId();
                            UUID pokemonUuid = pokemonEntity.getPokemon() != null ? pokemonEntity.getPokemon().getUuid() : null;

                            boolean matchesBattle = battleId != null && battleId.equals(entityBattleId);
                            boolean matchesTrackedPokemon = pokemonUuid != null && trackedPokemonIds.contains(pokemonUuid);

                            if (matchesBattle || matchesTrackedPokemon) {
                                pokemonToRemove.add(pokemonEntity);
                            }
                        }
                    }

                    for (PokemonEntity pokemonEntity : pokemonToRemove) {
                        pokemonEntity.discard();
                        removedEntities++;
                    }
                }
            } catch (Exception e) {
                BattleTower.LOGGER.warn("Failed to discard tracked battle clone entities", e);
            }
        }

        try {
            // The set is read by field name through reflection, so renaming
            // pokemonInBattleTowerBattles in BattleTower breaks this step with only a logged
            // warning; a value that is not a Set is skipped silently.
            java.lang.reflect.Field field = BattleTower.class.getDeclaredField("pokemonInBattleTowerBattles");
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Set<?> set) {
                // Only the tracked UUIDs are removed; entities matched solely by battle id leave
                // nothing in this set.
                for (UUID pokemonId : trackedPokemonIds) {
                    set.remove(pokemonId);
                }
            }
        } catch (Exception e) {
            BattleTower.LOGGER.warn("Failed to cleanup tracked Pokemon UUIDs", e);
        }

        if (removedEntities > 0) {
            BattleTower.LOGGER.info("Discarded {} Battle Tower Pokemon entities during cleanup for battle {}", removedEntities, battleId);
        }
    }


    /**
     * Sets the battle clone's state to inactive.
     */
    private static void preserveBattleCloneOwnership(Pokemon originalPokemon, BattlePokemon battlePokemon) {
        // Does nothing when either argument is null or the battle Pokemon has no effected clone.
        if (originalPokemon == null || battlePokemon == null) return;

        Pokemon battleClone = battlePokemon.getEffectedPokemon();
        if (battleClone == null) {
            return;
        }

        battleClone.setState(new InactivePokemonState());
    }



    /**
     * Discards visual trainer and dummy battle entities for a session.
     */
    private static void discardSessionEntities(BattleTowerSession session) {
        if (session == null) return;
        if (session.trainerEntity != null && !session.trainerEntity.isRemoved()) {
            session.trainerEntity.discard();
        }
        if (session.dummyEntity != null && !session.dummyEntity.isRemoved()) {
            session.dummyEntity.discard();
        }
    }
    /**
     * Removes Mega Stones from team Pokémon.
     * Any zamega item is removed; mega_showdown items are removed when their
     * item ID ends with 'ite', 'itez', 'ite_x' or 'ite_y'.
     */
    private static void stripMegaStones(Pokemon[] team) {
        // Null slots and empty hands are skipped; only the held item is removed, nothing else on
        // the Pokemon changes.
        for (Pokemon pokemon : team) {
            if (pokemon == null) continue;
            net.minecraft.world.item.ItemStack heldItem = pokemon.heldItem();
            if (heldItem.isEmpty()) continue;
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(heldItem.getItem());
            String ns = key.getNamespace();
            String path = key.getPath();
            // CobblemonMegaShowdown: mega_showdown:*ite / *itez / *ite_x / *ite_y
            // Zammy_Stones: zamega:*
            boolean isCobblemonMegaShowdown = ns.equals("mega_showdown");
            boolean isZammyStone = ns.equals("zamega");
            boolean isMegaStoneByPattern = isCobblemonMegaShowdown && (
                    path.endsWith("ite") || path.endsWith("itez") || path.endsWith("ite_x") || path.endsWith("ite_y"));
            if (isZammyStone || isMegaStoneByPattern) {
                pokemon.removeHeldItem();
            }
        }
    }
}
