package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.entity.BattleTowerTrainerEntity;
import battle.tower.platform.NetworkHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import kotlin.Unit;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BattleTowerManager {

    /**
     * Keyed by the player actor's UUID. Each value is a list of detached clones, never the live
     * battle Pokemon.
     */
    private static final Map<UUID, List<BattlePokemon>> BOSS_PHASE2_TEAMS = new ConcurrentHashMap<>();
    /**
     * Player actor UUID to the battle UUID of the first non-fainted active Pokemon at capture
     * time.
     */
    private static final Map<UUID, UUID> BOSS_PHASE2_ACTIVE_POKEMON = new ConcurrentHashMap<>();
    /**
     * Keyed by battle id. Each entry is consumed once by restoreForcedLevels.
     */
    private static final Map<UUID, ForcedLevelSnapshot> forcedLevelSnapshots = new HashMap<>();

    /**
     * Records the actor's team and lead Pokemon for a later phase. A null argument or an empty
     * snapshot leaves any earlier entries for this actor untouched.
     */
    private static void capturePhase1TeamForActor(PlayerBattleActor playerActor, MinecraftServer server) {
        if (playerActor == null || server == null) {
            return;
        }
        List<BattlePokemon> snapshot = createPhase2TeamSnapshot(playerActor, server);
        if (snapshot.isEmpty()) {
            return;
        }
        BOSS_PHASE2_TEAMS.put(playerActor.getUuid(), snapshot);
        UUID activeUuid = null;
        for (ActiveBattlePokemon activePokemon : playerActor.getActivePokemon()) {
            if (activePokemon == null || activePokemon.getBattlePokemon() == null) {
                continue;
            }
            Pokemon effected = activePokemon.getBattlePokemon().getEffectedPokemon();
            if (effected == null || effected.isFainted()) {
                continue;
            }
            activeUuid = activePokemon.getBattlePokemon().getUuid();
            break;
        }
        if (activeUuid != null) {
            BOSS_PHASE2_ACTIVE_POKEMON.put(playerActor.getUuid(), activeUuid);
        } else {
            BOSS_PHASE2_ACTIVE_POKEMON.remove(playerActor.getUuid());
        }
    }

    public static void recordBossPhaseGimmickUse(UUID battleId, UUID participantId, String gimmickId) {
    }

    /**
     * Active Pokemon go in first so the current battlers head the list. putIfAbsent drops the
     * later copy from the full list, since active Pokemon appear in both.
     */
    private static List<BattlePokemon> createPhase2TeamSnapshot(PlayerBattleActor playerActor, MinecraftServer server) {
        LinkedHashMap<UUID, BattlePokemon> ordered = new LinkedHashMap<>();
        for (ActiveBattlePokemon activePokemon : playerActor.getActivePokemon()) {
            if (activePokemon == null || activePokemon.getBattlePokemon() == null) {
                continue;
            }
            BattlePokemon battlePokemon = activePokemon.getBattlePokemon();
            ordered.putIfAbsent(battlePokemon.getUuid(), battlePokemon);
        }
        for (BattlePokemon battlePokemon : playerActor.getPokemonList()) {
            if (battlePokemon == null) {
                continue;
            }
            ordered.putIfAbsent(battlePokemon.getUuid(), battlePokemon);
        }

        List<BattlePokemon> snapshot = new ArrayList<>();
        for (BattlePokemon battlePokemon : ordered.values()) {
            // Falls back to the effected Pokemon when there is no separate original, so both
            // halves still come from a real Pokemon.
            Pokemon originalSource = battlePokemon.getOriginalPokemon() != null
                ? battlePokemon.getOriginalPokemon()
                : battlePokemon.getEffectedPokemon();
            // The effected clone is made first. If the original clone then fails, the effected
            // clone is discarded and the Pokemon is left out of the snapshot.
            Pokemon effectedClone = clonePokemonForTransition(battlePokemon.getEffectedPokemon(), server);
            if (effectedClone == null) {
                continue;
            }
            // Inactive state keeps the clone from being treated as already sent out.
            effectedClone.setState(new InactivePokemonState());

            Pokemon originalPokemon = clonePokemonForTransition(originalSource, server);
            if (originalPokemon == null) {
                continue;
            }
            originalPokemon.setState(new InactivePokemonState());

            // The send-out callback recalls the entity with its animation and returns Unit for the
            // Kotlin lambda.
            snapshot.add(new BattlePokemon(originalPokemon, effectedClone, entity -> {
                entity.recallWithAnimation();
                return Unit.INSTANCE;
            }));
        }
        return snapshot;
    }

    /**
     * Returns an empty list, never null, on null input. Entries whose clone fails are skipped, so
     * the result can be shorter than the source.
     */
    private static List<BattlePokemon> createRestoredPhase2BattleTeam(List<BattlePokemon> sourceTeam, MinecraftServer server) {
        List<BattlePokemon> restored = new ArrayList<>();
        if (sourceTeam == null || server == null) {
            return restored;
        }
        for (BattlePokemon battlePokemon : sourceTeam) {
            if (battlePokemon == null) {
                continue;
            }
            Pokemon originalPokemon = clonePokemonForTransition(battlePokemon.getOriginalPokemon(), server);
            Pokemon effectedPokemon = clonePokemonForTransition(battlePokemon.getEffectedPokemon(), server);
            if (originalPokemon == null || effectedPokemon == null) {
                continue;
            }

            // heal() is followed by an explicit health set, so every restored Pokemon starts the
            // phase at full health.
            originalPokemon.heal();
            originalPokemon.setCurrentHealth(originalPokemon.getMaxHealth());
            originalPokemon.setState(new InactivePokemonState());

            effectedPokemon.heal();
            effectedPokemon.setCurrentHealth(effectedPokemon.getMaxHealth());
            // Only the effected copy is flagged as a battle clone and uncatchable. The original
            // copy stays unflagged.
            BattleCloneProperty.INSTANCE.isBattleClone().apply(effectedPokemon);
            UncatchableProperty.INSTANCE.uncatchable().apply(effectedPokemon);
            effectedPokemon.setState(new InactivePokemonState());

            restored.add(new BattlePokemon(originalPokemon, effectedPokemon, entity -> {
                entity.recallWithAnimation();
                return Unit.INSTANCE;
            }));
        }
        return restored;
    }

    /**
     * Returns null only when both the direct clone and the NBT round trip fail. Callers skip such
     * entries.
     */
    private static Pokemon clonePokemonForTransition(Pokemon pokemon, MinecraftServer server) {
        if (pokemon == null || server == null) {
            return null;
        }
        try {
            Pokemon clone = pokemon.clone(false, server.registryAccess());
            // Clearing store coordinates and tethering detaches the clone from any party or
            // pasture slot the source was in.
            clone.getStoreCoordinates().set(null);
            clone.setTetheringId(null);
            return clone;
        } catch (Exception cloneError) {
            BattleTower.LOGGER.warn("Failed to clone phase-boss transition Pokemon cleanly: {}", cloneError.getMessage());
        }

        try {
            // The fallback copies through NBT when clone() throws.
            CompoundTag nbt = pokemon.saveToNBT(server.registryAccess(), new CompoundTag()).copy();
            Pokemon clone = new Pokemon().loadFromNBT(server.registryAccess(), nbt);
            clone.getStoreCoordinates().set(null);
            clone.setTetheringId(null);
            return clone;
        } catch (Exception copyError) {
            BattleTower.LOGGER.error("Failed to copy phase-boss transition Pokemon fallback", copyError);
            return null;
        }
    }

    /**
     * Map is player UUID to Pokemon UUID to level. Each player is wrapped separately, so one
     * failing party does not stop the rest.
     */
    private static void restoreForcedLevelsSnapshot(Map<UUID, Map<UUID, Integer>> snapshot, MinecraftServer server) {
        if (snapshot == null || snapshot.isEmpty() || server == null) {
            return;
        }
        for (Map.Entry<UUID, Map<UUID, Integer>> entry : snapshot.entrySet()) {
            try {
                PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(entry.getKey(), server.registryAccess());
                Map<UUID, Integer> levels = entry.getValue();
                for (Map.Entry<UUID, Integer> levelEntry : levels.entrySet()) {
                    Pokemon pokemon = party.get(levelEntry.getKey());
                    // Pokemon no longer in the party are skipped silently.
                    if (pokemon != null) {
                        pokemon.setLevel(levelEntry.getValue());
                        // Heals after the level change, so health matches the restored level.
                        pokemon.heal();
                    }
                }
            } catch (Exception e) {
                BattleTower.LOGGER.error("Failed to restore forced levels for player {}", entry.getKey(), e);
            }
        }
    }

    /**
     * One-shot. The finally removes the snapshot even if restoring throws, so a second call for
     * the same battle does nothing.
     */
    public static void restoreForcedLevels(UUID battleId, MinecraftServer server) {
        ForcedLevelSnapshot snapshot = forcedLevelSnapshots.get(battleId);
        if (snapshot == null) {
            return;
        }

        try {
            restoreForcedLevelsSnapshot(snapshot.originalLevelsByPlayer, server);
        } finally {
            forcedLevelSnapshots.remove(battleId);
        }
    }

    /**
     * Copies BattleFormat with new adjustLevel using reflection to handle API inconsistencies.
     */
    private static com.cobblemon.mod.common.battles.BattleFormat copyBattleFormatWithLevel(
            com.cobblemon.mod.common.battles.BattleFormat format, int adjustLevel) {
        // Any reflection failure returns the original format unchanged, with no level adjustment.
        try {
            // Use reflection to find and call the copy() method
            Class<?> formatClass = format.getClass();
            java.lang.reflect.Method copyMethod = null;

            // Find a copy method with the adjustLevel parameter
            for (java.lang.reflect.Method method : formatClass.getMethods()) {
                // The first public copy method whose first five parameters match is used.
                // BattleType is matched by simple name, not by class identity.
                if (method.getName().equals("copy")) {
                    Class<?>[] params = method.getParameterTypes();
                    // Look for copy(String, BattleType, Set, int, int)
                    if (params.length >= 5 &&
                        params[0] == String.class &&
                        params[1].getSimpleName().equals("BattleType") &&
                        params[2] == java.util.Set.class &&
                        params[3] == int.class &&
                        params[4] == int.class) {
                        copyMethod = method;
                        break;
                    }
                }
            }

            // If we found a compatible signature, use it
            if (copyMethod != null) {
                Class<?>[] params = copyMethod.getParameterTypes();
                Object[] args = new Object[params.length];
                args[0] = format.getMod();           // modId
                args[1] = format.getBattleType();    // battleType
                args[2] = format.getRuleSet();       // ruleSet
                args[3] = format.getGen();           // gen
                // For example, adjustLevel 50 asks copy() for a format that scales Pokemon to
                // level 50.
                args[4] = adjustLevel;               // adjustLevel

                // Fill remaining parameters with defaults (only if the method has those)
                for (int i = 5; i < params.length; i++) {
                    if (params[i] == boolean.class) {
                        args[i] = java.lang.Boolean.valueOf(false);
                    } else if (params[i] == int.class) {
                        args[i] = java.lang.Integer.valueOf(0);
                    } else {
                        args[i] = null;
                    }
                }

                if (params.length == 5) {
                }

                com.cobblemon.mod.common.battles.BattleFormat copied =
                    (com.cobblemon.mod.common.battles.BattleFormat) copyMethod.invoke(format, args);

                // Also try to set adjustLevel via property
                try {
                    // Setter failure is ignored because the level was already passed to copy().
                    java.lang.reflect.Method setAdjustLevel = copied.getClass().getMethod("setAdjustLevel", int.class);
                    setAdjustLevel.invoke(copied, adjustLevel);
                } catch (Exception e) {
                    // Already passed to copy()
                }

                return copied;
            }

            BattleTower.LOGGER.warn("Battle Tower: No compatible copy() method found");

            // Try to set adjustLevel via setter
            try {
                // With no matching copy method, the shared format instance itself is mutated and
                // returned, not a copy.
                java.lang.reflect.Method setAdjustLevel = formatClass.getMethod("setAdjustLevel", int.class);
                setAdjustLevel.invoke(format, adjustLevel);
                return format;
            } catch (Exception e) {
                // No setter available
            }

            return format;

        } catch (Exception e) {
            BattleTower.LOGGER.error("Battle Tower: Failed to copy BattleFormat with reflection", e);
            BattleTower.LOGGER.warn("Battle Tower: Falling back to original format without level adjustment");
            return format;
        }
    }

    public static void broadcastActivePlayersToAll(MinecraftServer server) {
        if (server == null)
            return;

        try {
            // One exception ends the loop, so players after the failing one get no update. Only
            // the message is logged.
            for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
                NetworkHelper.sendActivePlayersToClient(onlinePlayer);
            }
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to broadcast active players: {}", e.getMessage());
        }
    }

    /**
     * Tears a battle down without a normal finish so another can start.
     */
    static void closeBattleForPhaseTransition(PokemonBattle battle) {
        if (battle == null) {
            return;
        }

        // Marked ended before requests are cleared.
        battle.setEnded(true);
        for (BattleActor actor : battle.getActors()) {
            actor.setMustChoose(false);
            actor.setRequest(null);
            // Pending choices, responses and pass expectations are dropped so no actor waits on a
            // request that can no longer be answered.
            actor.getResponses().clear();
            actor.getExpectingPassActions().clear();
            for (ActiveBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon == null || activePokemon.getBattlePokemon() == null) {
                    continue;
                }
                BattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                PokemonEntity entity = battlePokemon.getEffectedPokemon().getEntity();
                if (entity == null) {
                    continue;
                }
                // Detaching the battle id frees the entity from this battle. Only player-side
                // Pokemon are recalled, and other actors' entities stay in the world.
                entity.setBattleId(null);
                if (actor instanceof PlayerBattleActor) {
                    battlePokemon.getEffectedPokemon().tryRecallWithAnimation();
                }
            }
        }
        // Registry removal comes last, after every actor is cleared.
        BattleRegistry.closeBattle(battle);
    }

    /**
     * Immutable. Each change returns a new instance and keeps battleId, playerId, stage and
     * createdAtMs.
     */
    private static final class BossStartupRepairState {
        private final UUID battleId;
        private final UUID playerId;
        private final String playerName;
        private final String stage;
        private final long createdAtMs;
        private final int attempt;
        private final boolean initializationLogged;

        private BossStartupRepairState(UUID battleId, UUID playerId, String playerName, String stage, long createdAtMs,
                int attempt, boolean initializationLogged) {
            this.battleId = battleId;
            this.playerId = playerId;
            this.playerName = playerName;
            this.stage = stage;
            this.createdAtMs = createdAtMs;
            this.attempt = attempt;
            this.initializationLogged = initializationLogged;
        }

        private BossStartupRepairState nextAttempt() {
            // Only the attempt count grows by one. The initial timestamp is kept.
            return new BossStartupRepairState(battleId, playerId, playerName, stage, createdAtMs, attempt + 1,
                    initializationLogged);
        }

        private BossStartupRepairState markInitializationLogged() {
            return new BossStartupRepairState(battleId, playerId, playerName, stage, createdAtMs, attempt, true);
        }
    }

    private static final class ForcedLevelSnapshot {
        /**
         * Player UUID to Pokemon UUID to the level recorded before forcing.
         */
        private final Map<UUID, Map<UUID, Integer>> originalLevelsByPlayer;

        private ForcedLevelSnapshot(Map<UUID, Map<UUID, Integer>> originalLevelsByPlayer) {
            this.originalLevelsByPlayer = originalLevelsByPlayer;
        }
    }

    private record TerminalOrigin(
        ResourceKey<Level> dimension,
        BlockPos terminalPos,
        Vec3 returnPos,
        float returnYaw,
        float returnPitch
    ) {}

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

    /**
     * Fields are final, but trackedPokemon is mutable and opponentTeam is kept as the array passed
     * in.
     */
    public static class BattleTowerSession {
        public final UUID battleId;
        public final UUID playerUUID;
        public final int floor;
        public final Pokemon[] opponentTeam;
        public final BattleTowerTrainerEntity trainerEntity;
        public final Zombie dummyEntity;
        public final String arenaId;
        public final ResourceKey<Level> returnDimension;
        public final Vec3 returnPos;
        public final float returnYaw;
        public final float returnPitch;
        public final boolean teleportedToArena;
        public final boolean bossEncounter;
        public final Set<UUID> trackedPokemon = new HashSet<>();

        public BattleTowerSession(UUID battleId, UUID playerUUID, int floor, Pokemon[] opponentTeam,
                                  BattleTowerTrainerEntity trainerEntity, Zombie dummyEntity,
                                  String arenaId, ResourceKey<Level> returnDimension, Vec3 returnPos,
                                  float returnYaw, float returnPitch, boolean teleportedToArena,
                                  boolean bossEncounter) {
            this.battleId = battleId;
            this.playerUUID = playerUUID;
            this.floor = floor;
            this.opponentTeam = opponentTeam;
            this.trainerEntity = trainerEntity;
            this.dummyEntity = dummyEntity;
            this.arenaId = arenaId;
            this.returnDimension = returnDimension;
            this.returnPos = returnPos;
            this.returnYaw = returnYaw;
            this.returnPitch = returnPitch;
            this.teleportedToArena = teleportedToArena;
            this.bossEncounter = bossEncounter;
        }
    }
}
