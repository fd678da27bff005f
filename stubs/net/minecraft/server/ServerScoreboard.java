// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.scores.PlayerTeam;

/** Teams by name. Membership only tints names on clients, so it is not kept. */
public class ServerScoreboard {
    private final Map<String, PlayerTeam> teams = new ConcurrentHashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam team = new PlayerTeam();
        // A duplicate name replaces the old team here; Minecraft throws IllegalArgumentException.
        teams.put(name, team);
        return team;
    }

    public void addPlayerToTeam(String member, PlayerTeam team) {
    }
}
