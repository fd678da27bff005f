// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMakeChoicePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One party in a battle: its Pokémon, its active slots, the request it must answer and its answers. */
public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;
    private final List<ActiveBattlePokemon> activePokemon = new ArrayList<>();
    private final List<String> responses = new ArrayList<>();
    private final List<String> expectingPassActions = new ArrayList<>();
    private final List<NetworkPacket> sentPackets = new ArrayList<>();
    private PokemonBattle battle;
    private String showdownId = "";
    private ShowdownActionRequest request;
    private boolean mustChoose;

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = new ArrayList<>(pokemonList);
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }

    public List<ActiveBattlePokemon> getActivePokemon() {
        return activePokemon;
    }

    /** The choices given for the current request, e.g. "move 1". */
    public List<String> getResponses() {
        return responses;
    }

    public List<String> getExpectingPassActions() {
        return expectingPassActions;
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    public void setBattle(PokemonBattle battle) {
        this.battle = battle;
    }

    /** "p1" to "p4", given by the battle. */
    public String getShowdownId() {
        return showdownId;
    }

    public void setShowdownId(String showdownId) {
        this.showdownId = showdownId;
    }

    public ShowdownActionRequest getRequest() {
        return request;
    }

    public void setRequest(ShowdownActionRequest request) {
        this.request = request;
    }

    public boolean getMustChoose() {
        return mustChoose;
    }

    public void setMustChoose(boolean mustChoose) {
        this.mustChoose = mustChoose;
    }

    public void sendUpdate(NetworkPacket packet) {
        sentPackets.add(packet);
    }

    // host side (stand-in only): the packets this actor's client was sent, oldest first (the host may clear them)
    public List<NetworkPacket> getSentPackets() {
        return sentPackets;
    }

    /** Asks for a choice on the current request: the actor must choose and its client is prompted. */
    public void turn() {
        mustChoose = true;
        sendUpdate(new BattleMakeChoicePacket());
    }
}
