/*
 * Maps each gimmick to the first floor where it may be used and checks a floor against it.
 */
package battle.tower.battle;

/**
 * Which battle gimmicks a floor allows: each opens from its own floor on, Z-moves first, then
 * Dynamax, then Terastallization, in step with the trainers' difficulty tiers.
 */
public final class GimmickRestrictions {

    public enum Gimmick {
        Z_MOVE(6),
        DYNAMAX(11),
        TERA(21);

        /**
         * Floors at or above this value allow the gimmick.
         */
        private final int firstFloor;

        Gimmick(int firstFloor) {
            this.firstFloor = firstFloor;
        }
    }

    private GimmickRestrictions() {
    }

    public static boolean isGimmickAllowed(int floor, Gimmick gimmick) {
        // For example, floor 5 rejects Z_MOVE and floor 6 allows it; a null gimmick is always
        // rejected.
        return gimmick != null && floor >= gimmick.firstFloor;
    }
}
