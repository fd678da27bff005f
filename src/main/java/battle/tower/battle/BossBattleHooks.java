/*
 * Turns boss-battle events into calls on BossInstance. register subscribes the faint handler,
 * while onHealthChanged is called from outside on every health change. Both identify the boss by
 * looking on side 2 of the battle. They then pass the damage the instance computes to syncHealth,
 * together with the battle that reported it.
 */
package battle.tower.battle;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import kotlin.Unit;
import net.minecraft.server.level.ServerPlayer;

/**
 * Feeds a boss battle's reports on the boss Pokémon into its BossInstance: each change of its
 * health (through battle.tower.mixin.PokemonMixin) and its faint (Cobblemon's BATTLE_FAINTED).
 */
public final class BossBattleHooks {

    private BossBattleHooks() {
    }

    public static void register() {
        CobblemonEvents.BATTLE_FAINTED.subscribe(Priority.NORMAL, event -> {
            onBossFainted(event.getBattle(), event.getKilled());
            return Unit.INSTANCE;
        });
    }

    /**
     * A Pokémon's current health was set. When it is the boss of a running boss battle, the drop
     * since that battle's last report comes off the shared pool.
     */
    public static void onHealthChanged(Pokemon pokemon) {
        // Searches every instance's players for a battle that belongs to that instance and whose
        // side 2 holds this Pokémon. Null players, players in no battle or in another battle, and
        // other Pokémon are skipped. The first match handles the change and the method returns, so
        // one health change is counted once even when several players share the boss pool.
        for (BossInstance instance : BossInstance.getAll()) {
            for (ServerPlayer player : instance.getPlayers()) {
                PokemonBattle battle = player != null ? BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID()) : null;
                if (battle == null || BossInstance.getForBattle(battle.getBattleId()) != instance
                        || !isBossSidePokemon(battle, pokemon)) {
                    continue;
                }
                instance.syncHealth(battle, instance.computeAndTrackDamage(battle.getBattleId(),
                        pokemon.getCurrentHealth(), pokemon.getMaxHealth()));
                return;
            }
        }
    }

    /**
     * The boss of a boss battle fainted: whatever it had left comes off the shared pool.
     */
    public static void onBossFainted(PokemonBattle battle, BattlePokemon killed) {
        // Null inputs and battles without an instance are ignored, and the side check keeps a
        // player's own fainted Pokémon from touching the pool.
        if (battle == null || killed == null) return;
        BossInstance instance = BossInstance.getForBattle(battle.getBattleId());
        if (instance == null || !isBossSidePokemon(battle, killed.getEffectedPokemon())) return;
        instance.syncHealth(battle, instance.computeFaintedDamage(battle.getBattleId()));
    }

    /**
     * The boss fights on side 2 of every boss battle.
     */
    private static boolean isBossSidePokemon(PokemonBattle battle, Pokemon pokemon) {
        // Compares by UUID, so a different object that represents the same Pokémon still matches;
        // side-2 entries with no effected Pokémon are skipped.
        if (pokemon == null) return false;
        for (BattleActor actor : battle.getSide2().getActors()) {
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                if (battlePokemon.getEffectedPokemon() != null
                        && pokemon.getUuid().equals(battlePokemon.getEffectedPokemon().getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }
}
