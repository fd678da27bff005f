/*
 * Checks how BattleSettings parses the client's strings and how it derives the boss group size and
 * each player's party cap from the requested count.
 */
package battle.tower.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BattleSettingsTest {
    @Test
    void theClientsStringsAreReadIgnoringCase() {
        // Surrounding spaces and any letter case are accepted for each enum name.
        BattleSettings settings = BattleSettings.fromStrings(" level_100 ", true, "Coop_Doubles", "random", 3);
        assertEquals(BattleSettings.LevelMode.LEVEL_100, settings.getLevelMode());
        assertEquals(BattleSettings.BattleMode.COOP_DOUBLES, settings.getBattleMode());
        assertEquals(BattleSettings.TeamMode.RANDOM, settings.getTeamMode());
        assertTrue(settings.isAllowLegendaries());
    }

    @Test
    void theBossGroupSharesSixPartySlotsAndHasOneToThreePlayers() {
        int[] expectedCaps = {6, 6, 3, 2, 2};
        int[] expectedPlayers = {1, 1, 2, 3, 3};
        // Counts below 1 become 1 and counts above 3 become 3. The six party slots are then split
        // evenly: 6 for one player, 3 for two and 2 for three.
        for (int count = 0; count <= 4; count++) {
            BattleSettings settings = BattleSettings.fromStrings("OPEN", false, "BOSS", "NORMAL", count);
            assertEquals(expectedPlayers[count], settings.getBossPlayerCount());
            assertEquals(expectedCaps[count], settings.getBossPartyPokemonCap());
        }
    }
}
