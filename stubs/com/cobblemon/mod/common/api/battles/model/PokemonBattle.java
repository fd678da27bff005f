// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A battle between two sides. Nothing is simulated: on start each actor's first Pokémon able to
 * fight fill its active slots and every actor gets a request; the host reports health changes and
 * the result (host side members below), and the battle fires Cobblemon's events for them.
 * Showdown ids: side 1's actors are p1, p3; side 2's are p2, p4; slots are lettered a, b.
 */
public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final BattleSide side1;
    private final BattleSide side2;
    private boolean started;
    private boolean ended;

    public PokemonBattle(BattleFormat format, BattleSide side1, BattleSide side2) {
        this.format = format;
        this.side1 = side1;
        this.side2 = side2;
        BattleActor[][] sides = {side1.getActors(), side2.getActors()};
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < sides[s].length; i++) {
                BattleActor actor = sides[s][i];
                actor.setShowdownId("p" + (2 * i + s + 1));
                actor.setBattle(this);
                if (format.getAdjustLevel() > 0) {
                    for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                        adjustLevel(battlePokemon.getEffectedPokemon(), format.getAdjustLevel());
                    }
                }
            }
        }
    }

    /** Sets the level and keeps the share of health left, e.g. half health stays half. */
    private static void adjustLevel(Pokemon pokemon, int level) {
        float share = (float) pokemon.getCurrentHealth() / pokemon.getMaxHealth();
        pokemon.setLevel(level);
        pokemon.setCurrentHealth(share > 0 ? Math.max(1, Math.round(share * pokemon.getMaxHealth())) : 0);
    }

    /**
     * Called by BattleRegistry.startBattle: fills the active slots (a side's slots are shared
     * between its actors) with each actor's first Pokémon able to fight, then asks every actor
     * for its choice.
     */
    public void start() {
        for (BattleSide side : List.of(side1, side2)) {
            BattleActor[] actors = side.getActors();
            int slotsPerActor = Math.max(1, format.getBattleType().getSlotsPerSide() / actors.length);
            for (BattleActor actor : actors) {
                List<BattlePokemon> able = actor.getPokemonList().stream()
                        .filter(pokemon -> !pokemon.getEffectedPokemon().isFainted())
                        .toList();
                for (int k = 0; k < slotsPerActor; k++) {
                    ActiveBattlePokemon slot = new ActiveBattlePokemon(actor.getShowdownId() + (char) ('a' + k));
                    slot.setBattlePokemon(k < able.size() ? able.get(k) : null);
                    actor.getActivePokemon().add(slot);
                }
            }
        }
        started = true;
        for (BattleActor actor : getActors()) {
            List<Boolean> noSwitch = Collections.nCopies(actor.getActivePokemon().size(), Boolean.FALSE);
            actor.setRequest(new ShowdownActionRequest(actor.getActivePokemon(), noSwitch, false));
            actor.turn();
        }
    }

    public UUID getBattleId() {
        return battleId;
    }

    public BattleSide getSide1() {
        return side1;
    }

    public BattleSide getSide2() {
        return side2;
    }

    /** Side 1's actors, then side 2's. */
    public Iterable<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(Arrays.asList(side1.getActors()));
        actors.addAll(Arrays.asList(side2.getActors()));
        return actors;
    }

    public boolean getStarted() {
        return started;
    }

    public boolean getEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    /** Queued battle messages still to be played out; the stand-in queues none. */
    public Collection<Runnable> getDispatches() {
        return List.of();
    }

    public Collection<Runnable> getAfterDispatches() {
        return List.of();
    }

    /** The actor holding the slot named by pnx (e.g. "p2a") and that slot. */
    public Pair<BattleActor, ActiveBattlePokemon> getActorAndActiveSlotFromPNX(String pnx) {
        for (BattleActor actor : getActors()) {
            for (ActiveBattlePokemon slot : actor.getActivePokemon()) {
                if (slot.getPNX().equals(pnx)) {
                    return new Pair<>(actor, slot);
                }
            }
        }
        throw new IllegalArgumentException("No active slot " + pnx + " in battle " + battleId);
    }

    /** Sends allyPacket to every actor on source's side and, unless allyOnly, opponentPacket to the other side. */
    public void sendSidedUpdate(BattleActor source, NetworkPacket allyPacket, NetworkPacket opponentPacket, boolean allyOnly) {
        boolean sourceOnSide1 = Arrays.asList(side1.getActors()).contains(source);
        BattleSide allies = sourceOnSide1 ? side1 : side2;
        BattleSide opponents = sourceOnSide1 ? side2 : side1;
        for (BattleActor actor : allies.getActors()) {
            actor.sendUpdate(allyPacket);
        }
        if (!allyOnly) {
            for (BattleActor actor : opponents.getActors()) {
                actor.sendUpdate(opponentPacket);
            }
        }
    }

    /** There is no Showdown instance behind the stand-in battle, so the lines go nowhere. */
    public void writeShowdownAction(String... messages) {
    }

    /**
     * Ends the battle once: requests are dropped, each battle Pokémon's post-battle operation runs
     * on its entity, and the battle leaves BattleRegistry.
     */
    public void end() {
        if (ended) {
            return;
        }
        ended = true;
        for (BattleActor actor : getActors()) {
            actor.setRequest(null);
            actor.setMustChoose(false);
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                PokemonEntity entity = battlePokemon.getEntity();
                if (entity != null) {
                    battlePokemon.getPostBattleEntityOperation().invoke(entity);
                }
            }
        }
        BattleRegistry.closeBattle(this);
    }

    /** Ends the battle without a result. */
    public void stop() {
        end();
    }

    // host side (stand-in only): the battle engine reports that this side won; fires
    // BATTLE_VICTORY with both sides' actors, then ends the battle
    public void declareWinner(BattleSide winners) {
        if (ended) {
            return;
        }
        BattleSide losers = winners == side1 ? side2 : side1;
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(this,
                Arrays.asList(winners.getActors()), Arrays.asList(losers.getActors())));
        end();
    }

    // host side (stand-in only): the player ran from the battle; fires BATTLE_FLED, then ends the battle
    public void flee(PlayerBattleActor player) {
        if (ended) {
            return;
        }
        CobblemonEvents.BATTLE_FLED.emit(new BattleFledEvent(this, player));
        end();
    }

    // host side (stand-in only): the battle engine reports the health of the Pokémon in slot pnx;
    // at 0 it has fainted and BATTLE_FAINTED fires
    public void reportHealth(String pnx, int health) {
        BattlePokemon battlePokemon = getActorAndActiveSlotFromPNX(pnx).getSecond().getBattlePokemon();
        if (battlePokemon == null) {
            throw new IllegalArgumentException("Slot " + pnx + " is empty");
        }
        boolean wasFainted = battlePokemon.getEffectedPokemon().isFainted();
        battlePokemon.getEffectedPokemon().setCurrentHealth(health);
        if (!wasFainted && battlePokemon.getEffectedPokemon().isFainted()) {
            CobblemonEvents.BATTLE_FAINTED.emit(new BattleFaintedEvent(this, battlePokemon));
        }
    }
}
