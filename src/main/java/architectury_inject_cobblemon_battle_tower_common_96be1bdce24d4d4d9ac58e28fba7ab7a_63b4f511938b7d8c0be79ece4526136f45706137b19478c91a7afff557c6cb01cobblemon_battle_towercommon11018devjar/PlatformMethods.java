package architectury_inject_cobblemon_battle_tower_common_96be1bdce24d4d4d9ac58e28fba7ab7a_63b4f511938b7d8c0be79ece4526136f45706137b19478c91a7afff557c6cb01cobblemon_battle_towercommon11018devjar;

/**
 * Allows finding the currently used modding platform at runtime.
 */
public final class PlatformMethods {
    /**
     * Returns the fixed string "neoforge" wherever it runs.
     */
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
