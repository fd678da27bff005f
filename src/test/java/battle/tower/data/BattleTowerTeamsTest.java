/*
 * Checks the trainer tables that BattleTowerTeams.load fills once for the whole class. Every floor
 * from 1 to 120 must give a named trainer with six Pokemon of distinct species, and floor 0 must
 * give an empty team. Trainer choice is tracked per player, so one run meets each trainer of a
 * floor range once before any repeats, and TeamTracker.clearUsedTeams starts that tracking over.
 * Random teams at floor 15 are checked for their level and legendary labels, and lookups by
 * trainer name ignore case.
 */
package battle.tower.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BattleTowerTeamsTest {
    @BeforeAll
    static void load() {
        BattleTowerTeams.load();
    }

    /**
     * Counts species by name, so a six-member team counts as six only when no species appears
     * twice.
     */
    private static long distinctSpecies(Pokemon[] team) {
        return Arrays.stream(team).map(p -> p.getSpecies().getName()).distinct().count();
    }

    @Test
    void everyFloorHasANamedTrainerWithSixDifferentPokemon() {
        UUID playerId = UUID.randomUUID();
        for (int floor = 1; floor <= 120; floor++) {
            BattleTowerTeams.TeamResult result = BattleTowerTeams.getTeamForFloor(floor, playerId);
            assertNotNull(result.trainerName, "floor " + floor);
            assertEquals(6, result.team.length, "floor " + floor);
            assertEquals(6, distinctSpecies(result.team), "floor " + floor);
        }
        // Floor 0 is below the first floor; the result and its team are still non-null, and the
        // team has length zero.
        assertEquals(0, BattleTowerTeams.getTeamForFloor(0, playerId).team.length);
    }

    @Test
    void aRunMeetsEachTrainerOfARangeOnceBeforeAnyRepeats() {
        UUID playerId = UUID.randomUUID();
        Set<String> met = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(met.add(BattleTowerTeams.getTeamForFloor(1 + i, playerId).trainerName));
        }
        // All three trainers of floors 1-10 have been met, so any may come again.
        assertTrue(met.contains(BattleTowerTeams.getTeamForFloor(4, playerId).trainerName));

        // Clearing this player's used teams gives the next floors an unused pool again, so floors
        // 1 and 2 must now give different trainers.
        TeamTracker.clearUsedTeams(playerId);
        String first = BattleTowerTeams.getTeamForFloor(1, playerId).trainerName;
        assertNotEquals(first, BattleTowerTeams.getTeamForFloor(2, playerId).trainerName);
    }

    @Test
    void randomTeamsHoldLegendariesOnlyWhenAllowed() {
        boolean sawLegendary = false;
        for (int i = 0; i < 40; i++) {
            BattleTowerTeams.TeamResult normal = BattleTowerTeams.getRandomTeamForFloor(15, UUID.randomUUID(), false);
            assertEquals(6, distinctSpecies(normal.team));
            // With legendaries off, every species carries no labels at all, and the first member
            // sits at level 50 on floor 15.
            assertTrue(Arrays.stream(normal.team).allMatch(p -> p.getSpecies().getLabels().isEmpty()));
            assertEquals(50, normal.team[0].getLevel());

            BattleTowerTeams.TeamResult open = BattleTowerTeams.getRandomTeamForFloor(15, UUID.randomUUID(), true);
            // Only the forty draws together must include a legendary label, because a single draw
            // with legendaries allowed may hold none.
            sawLegendary |= Arrays.stream(open.team).anyMatch(p -> p.getSpecies().getLabels().contains("legendary"));
        }
        assertTrue(sawLegendary);
    }

    @Test
    void aTrainerIsFoundByNameIgnoringCase() {
        BattleTowerTeams.TeamResult result = BattleTowerTeams.getTeamByName(1, "hiker tomas");
        assertEquals("Hiker Tomas", result.trainerName);
        assertEquals("Steelix", result.team[0].getSpecies().getName());
        assertNull(BattleTowerTeams.getTeamByName(1, "Nobody"));
    }
}
