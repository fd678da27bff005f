package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.util.TranslationHelper;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Manages active battles in the Battle Tower
 */
public class BattleTowerManager {
        /**
         * Returns -1 for a null list so it differs from a list with no living entries. Entries
         * that are not ActiveBattlePokemon, or that lack a battle or effected Pokemon, are
         * skipped.
         */
        private static int countLivingActivePokemon(Iterable<?> activePokemon) {
                if (activePokemon == null) {
                        return -1;
                }

                int counted = 0;
                for (Object entry : activePokemon) {
                        if (entry instanceof ActiveBattlePokemon activeBattlePokemon
                                        && activeBattlePokemon.getBattlePokemon() != null
                                        && activeBattlePokemon.getBattlePokemon().getEffectedPokemon() != null
                                        && !activeBattlePokemon.getBattlePokemon().getEffectedPokemon().isFainted()) {
                                counted++;
                        }
                }
                return counted;
        }

        /**
         * Does nothing unless Mega Showdown is loaded and the boss has the G-Max factor. If the
         * shared Pokemon already carries "is_max", the start callback is not fired a second time.
         * Instead the battle's packets are refreshed to match.
         */
        private static void syncBossStartupBossBattlePokemon(PokemonBattle battle, BattlePokemon bossBattlePokemon) {
                if (battle == null || bossBattlePokemon == null
                                || bossBattlePokemon.getEffectedPokemon() == null
                                || !BattleTower.isMegaShowdownAvailable()
                                || !bossBattlePokemon.getEffectedPokemon().getGmaxFactor()) {
                        return;
                }

                if (bossBattlePokemon.getEffectedPokemon().getPersistentData().getBoolean("is_max")) {
                        syncMegaShowdownBattlePokemon(bossBattlePokemon);
                        return;
                }

                invokeMegaShowdownDynamaxStart(battle, bossBattlePokemon);
        }

        /**
         * Counts only TRUE entries. Null entries, a null list or a null request all count as zero.
         */
        private static int countForcedSwitchSlots(ShowdownActionRequest request) {
                if (request == null || request.getForceSwitch() == null) {
                        return 0;
                }

                int forcedSwitchCount = 0;
                for (Boolean needsSwitch : request.getForceSwitch()) {
                        if (Boolean.TRUE.equals(needsSwitch)) {
                                forcedSwitchCount++;
                        }
                }
                return forcedSwitchCount;
        }

        /**
         * The 250 ms timer runs off the server thread. server.execute then moves the actual work
         * onto the server thread, so battle and entity state are only touched there.
         */
        private static void scheduleOpeningBossGigantamax(MinecraftServer server, Pokemon sharedBossPokemon,
                        PokemonEntity visualBossEntity, List<ServerPlayer> players, List<PokemonBattle> battles) {
                if (server == null || sharedBossPokemon == null || battles == null || battles.isEmpty()
                                || !BattleTower.isMegaShowdownAvailable() || !sharedBossPokemon.getGmaxFactor()) {
                        return;
                }

                CompletableFuture.delayedExecutor(250L, TimeUnit.MILLISECONDS)
                                .execute(() -> server.execute(() -> forceOpeningBossGigantamax(
                                                sharedBossPokemon,
                                                visualBossEntity,
                                                players,
                                                battles)));
        }

        /**
         * Runs after the delay, so the guard is checked again because the boss may have changed
         * meanwhile. The world entity is transformed before any battle. The start callback fires
         * only until one call succeeds. After that, sharedPokemonTransformed is true and the
         * remaining battles only resend packets. A failed call leaves it false, so the next battle
         * tries again.
         */
        private static void forceOpeningBossGigantamax(Pokemon sharedBossPokemon, PokemonEntity visualBossEntity,
                        List<ServerPlayer> players, List<PokemonBattle> battles) {
                if (sharedBossPokemon == null || battles == null || battles.isEmpty()
                                || !sharedBossPokemon.getGmaxFactor()) {
                        return;
                }

                ensureWorldBossGigantamaxVisualState(visualBossEntity);

                // This flag is read from the shared Pokemon. If an earlier step already set
                // "is_max", no battle here receives the start callback; each one is only synced.
                boolean sharedPokemonTransformed = sharedBossPokemon.getPersistentData().getBoolean("is_max");
                for (PokemonBattle battle : battles) {
                        if (battle == null) {
                                continue;
                        }

                        BattlePokemon bossBattlePokemon = getActiveBossBattlePokemon(battle);
                        if (bossBattlePokemon == null) {
                                continue;
                        }

                        if (!sharedPokemonTransformed) {
                                sharedPokemonTransformed = invokeMegaShowdownDynamaxStart(battle, bossBattlePokemon);
                        } else {
                                syncMegaShowdownBattlePokemon(bossBattlePokemon);
                        }
                }
        }

        /**
         * Returns true only when this call applied the effect. An already-maxed boss returns false
         * but still gets its aura loop ensured. "is_max" is written only after the effect
         * succeeds, so a failed attempt leaves the flag unset and a later call can retry. A
         * scaling failure does not undo the flag.
         */
        private static boolean ensureWorldBossGigantamaxVisualState(PokemonEntity visualBossEntity) {
                if (visualBossEntity == null || visualBossEntity.isRemoved() || visualBossEntity.getPokemon() == null
                                || !BattleTower.isMegaShowdownAvailable()) {
                        return false;
                }

                Pokemon visualBossPokemon = visualBossEntity.getPokemon();
                if (!visualBossPokemon.getGmaxFactor()) {
                        return false;
                }

                if (!visualBossPokemon.getPersistentData().getBoolean("is_max")) {
                        boolean applied = invokeMegaShowdownWorldEffect(
                                        visualBossEntity,
                                        "mega_showdown:dynamax",
                                        List.of("dynamax_form=gmax"));
                        if (!applied) {
                                return false;
                        }
                        visualBossPokemon.getPersistentData().putBoolean("is_max", true);
                        startMegaShowdownWorldDynamaxScaling(visualBossPokemon);
                        ensureBossWorldAuraLoop(visualBossEntity);
                        return true;
                }

                ensureBossWorldAuraLoop(visualBossEntity);
                return false;
        }

        /**
         * "battle_tower_world_aura_active" keeps a single loop per entity. A second call while the
         * flag is true returns without starting another chain. Every path that ends the loop
         * clears the flag, so a later call can start it again.
         */
        private static void ensureBossWorldAuraLoop(PokemonEntity visualBossEntity) {
                if (!shouldEmitBossWorldAura(visualBossEntity)) {
                        clearBossWorldAuraLoopFlag(visualBossEntity);
                        return;
                }

                Pokemon visualBossPokemon = visualBossEntity.getPokemon();
                if (visualBossPokemon == null) {
                        return;
                }

                if (visualBossPokemon.getPersistentData().getBoolean("battle_tower_world_aura_active")) {
                        return;
                }

                visualBossPokemon.getPersistentData().putBoolean("battle_tower_world_aura_active", true);
                emitBossWorldAuraParticles(visualBossEntity);
                scheduleBossWorldAuraLoop(visualBossEntity);
        }

        /**
         * Reschedules itself every 300 ms for as long as BossInstance still reports the entity as
         * an active boss. The check runs again on the server thread after the wait, because the
         * entity may have been removed in between.
         */
        private static void scheduleBossWorldAuraLoop(PokemonEntity visualBossEntity) {
                if (visualBossEntity == null || visualBossEntity.isRemoved()
                                || !(visualBossEntity.level() instanceof ServerLevel serverLevel)) {
                        clearBossWorldAuraLoopFlag(visualBossEntity);
                        return;
                }

                MinecraftServer server = serverLevel.getServer();
                if (server == null) {
                        clearBossWorldAuraLoopFlag(visualBossEntity);
                        return;
                }

                CompletableFuture.delayedExecutor(300L, TimeUnit.MILLISECONDS)
                                .execute(() -> server.execute(() -> {
                                        if (!shouldEmitBossWorldAura(visualBossEntity)) {
                                                clearBossWorldAuraLoopFlag(visualBossEntity);
                                                return;
                                        }

                                        emitBossWorldAuraParticles(visualBossEntity);
                                        scheduleBossWorldAuraLoop(visualBossEntity);
                                }));
        }

        private static boolean shouldEmitBossWorldAura(PokemonEntity visualBossEntity) {
                if (visualBossEntity == null || visualBossEntity.isRemoved() || visualBossEntity.getPokemon() == null) {
                        return false;
                }
                return BossInstance.isActiveBossEntity(visualBossEntity.getUUID());
        }

        private static void clearBossWorldAuraLoopFlag(PokemonEntity visualBossEntity) {
                if (visualBossEntity == null || visualBossEntity.getPokemon() == null) {
                        return;
                }
                visualBossEntity.getPokemon().getPersistentData().putBoolean("battle_tower_world_aura_active", false);
        }

        /**
         * Both ring sizes come from the hitbox, with floors of 1.8 width and 2.8 height. For a
         * small boss, 1.8 x 2.8 = 5.04 is raised to 8, giving round(9.6) = 10 primary and max(3,
         * min(8, 2)) = 3 secondary particles. For width 4 and height 6, the surface is 24, giving
         * 29 primary and 5 secondary. The primary count reaches its cap of 32 once the surface is
         * at least 26.25.
         */
        private static void emitBossWorldAuraParticles(PokemonEntity visualBossEntity) {
                if (visualBossEntity == null || visualBossEntity.isRemoved()
                                || !(visualBossEntity.level() instanceof ServerLevel serverLevel)) {
                        return;
                }

                Pokemon visualBossPokemon = visualBossEntity.getPokemon();
                if (visualBossPokemon == null) {
                        return;
                }

                DustParticleOptions primaryAura = getBossAuraParticleOptions(visualBossPokemon, false);
                DustParticleOptions secondaryAura = getBossAuraParticleOptions(visualBossPokemon, true);
                double width = Math.max(1.8, visualBossEntity.getBbWidth());
                double height = Math.max(2.8, visualBossEntity.getBbHeight());
                double auraSurface = Math.max(8.0, width * height);
                int primaryCount = Math.max(8, Math.min(32, (int) Math.round(auraSurface * 1.2)));
                int secondaryCount = secondaryAura == null ? 0 : Math.max(3, Math.min(8, primaryCount / 5));

                spawnBossAuraRing(serverLevel, visualBossEntity.position(), width, height, primaryAura, primaryCount);
                if (secondaryAura != null) {
                        // The secondary ring uses 88% of the width, so it sits just inside the
                        // primary ring.
                        spawnBossAuraRing(serverLevel, visualBossEntity.position(), width * 0.88, height, secondaryAura, secondaryCount);
                }
        }

        private static void spawnBossAuraRing(ServerLevel level, Vec3 origin, double width, double height,
                        DustParticleOptions particle, int count) {
                if (level == null || origin == null || particle == null || count <= 0) {
                        return;
                }

                // Example: width 1.8 gives base radius 1.008, and each particle lands between
                // 0.72x and 1.27x of that, about 0.73 to 1.28. Heights run from 0.25 above the
                // origin to at least 1.4 above it.
                double baseRadius = Math.max(1.0, width * 0.56);
                double minY = origin.y + 0.25;
                double maxY = origin.y + Math.max(1.4, height - 0.1);

                for (int i = 0; i < count; i++) {
                        double angle = Math.random() * Math.PI * 2.0;
                        double radius = baseRadius * (0.72 + Math.random() * 0.55);
                        double x = origin.x + Math.cos(angle) * radius;
                        double z = origin.z + Math.sin(angle) * radius;
                        double y = minY + (Math.random() * Math.max(0.2, maxY - minY));
                        level.sendParticles(particle, x, y, z, 1, 0.04, 0.08, 0.04, 0.0);
                }
        }

        /**
         * Null only when the Pokemon is null or, for the secondary ring, when no override or
         * secondary type gives a colour. The caller then skips that ring.
         */
        private static DustParticleOptions getBossAuraParticleOptions(Pokemon pokemon, boolean secondary) {
                Integer rgb = resolveBossAuraColorRgb(pokemon, secondary);
                if (rgb == null) {
                        return null;
                }
                float scale = computeBossAuraScale(pokemon, secondary);
                return new DustParticleOptions(Vec3.fromRGB24(rgb).toVector3f(), scale);
        }

        /**
         * Primary scale stays within 2.6 to 5.4 and secondary within 1.8 to 4.2. Width usually
         * decides, since height only wins when it exceeds 5.6 times the width. Width 3 gives 1.26,
         * so the base scale is used. Width 10 gives 4.2. Width 14 gives 5.88, which caps the
         * primary at 5.4.
         */
        private static float computeBossAuraScale(Pokemon pokemon, boolean secondary) {
                float baseScale = secondary ? 1.8F : 2.6F;
                if (pokemon == null || pokemon.getEntity() == null) {
                        return baseScale;
                }

                double width = Math.max(1.5, pokemon.getEntity().getBbWidth());
                double height = Math.max(2.5, pokemon.getEntity().getBbHeight());
                double scaleFromSize = Math.max(width * 0.42, height * 0.075);
                float computed = (float) Math.max(baseScale, scaleFromSize);
                float maxScale = secondary ? 4.2F : 5.4F;
                return Math.min(maxScale, computed);
        }

        /**
         * Species overrides are checked before the type hue. Two species fix both ring colours,
         * while the switch below only fixes the primary one. Names are lowercased with Locale.ROOT
         * so the match does not depend on the server locale. A missing secondary type returns
         * null, which means no secondary ring is drawn.
         */
        private static Integer resolveBossAuraColorRgb(Pokemon pokemon, boolean secondary) {
                if (pokemon == null) {
                        return null;
                }

                String speciesName = pokemon.getSpecies() == null ? null : pokemon.getSpecies().getName().toLowerCase(Locale.ROOT);
                if (speciesName != null) {
                        if ("orbeetle".equals(speciesName)) {
                                return secondary ? 0x1E40AF : 0xE53935;
                        }
                        if ("rayquaza".equals(speciesName) || "rayquaza_mega".equals(speciesName)) {
                                return secondary ? 0x000000 : 0x58E07B;
                        }
                        if (!secondary) {
                                switch (speciesName) {
                                        case "meowth":
                                                return 0xF6C344;
                                        case "groudon":
                                        case "groudon_primal":
                                                return 0xE65542;
                                        case "kyogre":
                                        case "kyogre_primal":
                                                return 0x4EA7FF;
                                        case "palkia":
                                        case "palkia_origin":
                                                return 0xF38CFF;
                                        case "dialga":
                                        case "dialga_origin":
                                                return 0x77E0FF;
                                        case "giratina":
                                        case "giratina_origin":
                                                return 0xD7B24D;
                                        case "necrozma":
                                        case "necrozma_ultra":
                                                return 0xFFF16F;
                                        case "eternatus":
                                        case "eternatus_eternamax":
                                                return 0xB35CFF;
                                        default:
                                                break;
                                }
                        }
                }

                ElementalType elementalType = secondary ? pokemon.getSecondaryType() : pokemon.getPrimaryType();
                if (elementalType == null) {
                        return secondary ? null : 0xF6C344;
                }

                return elementalType.getHue();
        }

        /**
         * Reads the configured scale factor and starts gradual scaling reflectively. If either
         * class or member is absent, a warning is logged and the Pokemon stays unscaled.
         */
        private static void startMegaShowdownWorldDynamaxScaling(Pokemon pokemon) {
                if (pokemon == null) {
                        return;
                }

                try {
                        Class<?> configClass = Class.forName("com.github.yajatkaul.mega_showdown.config.MegaShowdownConfig");
                        float scaleFactor = configClass.getField("dynamaxScaleFactor").getFloat(null);
                        Class<?> maxGimmickClass = Class.forName("com.github.yajatkaul.mega_showdown.gimmick.MaxGimmick");
                        maxGimmickClass.getMethod("startGradualScaling", Pokemon.class, float.class)
                                        .invoke(null, pokemon, scaleFactor);
                } catch (Exception e) {
                        BattleTower.LOGGER.warn("[BossBattle] Failed to trigger Mega Showdown world G-Max scaling for boss {}: {}",
                                        pokemon.getDisplayName(true).getString(), e.getMessage());
                }
        }

        /**
         * The boss is taken from the first active slot on side 2. An empty list or any exception
         * is treated as no boss.
         */
        private static BattlePokemon getActiveBossBattlePokemon(PokemonBattle battle) {
                if (battle == null || battle.getSide2() == null) {
                        return null;
                }

                try {
                        List<ActiveBattlePokemon> activePokemon = battle.getSide2().getActivePokemon();
                        if (activePokemon == null || activePokemon.isEmpty()) {
                                return null;
                        }

                        ActiveBattlePokemon activeBoss = activePokemon.getFirst();
                        return activeBoss == null ? null : activeBoss.getBattlePokemon();
                } catch (Exception e) {
                        BattleTower.LOGGER.warn("[BossBattle] Failed to resolve active boss battle pokemon for battle {}: {}",
                                        battle.getBattleId(), e.getMessage());
                        return null;
                }
        }

        /**
         * Fires the DynamaxStartCallback listeners through the event's invoker, which is reached
         * through a non-public method and needs setAccessible. The lookup uses getDeclaredMethod
         * on the event's runtime class, so only a method declared on that exact class is found.
         * Returns true only when the call completes. A lookup failure or a listener exception is
         * logged and yields false.
         */
        private static boolean invokeMegaShowdownDynamaxStart(PokemonBattle battle, BattlePokemon battlePokemon) {
                try {
                                Class<?> callbackClass = Class.forName("com.github.yajatkaul.mega_showdown.api.event.DynamaxStartCallback");
                                Object event = callbackClass.getField("EVENT").get(null);
                                Method invokerMethod = event.getClass().getDeclaredMethod("invoker");
                                invokerMethod.setAccessible(true);
                                Object invoker = invokerMethod.invoke(event);
                                callbackClass.getMethod("onDynamaxStart", PokemonBattle.class, BattlePokemon.class, Boolean.class)
                                                .invoke(invoker, battle, battlePokemon, Boolean.TRUE);
                                return true;
                } catch (Exception e) {
                        BattleTower.LOGGER.warn("[BossBattle] Failed to trigger Mega Showdown opening G-Max for battle {}: {}",
                                        battle != null ? battle.getBattleId() : null, e.getMessage());
                        return false;
                }
        }

        /**
         * Tries both known locations of the Effect class, then the four-argument applyEffects
         * overload before the three-argument one. Null is passed for the trailing entity argument
         * in both forms. Any other failure is logged with its stack trace and returns false.
         */
        private static boolean invokeMegaShowdownWorldEffect(PokemonEntity entity, String effectId, List<String> aspects) {
                if (entity == null || entity.isRemoved() || entity.getPokemon() == null) {
                        return false;
                }

                try {
                                // Effect class and applyEffects signature differ between Mega Showdown versions
                                Class<?> effectClass;
                                try {
                                                effectClass = Class.forName("com.github.yajatkaul.mega_showdown.api.codec.Effect");
                                } catch (ClassNotFoundException ignored) {
                                                effectClass = Class.forName("com.github.yajatkaul.mega_showdown.codec.Effect");
                                }
                                Object effect = effectClass.getMethod("getEffect", String.class).invoke(null, effectId);
                                try {
                                                effectClass.getMethod("applyEffects", Pokemon.class, List.class, Optional.class, PokemonEntity.class)
                                                                .invoke(effect, entity.getPokemon(), aspects, Optional.empty(), null);
                                } catch (NoSuchMethodException ignored) {
                                                effectClass.getMethod("applyEffects", Pokemon.class, List.class, PokemonEntity.class)
                                                                .invoke(effect, entity.getPokemon(), aspects, null);
                                }
                                return true;
                } catch (Exception e) {
                        BattleTower.LOGGER.warn("[BossBattle] Failed to trigger Mega Showdown world effect '{}'", effectId, e);
                        return false;
                }
        }

        /**
         * An id without a namespace is resolved under "cobblemon". Splitting with limit 2 keeps
         * any further colons in the path. An unknown item returns false and leaves the held item
         * untouched. If the boss already holds the same item, it returns true without swapping, so
         * repeated calls do not replace it.
         */
        private static boolean applyWorldBossTransitionHeldItem(PokemonEntity entity, String itemIdString) {
                if (entity == null || entity.isRemoved() || itemIdString == null || itemIdString.isBlank()) {
                        return false;
                }

                try {
                        String[] parts = itemIdString.split(":", 2);
                        ResourceLocation itemId = parts.length == 2
                                        ? ResourceLocation.fromNamespaceAndPath(parts[0], parts[1])
                                        : ResourceLocation.fromNamespaceAndPath("cobblemon", parts[0]);
                        if (!BuiltInRegistries.ITEM.containsKey(itemId)) {
                                BattleTower.LOGGER.warn("[BossBattle] Unknown transition held item '{}'", itemIdString);
                                return false;
                        }

                        Pokemon pokemon = entity.getPokemon();
                        if (pokemon == null) {
                                return false;
                        }

                        ItemStack existingItem = pokemon.heldItem();
                        if (!existingItem.isEmpty() && itemId.equals(BuiltInRegistries.ITEM.getKey(existingItem.getItem()))) {
                                return true;
                        }

                        pokemon.swapHeldItem(new ItemStack(BuiltInRegistries.ITEM.get(itemId)), false, false);
                        return true;
                } catch (Exception e) {
                        BattleTower.LOGGER.error("[BossBattle] Failed to apply transition held item '{}'", itemIdString, e);
                        return false;
                }
        }

        private static void syncMegaShowdownBattlePokemon(BattlePokemon battlePokemon) {
                try {
                                Class<?> aspectUtilsClass = Class.forName("com.github.yajatkaul.mega_showdown.utils.AspectUtils");
                                aspectUtilsClass.getMethod("updatePackets", BattlePokemon.class).invoke(null, battlePokemon);
                } catch (Exception e) {
                        BattleTower.LOGGER.warn("[BossBattle] Failed to sync Mega Showdown G-Max packets: {}", e.getMessage());
                }
        }

        private static int getBossPartyMinRequired(int requiredPlayers) {
                return getBossPartyCap(requiredPlayers);
        }

        /**
         * Passes only when the usable count equals the cap exactly, so both too few and too many
         * fail. The message key uses requiredPlayers clamped to 1..3, so 0 or less picks the
         * one-player text and anything above 3 picks the three-player text.
         */
        private static boolean validateBossPartySize(ServerPlayer player, int requiredPlayers, boolean sendMessage) {
                int usableCount = countUsablePartyPokemon(player);
                int exactRequired = getBossPartyCap(requiredPlayers);
                if (usableCount == exactRequired) {
                        return true;
                }

                if (sendMessage) {
                        String key;
                        switch (Math.max(1, Math.min(3, requiredPlayers))) {
                                case 1 -> key = "boss.requirements.one_player_exact";
                                case 2 -> key = "boss.requirements.two_player_exact";
                                default -> key = "boss.requirements.three_player_exact";
                        }
                        player.sendSystemMessage(TranslationHelper.translate(key).withStyle(ChatFormatting.YELLOW));
                }
                return false;
        }

        /**
         * Counts non-null, non-fainted party slots. If reading the party throws, the error is
         * logged and the count reached so far is returned, possibly 0.
         */
        private static int countUsablePartyPokemon(ServerPlayer player) {
                int count = 0;
                try {
                        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
                        for (int i = 0; i < party.size(); i++) {
                                Pokemon pokemon = party.get(i);
                                if (pokemon != null && !pokemon.isFainted()) {
                                        count++;
                                }
                        }
                } catch (Exception e) {
                        BattleTower.LOGGER.error("Failed to count usable Pokemon for {}: {}", player.getName().getString(), e.getMessage());
                }
                return count;
        }

        /**
         * Faces the boss toward the average position of the players still present. Null or removed
         * players are skipped, and nothing changes if none remain.
         */
        private static void orientBossTowardPlayers(PokemonEntity bossEntity, List<ServerPlayer> players) {
                if (bossEntity == null || players == null || players.isEmpty()) {
                        return;
                }

                Vec3 lookTarget = Vec3.ZERO;
                int count = 0;
                for (ServerPlayer player : players) {
                        if (player == null || player.isRemoved()) {
                                continue;
                        }
                        lookTarget = lookTarget.add(player.position());
                        count++;
                }

                if (count <= 0) {
                        return;
                }

                lookTarget = lookTarget.scale(1.0 / count);

                double dx = lookTarget.x - bossEntity.getX();
                double dz = lookTarget.z - bossEntity.getZ();
                // atan2 measures from +X, while yaw 0 faces +Z, hence the 90 degree offset.
                // Example: players straight along +Z give dx 0 and dz > 0, so atan2 is 90 degrees
                // and yaw becomes 0.
                float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;

                // Rotation, body and head are all set so they agree on the same tick.
                bossEntity.setYRot(yaw);
                bossEntity.setYBodyRot(yaw);
                bossEntity.setYHeadRot(yaw);
        }
}
