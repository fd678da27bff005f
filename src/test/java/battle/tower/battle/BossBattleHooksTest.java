/*
 * Builds one BossInstance shared by two boss battles, one per player, each with its own clone of a
 * level-50 Snorlax. It then drives health reports through TestHost, a direct hook call and
 * BATTLE_FAINTED, and checks the pool after each step.
 */
package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import battle.tower.TestHost;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The boss's health reports (the Pokemon mixin's call and BATTLE_FAINTED) drain the shared pool.
 */
class BossBattleHooksTest {

    @TempDir
    Path serverDir;

    private static BattlePokemon active(BattleSide side) {
        // The first active battler on a side; in these singles battles it is the only one.
        return side.getActivePokemon().getFirst().getBattlePokemon();
    }

    @Test
    void bossHealthReportsFromEveryBattleComeOffOnePool() {
        MinecraftServer server = TestHost.startServer(serverDir);
        ServerPlayer alex = TestHost.join(server, "HookAl");
        ServerPlayer blake = TestHost.join(server, "HookBo");
        Pokemon boss = PokemonSpecies.INSTANCE.getByName("snorlax").create(50);
        float bossHp = boss.getMaxHealth();
        // The pool starts at three times one Snorlax's max health, and the assertions below count
        // down from that in units of bossHp.
        BossInstance instance = new BossInstance(1, "Snorlax", bossHp * 3, bossHp, List.of(alex, blake), null);
        // Each battle gets its own clone, so the two battles track the boss's health separately.
        PokemonBattle alexBattle = TestHost.bossBattle(alex, boss.clone(true, null));
        PokemonBattle blakeBattle = TestHost.bossBattle(blake, boss.clone(true, null));
        instance.addBattle(alexBattle.getBattleId(), alexBattle);
        instance.addBattle(blakeBattle.getBattleId(), blakeBattle);
        try {
            // Half the boss's health in Alex's battle; the player's own Pokémon does not count.
            TestHost.bossHealth(alexBattle, (int) (bossHp / 2));
            // The player's own Pokémon drops to 1 and the hook runs for it, yet the pool stays at
            // 3 − 0.5 = 2.5 boss healths.
            alexBattle.reportHealth("p1a", 1);
            BossBattleHooks.onHealthChanged(active(alexBattle.getSide1()).getEffectedPokemon());
            assertEquals(bossHp * 2.5f, instance.getCurrentHealth(), 0.01f);

            // Blake knocks the boss out: the drop to 0 counts once, the faint adds nothing.
            TestHost.bossHealth(blakeBattle, 0);
            // Blake's Snorlax fell from full health to 0, so 2.5 − 1 = 1.5 boss healths remain.
            assertEquals(bossHp * 1.5f, instance.getCurrentHealth(), 0.01f);

            // A faint with no drop to 0 reported takes what the boss had left in that battle.
            CobblemonEvents.BATTLE_FAINTED.emit(new BattleFaintedEvent(alexBattle, active(alexBattle.getSide2())));
            // Alex's Snorlax still had half its health, so 1.5 − 0.5 = 1 boss health remains.
            assertEquals(bossHp, instance.getCurrentHealth(), 0.01f);
        } finally {
            // Placed in finally, so the instance is torn down even when an assertion fails.
            instance.abortStartup();
        }
    }
}
