// Stand-in for Minecraft's Scoreboard: teams by name, and each player's team (a player is in at most one).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    public PlayerTeam m_83489_(String name) { return teams.get(name); }
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(name);
        teams.put(name, t);
        return t;
    }
    public PlayerTeam m_83500_(String player) { return teamOf.get(player); }
    public boolean m_6546_(String player, PlayerTeam team) {
        m_83495_(player);
        teamOf.put(player, team);
        return team.players.add(player);
    }
    public boolean m_83495_(String player) {
        PlayerTeam t = teamOf.remove(player);
        return t != null && t.players.remove(player);
    }
}
