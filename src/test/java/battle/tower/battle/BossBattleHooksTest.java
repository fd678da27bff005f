package battle.tower.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.ai.RandomBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The boss's health reports (the Pokemon mixin's call and BATTLE_FAINTED) drain the shared pool. */
class BossBattleHooksTest {

    @TempDir
    Path serverDir;

    private static BattlePokemon battlePokemon(Pokemon pokemon) {
        return new BattlePokemon(pokemon, pokemon, entity -> Unit.INSTANCE);
    }

    private static PokemonBattle battle(ServerPlayer player, BattlePokemon playerPokemon, BattlePokemon boss) {
        return ((SuccessfulBattleStart) BattleRegistry.startBattle(BattleFormat.Companion.getGEN_9_SINGLES(),
                new BattleSide(new PlayerBattleActor(player.getUUID(), List.of(playerPokemon))),
                new BattleSide(new PokemonBattleActor(UUID.randomUUID(), boss, 0f, new RandomBattleAI())),
                false)).getBattle();
    }

    @Test
    void bossHealthReportsFromEveryBattleComeOffOnePool() {
        BossBattleHooks.register();
        MinecraftServer server = new MinecraftServer(serverDir);
        ServerPlayer alex = server.addPlayer("Alex");
        ServerPlayer blake = server.addPlayer("Blake");
        Pokemon boss = PokemonSpecies.INSTANCE.getByName("snorlax").create(50);
        float bossHp = boss.getMaxHealth();
        BossInstance instance = new BossInstance(1, "Snorlax", bossHp * 3, bossHp, List.of(alex, blake), null);

        BattlePokemon alexPokemon = battlePokemon(PokemonSpecies.INSTANCE.getByName("pikachu").create(50));
        BattlePokemon bossInAlexBattle = battlePokemon(boss.clone(true, null));
        PokemonBattle alexBattle = battle(alex, alexPokemon, bossInAlexBattle);
        BattlePokemon bossInBlakeBattle = battlePokemon(boss.clone(true, null));
        PokemonBattle blakeBattle = battle(blake, battlePokemon(PokemonSpecies.INSTANCE.getByName("eevee").create(50)), bossInBlakeBattle);
        instance.addBattle(alexBattle.getBattleId(), alexBattle);
        instance.addBattle(blakeBattle.getBattleId(), blakeBattle);
        try {
            // Half the boss's health in Alex's battle; the player's own Pokémon does not count.
            alexBattle.reportHealth("p2a", (int) (bossHp / 2));
            BossBattleHooks.onHealthChanged(bossInAlexBattle.getEffectedPokemon());
            alexBattle.reportHealth("p1a", 1);
            BossBattleHooks.onHealthChanged(alexPokemon.getEffectedPokemon());
            assertEquals(bossHp * 2.5f, instance.getCurrentHealth(), 0.01f);

            // Blake knocks the boss out: the drop to 0 counts once, the faint adds nothing.
            blakeBattle.reportHealth("p2a", 0);
            BossBattleHooks.onHealthChanged(bossInBlakeBattle.getEffectedPokemon());
            assertEquals(bossHp * 1.5f, instance.getCurrentHealth(), 0.01f);

            // A faint with no health report takes what the boss had left in that battle.
            CobblemonEvents.BATTLE_FAINTED.emit(new BattleFaintedEvent(alexBattle, bossInAlexBattle));
            assertEquals(bossHp, instance.getCurrentHealth(), 0.01f);
        } finally {
            instance.abortStartup();
        }
    }
}
