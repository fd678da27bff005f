/*
 * Checks the floors on which battle gimmicks become allowed, testing each gimmick on both sides of
 * its threshold: Z-moves from floor 6, Dynamax from 11 and Tera from 21.
 */
package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BattleRulesTest {

    @Test
    void gimmicksOpenFloorByFloor() {
        assertFalse(GimmickRestrictions.isGimmickAllowed(5, GimmickRestrictions.Gimmick.Z_MOVE));
        assertTrue(GimmickRestrictions.isGimmickAllowed(6, GimmickRestrictions.Gimmick.Z_MOVE));
        assertFalse(GimmickRestrictions.isGimmickAllowed(10, GimmickRestrictions.Gimmick.DYNAMAX));
        assertTrue(GimmickRestrictions.isGimmickAllowed(11, GimmickRestrictions.Gimmick.DYNAMAX));
        assertFalse(GimmickRestrictions.isGimmickAllowed(20, GimmickRestrictions.Gimmick.TERA));
        assertTrue(GimmickRestrictions.isGimmickAllowed(21, GimmickRestrictions.Gimmick.TERA));
        // A null gimmick is refused even on a high floor.
        assertFalse(GimmickRestrictions.isGimmickAllowed(50, null));
    }
}
