package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;

import org.junit.jupiter.api.Test;

class BattleRulesTest {

    private static Pokemon pokemon(String species) {
        return PokemonSpecies.INSTANCE.getByName(species).create(50);
    }

    @Test
    void restrictionReasonComesFromTheSpeciesLabels() {
        assertEquals("Restricted Legendary", LegendaryChecker.getRestrictionReason(pokemon("mewtwo")));
        assertEquals("Legendary", LegendaryChecker.getRestrictionReason(pokemon("articuno")));
        assertEquals("Mythical", LegendaryChecker.getRestrictionReason(pokemon("mew")));
        assertEquals("Ultra Beast", LegendaryChecker.getRestrictionReason(pokemon("nihilego")));
        assertEquals("Paradox", LegendaryChecker.getRestrictionReason(pokemon("greattusk")));
        assertTrue(LegendaryChecker.isRestricted(pokemon("articuno")));

        assertFalse(LegendaryChecker.isRestricted(pokemon("snorlax")));
        assertNull(LegendaryChecker.getRestrictionReason(pokemon("snorlax")));
    }

    @Test
    void gimmicksOpenFloorByFloor() {
        assertFalse(GimmickRestrictions.isGimmickAllowed(5, GimmickRestrictions.Gimmick.Z_MOVE));
        assertTrue(GimmickRestrictions.isGimmickAllowed(6, GimmickRestrictions.Gimmick.Z_MOVE));
        assertFalse(GimmickRestrictions.isGimmickAllowed(10, GimmickRestrictions.Gimmick.DYNAMAX));
        assertTrue(GimmickRestrictions.isGimmickAllowed(11, GimmickRestrictions.Gimmick.DYNAMAX));
        assertFalse(GimmickRestrictions.isGimmickAllowed(20, GimmickRestrictions.Gimmick.TERA));
        assertTrue(GimmickRestrictions.isGimmickAllowed(21, GimmickRestrictions.Gimmick.TERA));
        assertFalse(GimmickRestrictions.isGimmickAllowed(50, null));
    }
}
