/*
 * One arena as read from JSON, with positions held as plain integer triples that
 * BattleArenaService turns into BlockPos values.
 */
package battle.tower.battle;

/**
 * One arena of arenas.json: its dimension id, block positions for a solo player, two co-op players
 * and the NPC (or boss), and the yaws players and NPC face.
 */
public record BattleArena(String id, String dimension, Pos soloPlayerPos, Pos coopPlayerOnePos,
                          Pos coopPlayerTwoPos, Pos npcPos, float playerYaw, float npcYaw) {

    public record Pos(int x, int y, int z) {
    }
}
