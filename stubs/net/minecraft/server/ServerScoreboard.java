// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.scores.PlayerTeam;

/** Teams by name; each member (a scoreboard name) is in at most one team. */
public class ServerScoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();

    public synchronized PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public synchronized PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team named '" + name + "' already exists");
        }
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** Moves the member into the team, out of any other. */
    public synchronized boolean addPlayerToTeam(String member, PlayerTeam team) {
        PlayerTeam current = getPlayersTeam(member);
        if (current == team) {
            return false;
        }
        if (current != null) {
            current.getPlayers().remove(member);
        }
        team.getPlayers().add(member);
        return true;
    }

    public synchronized PlayerTeam getPlayersTeam(String member) {
        for (PlayerTeam team : teams.values()) {
            if (team.getPlayers().contains(member)) {
                return team;
            }
        }
        return null;
    }
}
