package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.ItemUsageConfig;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.data.BattleSettings;
import battle.tower.data.BattleTowerTeams;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TowerDataManager;
import battle.tower.entity.BattleTowerTrainerEntity;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.util.TranslationHelper;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import com.gitlab.srcmc.rctapi.api.models.Gimmicks;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.util.Text;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Starts Battle Tower fights and keeps the static state shared by all running sessions. The
 * collections are plain HashMap/HashSet, so every caller must stay on one thread.
 */
public class BattleTowerManager {
    // Active battle sessions
    private static final Map<UUID, BattleTowerSession> activeSessions = new HashMap<>();
    /**
     * Ids of battles started here. An id is added only after the battle manager returns a non-null
     * id.
     */
    private static final Set<UUID> activeBattleIds = new HashSet<>();
    /**
     * Arena ids in use. Arena selection reads this set so that two battles are not placed in the
     * same arena.
     */
    private static final Set<String> occupiedArenaIds = new HashSet<>();

    /**
     * Where a player stood at the terminal, so a failed or finished battle can send them back
     * there with the same facing.
     */
    private record TerminalOrigin(
        ResourceKey<Level> dimension,
        BlockPos terminalPos,
        Vec3 returnPos,
        float returnYaw,
        float returnPitch
    ) {}

    /**
     * Holds what createTrainer built. The visual entity and the dummy are kept so the session can
     * refer to them later.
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

    /**
     * A null entity or one without a level is skipped. The glow effect uses Integer.MAX_VALUE
     * ticks, so it stays on for as long as the entity is alive.
     */
    private static void applyBossVisualGlow(PokemonEntity bossEntity) {
        if (bossEntity == null || bossEntity.level() == null) {
            return;
        }

        bossEntity.addEffect(new MobEffectInstance(MobEffects.GLOWING, Integer.MAX_VALUE, 0, false, false));

        // Only a server level has the scoreboard that sets the glow colour. On a client level the
        // entity still glows, but uncoloured.
        if (!(bossEntity.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ServerScoreboard scoreboard = serverLevel.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam("battle_tower_boss_glow");
        // The team is created on first use and reused after that. It keeps its red colour, and
        // each boss is added to it by scoreboard name.
        if (team == null) {
            team = scoreboard.addPlayerTeam("battle_tower_boss_glow");
            team.setColor(ChatFormatting.RED);
        }
        scoreboard.addPlayerToTeam(bossEntity.getScoreboardName(), team);
    }

    /**
     * Plays a blast at origin, then pushes away and screen-shakes each listed player within 8
     * blocks horizontally. A null argument skips everything, including the sound.
     */
    private static void applyBossSpawnShockwave(ServerLevel level, Vec3 origin, List<ServerPlayer> players) {
        if (level == null || origin == null || players == null) {
            return;
        }

        level.playSound(
            null,
            origin.x,
            origin.y,
            origin.z,
            SoundEvents.GENERIC_EXPLODE,
            SoundSource.HOSTILE,
            1.2f,
            0.85f
        );

        level.sendParticles(
            ParticleTypes.EXPLOSION,
            origin.x,
            origin.y + 0.7,
            origin.z,
            6,
            1.1,
            0.35,
            1.1,
            0.01
        );

        final double radius = 8.0;
        final double pushStrength = 1.35;
        final int shakeDurationTicks = 28;
        final float shakeYawDegrees = 2.8f;
        final float shakePitchDegrees = 1.6f;
        Set<UUID> processedPlayers = new HashSet<>();

        for (ServerPlayer player : players) {
            if (player == null || player.isRemoved()) continue;
            // A player listed twice is pushed and shaken only once.
            if (!processedPlayers.add(player.getUUID())) continue;

            Vec3 diff = player.position().subtract(origin);
            double horizontalSq = diff.x * diff.x + diff.z * diff.z;
            // Height is ignored and squared distances are compared. For example, dx=6 and dz=5
            // gives 61, which is within 64 (8²), so that player is hit.
            if (horizontalSq > radius * radius) {
                continue;
            }

            Vec3 horizontal = new Vec3(diff.x, 0.0, diff.z);
            // A player standing right on the origin has no direction to be pushed in. Normalizing
            // a zero vector would give NaN, so +x is used instead.
            if (horizontal.lengthSqr() < 1.0E-6) {
                horizontal = new Vec3(1.0, 0.0, 0.0);
            }
            Vec3 impulse = horizontal.normalize().scale(pushStrength);
            player.push(impulse.x, 0.30, impulse.z);
            // Marks the velocity as changed, so the push is sent to the client rather than only
            // set on the server.
            player.hurtMarked = true;

            BattleTowerNetwork.sendToPlayer(player, new BattleTowerNetwork.BossScreenShakePayload(
                shakeDurationTicks,
                shakeYawDegrees,
                shakePitchDegrees
            ));
        }
    }

    /**
     * Sends a screen shake to each distinct, non-removed player. A null list or a duration of zero
     * or less sends nothing.
     */
    private static void applyBossScreenShake(List<ServerPlayer> players, int durationTicks, float yawDegrees, float pitchDegrees) {
        if (players == null || durationTicks <= 0) {
            return;
        }

        Set<UUID> processedPlayers = new HashSet<>();
        for (ServerPlayer player : players) {
            if (player == null || player.isRemoved()) continue;
            if (!processedPlayers.add(player.getUUID())) continue;

            BattleTowerNetwork.sendToPlayer(player, new BattleTowerNetwork.BossScreenShakePayload(
                durationTicks,
                yawDegrees,
                pitchDegrees
            ));
        }
    }

    /**
     * Builds a two-versus-two multi battle. Both players come from player1's floor and settings,
     * and the opponent team is split three and three between two NPC trainers. Returns player1's
     * session, or null if any step fails.
     */
    private static BattleTowerSession startCoopBattle(
        ServerPlayer player1,
        ServerPlayer player2,
        TerminalOrigin playerOneOrigin,
        TerminalOrigin playerTwoOrigin
    ) {
        PlayerTowerData data1 = TowerDataManager.getPlayerData(player1.getUUID());
        TowerDataManager.getPlayerData(player2.getUUID());
        BattleSettings settings = data1.getBattleSettings();
        int currentFloor = data1.getCurrentFloor();
        BlockPos trainerSpawnPos = playerOneOrigin.terminalPos();
        // With no arena, the trainer spawns at player1's terminal and faces back toward player1.
        float trainerYaw = player1.getYRot() + 180.0f;

        String selectedArenaId = null;
        boolean teleportedToArena = false;

        BattleArenaService.SelectionOutcome arenaSelection = BattleArenaService.selectArena(player1.getServer(), occupiedArenaIds);
        if (arenaSelection.hasArena()) {
            BattleArena arena = arenaSelection.arena();
            BattleArenaService.ArenaPositions positions = BattleArenaService.buildPositions(arena);

            boolean playerOneTeleported = teleportPlayerToBattlePosition(player1, positions.dimension(), positions.coopPlayerOnePos(), positions.playerYaw());
            boolean playerTwoTeleported = teleportPlayerToBattlePosition(player2, positions.dimension(), positions.coopPlayerTwoPos(), positions.playerYaw());
            // The pair is moved only together. If one teleport fails, whoever did move is sent
            // back, so the two never end up split between arena and terminal.
            if (playerOneTeleported && playerTwoTeleported) {
                trainerSpawnPos = positions.npcPos();
                trainerYaw = positions.npcYaw();
                selectedArenaId = arena.id();
                teleportedToArena = true;
                player1.sendSystemMessage(TranslationHelper.translate("arena.teleport", selectedArenaId).withStyle(ChatFormatting.AQUA));
                player2.sendSystemMessage(TranslationHelper.translate("arena.teleport", selectedArenaId).withStyle(ChatFormatting.AQUA));
            } else {
                if (playerOneTeleported) {
                    teleportPlayerToTerminal(player1, playerOneOrigin);
                }
                if (playerTwoTeleported) {
                    teleportPlayerToTerminal(player2, playerTwoOrigin);
                }
                player1.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(ChatFormatting.YELLOW));
                player2.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(ChatFormatting.YELLOW));
            }
        } else if (arenaSelection.failure() == BattleArenaService.SelectionFailure.NO_AVAILABLE_ARENAS) {
            player1.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(ChatFormatting.YELLOW));
            player2.sendSystemMessage(TranslationHelper.translate("arena.fallback_terminal").withStyle(ChatFormatting.YELLOW));
        }

        RCTApi rctApi = BattleTower.getRCTApi();
        if (rctApi == null) {
            player1.sendSystemMessage(TranslationHelper.translate("error.rct_unavailable").withStyle(ChatFormatting.RED));
            player2.sendSystemMessage(TranslationHelper.translate("error.rct_unavailable").withStyle(ChatFormatting.RED));
            BattleTower.LOGGER.error("RCT API not initialized");
            return null;
        }

        BattleTowerTeams.TeamResult teamResult = settings.getTeamMode() == BattleSettings.TeamMode.RANDOM
            ? BattleTowerTeams.getRandomTeamForFloor(currentFloor, player1.getUUID(), settings.isAllowLegendaries())
            : BattleTowerTeams.getTeamForFloor(currentFloor, player1.getUUID());
        Pokemon[] opponentTeam = teamResult.team;
        String trainerName = teamResult.trainerName;
        if (opponentTeam == null || opponentTeam.length == 0) {
            player1.sendSystemMessage(TranslationHelper.translate("error.failed_team").withStyle(ChatFormatting.RED));
            player2.sendSystemMessage(TranslationHelper.translate("error.failed_team").withStyle(ChatFormatting.RED));
            return null;
        }

        int forcedLevel = settings.getLevelMode().isForced() ? settings.getLevelMode().getLevel() : 0;
        // Opponent levels are overwritten only for 1..100, and only when isAcademyPresent() is
        // true. heal() runs after the level change.
        if (forcedLevel > 0 && forcedLevel <= 100 && isAcademyPresent()) {
            for (Pokemon pokemon : opponentTeam) {
                if (pokemon != null) {
                    pokemon.setLevel(forcedLevel);
                    pokemon.heal();
                }
            }
        }

        // Mega stones must be removed before createTrainer receives the team.
        if (!BattleTowerConfig.get().allowNpcMega) {
            stripMegaStones(opponentTeam);
        }

        TrainerResult trainerResult = createTrainer(player1, trainerSpawnPos, trainerYaw, currentFloor, opponentTeam, settings, trainerName);
        if (trainerResult == null || trainerResult.trainer == null) {
            player1.sendSystemMessage(TranslationHelper.translate("error.failed_trainer").withStyle(ChatFormatting.RED));
            player2.sendSystemMessage(TranslationHelper.translate("error.failed_trainer").withStyle(ChatFormatting.RED));
            return null;
        }

        TrainerNPC trainer = trainerResult.trainer;
        BattleTowerTrainerEntity trainerEntity = trainerResult.visualEntity;
        Zombie dummyEntity = trainerResult.dummyEntity;

        BattleRules.Builder rulesBuilder = new BattleRules.Builder();
        int maxItemUses = ItemUsageConfig.get().getMaxItemUsesForFloor(currentFloor);
        rulesBuilder.withMaxItemUses(maxItemUses);
        if (settings.getLevelMode().isForced()) {
            rulesBuilder.withAdjustPlayerLevels(true);
            rulesBuilder.withAdjustNPCLevels(true);
        }

        BattleRules battleRules = rulesBuilder.build();
        BattleFormat rctFormat = BattleFormat.GEN_9_MULTI;
        com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat = rctFormat.getCobblemonBattleFormat();
        Map<UUID, Map<UUID, Integer>> forcedLevelSnapshot = new HashMap<>();
        // Player levels are changed directly only when isAcademyPresent() is true. The battle
        // format gets the forced level whenever it is in range.
        if (forcedLevel > 0 && forcedLevel <= 100) {
            if (isAcademyPresent()) {
                Map<UUID, Integer> originalLevels1 = applyForcedLevelFallback(player1, forcedLevel);
                // Only players whose levels were actually changed get a snapshot entry. This keeps
                // the later restore limited to what was altered.
                if (!originalLevels1.isEmpty()) forcedLevelSnapshot.put(player1.getUUID(), originalLevels1);
                Map<UUID, Integer> originalLevels2 = applyForcedLevelFallback(player2, forcedLevel);
                if (!originalLevels2.isEmpty()) forcedLevelSnapshot.put(player2.getUUID(), originalLevels2);
            }
            cobblemonFormat = copyBattleFormatWithLevel(cobblemonFormat, forcedLevel);
        }

        TrainerPlayer playerTrainer1 = new TrainerPlayer(player1);
        TrainerPlayer playerTrainer2 = new TrainerPlayer(player2);
        Pokemon[] team1 = new Pokemon[3];
        Pokemon[] team2 = new Pokemon[3];
        // The opponent team must hold at least six Pokémon, all non-null. The first three go to
        // the lead NPC and the next three to the partner, and any further entries are not used.
        // The length check above only rejects an empty team.
        System.arraycopy(opponentTeam, 0, team1, 0, 3);
        System.arraycopy(opponentTeam, 3, team2, 0, 3);

        // The partner NPC needs its own backing entity. This one is placed at the trainer spawn in
        // player1's level and made invisible, silent, invulnerable and AI-less.
        Zombie dummyEntity2 = new Zombie(EntityType.ZOMBIE, (ServerLevel) player1.level());
        dummyEntity2.setPos(trainerSpawnPos.getX() + 0.5, trainerSpawnPos.getY(), trainerSpawnPos.getZ() + 0.5);
        dummyEntity2.setInvulnerable(true);
        dummyEntity2.setNoAi(true);
        dummyEntity2.setSilent(true);
        dummyEntity2.setInvisible(true);
        dummyEntity2.setCustomName(Component.literal(trainerName + " (Partner)"));
        dummyEntity2.setCustomNameVisible(false);

        // Tera, Dynamax and Z-Move permissions depend only on the floor, so both NPCs get the same
        // rules.
        boolean teraAllowed = GimmickRestrictions.isGimmickAllowed(currentFloor, GimmickRestrictions.Gimmick.TERA);
        boolean dynamaxAllowed = GimmickRestrictions.isGimmickAllowed(currentFloor, GimmickRestrictions.Gimmick.DYNAMAX);

        TrainerNPC.GimmicksMap gimmicksMap1 = new TrainerNPC.GimmicksMap();
        for (Pokemon pokemon : team1) {
            String teraType = null;
            if (teraAllowed && pokemon.getTeraType() != null) {
                teraType = pokemon.getTeraType().getId().getPath();
            }
            Gimmicks gimmicks = new Gimmicks(
                teraType,
                dynamaxAllowed,
                GimmickRestrictions.isGimmickAllowed(currentFloor, GimmickRestrictions.Gimmick.Z_MOVE)
            );
            gimmicksMap1.to(pokemon, gimmicks);
        }

        TrainerNPC.GimmicksMap gimmicksMap2 = new TrainerNPC.GimmicksMap();
        for (Pokemon pokemon : team2) {
            String teraType = null;
            if (teraAllowed && pokemon.getTeraType() != null) {
                teraType = pokemon.getTeraType().getId().getPath();
            }
            Gimmicks gimmicks = new Gimmicks(
                teraType,
                dynamaxAllowed,
                GimmickRestrictions.isGimmickAllowed(currentFloor, GimmickRestrictions.Gimmick.Z_MOVE)
            );
            gimmicksMap2.to(pokemon, gimmicks);
        }

        TrainerNPC trainer2 = new TrainerNPC(
            Text.literal(trainerName + " (Partner)"),
            team2,
            gimmicksMap2,
            createTrainerBag(currentFloor),
            createAIForFloor(currentFloor),
            dummyEntity2
        );
        TrainerNPC trainer1 = new TrainerNPC(
            Text.literal(trainerName),
            team1,
            gimmicksMap1,
            createTrainerBag(currentFloor),
            createAIForFloor(currentFloor),
            dummyEntity
        );

        // Effectively final copy, so the lambda can capture the format, which was reassigned
        // above.
        com.cobblemon.mod.common.battles.BattleFormat finalFormat = cobblemonFormat;
        UUID battleId = rctApi.getBattleManager().startBattle(
            List.of(playerTrainer1, playerTrainer2),
            List.of(trainer1, trainer2),
            () -> finalFormat,
            battleRules
        );
        // If the battle did not start, altered player levels are restored right away. If it
        // started, the snapshot is stored under the battle id for later restore.
        if (battleId == null && !forcedLevelSnapshot.isEmpty()) {
            restoreForcedLevelsSnapshot(forcedLevelSnapshot, player1.getServer());
        }
        if (battleId != null) {
            if (!forcedLevelSnapshot.isEmpty()) recordForcedLevelSnapshot(battleId, forcedLevelSnapshot);
            BattleTower.trackBattle(battleId);
            BattleTower.registerBattleMode(battleId, settings.getBattleMode().name());
            BattleTower.registerBattleGimmicks(battleId, currentFloor);

            Set<UUID> trackedPokemon = new HashSet<>();
            // A failure while tracking Pokémon is only logged. The battle is already running and
            // continues.
            try {
                BattleState battleState = rctApi.getBattleManager().getState(battleId);
                if (battleState != null) {
                    PokemonBattle battle = battleState.getBattle();
                    for (BattleActor actor : battle.getActors()) {
                        for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                            Pokemon effectedPokemon = battlePokemon.getEffectedPokemon();
                            BattleTower.trackPokemon(effectedPokemon.getUuid());
                            trackedPokemon.add(effectedPokemon.getUuid());
                        }
                    }
                }
            } catch (Exception e) {
                BattleTower.LOGGER.error("Failed to track Pokemon UUIDs", e);
            }

            // Both sessions share the battle id, the opponent team and the trainer entities. They
            // differ only in the player and that player's return point.
            BattleTowerSession session1 = new BattleTowerSession(
                battleId,
                player1.getUUID(),
                currentFloor,
                opponentTeam,
                trainerEntity,
                dummyEntity,
                selectedArenaId,
                playerOneOrigin.dimension(),
                playerOneOrigin.returnPos(),
                playerOneOrigin.returnYaw(),
                playerOneOrigin.returnPitch(),
                teleportedToArena,
                false
            );
            BattleTowerSession session2 = new BattleTowerSession(
                battleId,
                player2.getUUID(),
                currentFloor,
                opponentTeam,
                trainerEntity,
                dummyEntity,
                selectedArenaId,
                playerTwoOrigin.dimension(),
                playerTwoOrigin.returnPos(),
                playerTwoOrigin.returnYaw(),
                playerTwoOrigin.returnPitch(),
                teleportedToArena,
                false
            );

            session1.trackedPokemon.addAll(trackedPokemon);
            session2.trackedPokemon.addAll(trackedPokemon);

            // Sessions are keyed by player, so both players map to the same battle.
            activeSessions.put(player1.getUUID(), session1);
            activeSessions.put(player2.getUUID(), session2);
            activeBattleIds.add(battleId);
            reserveArena(battleId, selectedArenaId);

            ActivePlayerTracker.updateSession(
                player1.getUUID(),
                player1.getName().getString(),
                currentFloor,
                settings.getBattleMode().name()
            );
            ActivePlayerTracker.updateSession(
                player2.getUUID(),
                player2.getName().getString(),
                currentFloor,
                settings.getBattleMode().name()
            );
            broadcastActivePlayersToAll(player1.getServer());

            player1.sendSystemMessage(TranslationHelper.translate("battle.coop_floor", currentFloor).withStyle(ChatFormatting.GOLD));
            player2.sendSystemMessage(TranslationHelper.translate("battle.coop_floor", currentFloor).withStyle(ChatFormatting.GOLD));
            player1.sendSystemMessage(TranslationHelper.translate("battle.partner", player2.getName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE));
            player2.sendSystemMessage(TranslationHelper.translate("battle.partner", player1.getName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE));
            return session1;
        }

        // A failed start sends each player back to their own terminal if the pair had been moved
        // to an arena.
        if (teleportedToArena) {
            teleportPlayerToTerminal(player1, playerOneOrigin);
            teleportPlayerToTerminal(player2, playerTwoOrigin);
        }
        player1.sendSystemMessage(TranslationHelper.translate("error.failed_coop").withStyle(ChatFormatting.RED));
        player2.sendSystemMessage(TranslationHelper.translate("error.failed_coop").withStyle(ChatFormatting.RED));
        return null;
    }
}
