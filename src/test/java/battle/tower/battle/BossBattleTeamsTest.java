/*
 * Checks the boss table: which species each floor gets and how the table repeats, which floors
 * have a second phase, and how a boss Pokémon is built. It also checks that validate rejects floor
 * gaps and overlaps, and how phase-two bosses are created and recognised.
 */
package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;

import org.junit.jupiter.api.Test;

class BossBattleTeamsTest {

    @Test
    void everyFloorHasABossAndTheTableRepeats() {
        assertEquals("snorlax", BossBattleTeams.getBossSpeciesForFloor(1));
        assertEquals("giratina", BossBattleTeams.getBossSpeciesForFloor(10));
        // Floor 11 gives Snorlax again, the same as floor 1, so the table wraps after floor 10.
        assertEquals("snorlax", BossBattleTeams.getBossSpeciesForFloor(11));
        // Floor 20 is two-phase and floor 19 is not; a floor with no second phase returns null for
        // its phase-two species.
        assertTrue(BossBattleTeams.isTwoPhaseBossFloor(20));
        assertFalse(BossBattleTeams.isTwoPhaseBossFloor(19));
        assertNull(BossBattleTeams.getPhase2SpeciesForFloor(19));

        Pokemon snorlax = BossBattleTeams.getBossForSpecies("snorlax", 1);
        assertEquals("Snorlax", snorlax.getSpecies().getName());
        assertEquals(50, snorlax.getLevel());
        // The built boss has level 50 and the Gigantamax factor.
        assertTrue(snorlax.getGmaxFactor());
        // An unknown species throws IllegalStateException rather than returning null.
        assertThrows(IllegalStateException.class, () -> BossBattleTeams.getBossForSpecies("missingno", 1));
    }

    @Test
    void tableWithAGapOrOverlapIsRefused() {
        // Floors 1–2 and then 4–5 leave floor 3 uncovered.
        BossBattleTeams.Table gap = table(boss(1, 2), boss(4, 5));
        assertThrows(IllegalStateException.class, () -> BossBattleTeams.validate(gap));
        // Both bosses claim floor 3.
        BossBattleTeams.Table overlap = table(boss(1, 3), boss(3, 5));
        assertThrows(IllegalStateException.class, () -> BossBattleTeams.validate(overlap));
        // The ranges 1–3 and 4–5 meet with no gap or overlap, so validate returns without
        // throwing.
        BossBattleTeams.validate(table(boss(1, 3), boss(4, 5)));
    }

    @Test
    void onlyThePhaseOneBossMovesOnToPhaseTwo() {
        // With a null current boss, phase two never starts.
        assertFalse(BossBattleTeams.shouldTransitionToPhase2(10, null));

        // Only the floor's own species changes form in place.
        assertFalse(BossBattleTeams.applyPhase2BossConfigToExistingPokemon(10, BossBattleTeams.getBossForSpecies("snorlax", 1)));

        // Regirock's phase 2 is a new Regigigas.
        Pokemon regigigas = BossBattleTeams.createPhase2BossForFloor(5);
        assertEquals("Regigigas", regigigas.getSpecies().getName());
        // The phase-two boss is level 60, above the level 50 of the phase-one boss.
        assertEquals(60, regigigas.getLevel());
        // Regigigas is itself the phase-two boss, so beating it does not start another phase.
        assertFalse(BossBattleTeams.shouldTransitionToPhase2(5, regigigas));
        assertTrue(BossBattleTeams.usesPhaseMusic(5));
        assertEquals("Regigigas has awoken! Defeat it together!", BossBattleTeams.getPhase2Announcement(5, "Regigigas"));
        // Floor 1 has no second phase, so asking for one throws.
        assertThrows(IllegalStateException.class, () -> BossBattleTeams.createPhase2BossForFloor(1));
    }

    /**
     * Builds a table entry through its public fields; every entry gets the same species, so the
     * tests vary only the floor ranges.
     */
    private static BossBattleTeams.Boss boss(int minFloor, int maxFloor) {
        BossBattleTeams.Boss boss = new BossBattleTeams.Boss();
        boss.minFloor = minFloor;
        boss.maxFloor = maxFloor;
        boss.species = "snorlax";
        return boss;
    }

    private static BossBattleTeams.Table table(BossBattleTeams.Boss... bosses) {
        BossBattleTeams.Table table = new BossBattleTeams.Table();
        table.bosses = List.of(bosses);
        return table;
    }
}
