/*
 * Picks an arena for a new battle. selectArena loads the file through loadArenas, which drops
 * unusable entries, then takes the first arena whose id the caller has not marked occupied; when
 * none fits, it reports which failure occurred. buildPositions turns a chosen arena into a
 * dimension key and block positions for placing the players and the NPC.
 */
package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.JsonConfigFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Battle arenas from arenas.json in the mod's config folder, read on every selection so edits
 * apply to the next battle. A missing file is written with an empty list: without arenas, battles
 * are fought at the terminal.
 */
public final class BattleArenaService {
    static final String FILE_NAME = "arenas.json";

    private BattleArenaService() {
    }

    public enum SelectionFailure {
        /**
         * The file lists no usable arena, or cannot be read.
         */
        NO_ARENAS_CONFIGURED,
        /**
         * Every configured arena is in use.
         */
        NO_AVAILABLE_ARENAS
    }

    /**
     * selectArena always sets exactly one of the two fields: either an arena or a failure.
     */
    public record SelectionOutcome(BattleArena arena, SelectionFailure failure) {
        public boolean hasArena() {
            return arena != null;
        }
    }

    public record ArenaPositions(ResourceKey<Level> dimension, BlockPos soloPlayerPos, BlockPos coopPlayerOnePos,
                                 BlockPos coopPlayerTwoPos, BlockPos npcPos, float playerYaw, float npcYaw) {
    }

    /**
     * The shape the JSON is read into; a fresh instance, holding an empty list, is what gets
     * written when the file is missing.
     */
    static final class ArenaFile {
        List<BattleArena> arenas = new ArrayList<>();
    }

    /**
     * The first configured arena whose id is not occupied, in file order.
     */
    public static SelectionOutcome selectArena(MinecraftServer server, Set<String> occupiedIds) {
        // An unreadable file and a file without any usable arena both give NO_ARENAS_CONFIGURED.
        List<BattleArena> arenas = loadArenas(server);
        if (arenas.isEmpty()) {
            return new SelectionOutcome(null, SelectionFailure.NO_ARENAS_CONFIGURED);
        }
        // File order decides the pick: with arenas a, b and c and only a occupied, b is chosen.
        for (BattleArena arena : arenas) {
            if (!occupiedIds.contains(arena.id())) {
                return new SelectionOutcome(arena, null);
            }
        }
        return new SelectionOutcome(null, SelectionFailure.NO_AVAILABLE_ARENAS);
    }

    /**
     * Expects an arena that passed loadArenas: ResourceLocation.parse throws on a malformed
     * dimension, which loadArenas has already filtered out with tryParse.
     */
    public static ArenaPositions buildPositions(BattleArena arena) {
        return new ArenaPositions(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(arena.dimension())),
                toBlockPos(arena.soloPlayerPos()),
                toBlockPos(arena.coopPlayerOnePos()),
                toBlockPos(arena.coopPlayerTwoPos()),
                toBlockPos(arena.npcPos()),
                arena.playerYaw(),
                arena.npcYaw());
    }

    private static BlockPos toBlockPos(BattleArena.Pos pos) {
        return new BlockPos(pos.x(), pos.y(), pos.z());
    }

    /**
     * The usable arenas: entries without an id, a valid dimension or any position, and repeated
     * ids, are skipped with a warning.
     */
    static List<BattleArena> loadArenas(MinecraftServer server) {
        Path file = BattleTowerConfig.getConfigDir(server).resolve(FILE_NAME);
        ArenaFile arenaFile;
        try {
            // A missing file is written with defaults and read back; any IOException is logged and
            // turned into an empty list instead of being thrown.
            arenaFile = JsonConfigFiles.readOrWriteDefaults(file, ArenaFile.class, ArenaFile::new);
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to read {}: {}", FILE_NAME, e.getMessage());
            return List.of();
        }
        List<BattleArena> usable = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // A file whose arenas key is null is treated the same as an empty list.
        if (arenaFile.arenas == null) return usable;
        for (BattleArena arena : arenaFile.arenas) {
            if (arena == null || arena.id() == null || arena.id().isBlank() || arena.dimension() == null
                    || ResourceLocation.tryParse(arena.dimension()) == null
                    || arena.soloPlayerPos() == null || arena.coopPlayerOnePos() == null
                    || arena.coopPlayerTwoPos() == null || arena.npcPos() == null) {
                BattleTower.LOGGER.warn("Skipping incomplete arena in {}: {}", FILE_NAME, arena);
                continue;
            }
            // The first entry with a given id wins: with two "main" entries, only the earlier one
            // is kept.
            if (!ids.add(arena.id())) {
                BattleTower.LOGGER.warn("Skipping repeated arena id '{}' in {}", arena.id(), FILE_NAME);
                continue;
            }
            usable.add(arena);
        }
        return usable;
    }
}
