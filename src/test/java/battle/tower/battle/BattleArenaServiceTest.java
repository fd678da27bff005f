/*
 * Checks arena selection from the server's arenas.json. When the file is missing, it is written
 * with an empty list and selection reports NO_ARENAS_CONFIGURED. When the file has arenas,
 * selection returns a listed arena that is neither occupied nor missing positions. The test also
 * checks that buildPositions turns an arena's JSON dimension, coordinates and yaws into a
 * dimension key, block positions and floats.
 */
package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.config.BattleTowerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BattleArenaServiceTest {
    /**
     * Three arenas in file order: north is complete and set in the End, broken has only an id and
     * dimension, and south is complete but gives no yaws.
     */
    private static final String ARENAS = """
            {"arenas": [
              {"id": "north", "dimension": "minecraft:the_end",
               "soloPlayerPos": {"x": 0, "y": 70, "z": 10}, "coopPlayerOnePos": {"x": -2, "y": 70, "z": 10},
               "coopPlayerTwoPos": {"x": 2, "y": 70, "z": 10}, "npcPos": {"x": 0, "y": 70, "z": -10},
               "playerYaw": 180, "npcYaw": 0},
              {"id": "broken", "dimension": "minecraft:overworld"},
              {"id": "south", "dimension": "minecraft:overworld",
               "soloPlayerPos": {"x": 0, "y": 64, "z": 0}, "coopPlayerOnePos": {"x": 1, "y": 64, "z": 0},
               "coopPlayerTwoPos": {"x": 2, "y": 64, "z": 0}, "npcPos": {"x": 0, "y": 64, "z": 8}}
            ]}
            """;

    @TempDir
    Path serverDir;

    @Test
    void noArenasConfiguredWritesAnEmptyListAndFallsBack() throws Exception {
        // Built directly, without TestHost, so no mod events are posted; only the server's config
        // folder is used.
        MinecraftServer server = new MinecraftServer(serverDir);
        BattleArenaService.SelectionOutcome outcome = BattleArenaService.selectArena(server, Set.of());
        assertFalse(outcome.hasArena());
        assertEquals(BattleArenaService.SelectionFailure.NO_ARENAS_CONFIGURED, outcome.failure());
        Path file = BattleTowerConfig.getConfigDir(server).resolve("arenas.json");
        // Whitespace is stripped, so the check holds whatever indentation the writer uses.
        assertEquals("{\"arenas\":[]}", Files.readString(file).replaceAll("\\s", ""));
    }

    @Test
    void selectionSkipsOccupiedAndIncompleteArenas() throws Exception {
        MinecraftServer server = new MinecraftServer(serverDir);
        Files.writeString(BattleTowerConfig.getConfigDir(server).resolve("arenas.json"), ARENAS);

        // With nothing occupied, north, the first listed arena, is picked.
        BattleArena north = BattleArenaService.selectArena(server, Set.of()).arena();
        assertEquals("north", north.id());
        BattleArenaService.ArenaPositions positions = BattleArenaService.buildPositions(north);
        assertEquals(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("minecraft:the_end")), positions.dimension());
        assertEquals(new BlockPos(0, 70, 10), positions.soloPlayerPos());
        assertEquals(new BlockPos(-2, 70, 10), positions.coopPlayerOnePos());
        assertEquals(new BlockPos(2, 70, 10), positions.coopPlayerTwoPos());
        assertEquals(new BlockPos(0, 70, -10), positions.npcPos());
        assertEquals(180f, positions.playerYaw());
        assertEquals(0f, positions.npcYaw());

        // With north occupied, broken is passed over because it lacks positions, and south is
        // picked.
        assertEquals("south", BattleArenaService.selectArena(server, Set.of("north")).arena().id());
        // Both complete arenas are taken and broken cannot stand in for them, so the failure is
        // NO_AVAILABLE_ARENAS rather than NO_ARENAS_CONFIGURED.
        BattleArenaService.SelectionOutcome full = BattleArenaService.selectArena(server, Set.of("north", "south"));
        assertFalse(full.hasArena());
        assertEquals(BattleArenaService.SelectionFailure.NO_AVAILABLE_ARENAS, full.failure());
        // Marking broken as occupied changes nothing, since south is still free.
        assertTrue(BattleArenaService.selectArena(server, Set.of("north", "broken")).hasArena());
    }
}
