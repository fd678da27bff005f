// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Every player's party, by player UUID, made empty on first use. */
public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(ServerPlayer player) {
        players.put(player.getUUID(), player);
        return parties.computeIfAbsent(player.getUUID(), id -> new PlayerPartyStore());
    }

    /**
     * Here registryAccess is ignored and an unseen player's party starts empty, where Cobblemon
     * loads the saved party.
     */
    public PlayerPartyStore getParty(UUID playerId, RegistryAccess registryAccess) {
        return parties.computeIfAbsent(playerId, id -> new PlayerPartyStore());
    }

    /**
     * The player whose party was last asked for under that UUID, or null. Stand-in only: it is how
     * a battle actor finds its player here, where Cobblemon would ask the running server.
     */
    public ServerPlayer getKnownPlayer(UUID playerId) {
        return players.get(playerId);
    }
}
