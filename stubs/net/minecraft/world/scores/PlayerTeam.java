// Stand-in for Minecraft's PlayerTeam: a scoreboard team of player names, with a colour and a name prefix.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final String name;
    final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;
    private Component prefix = Component.m_237119_();

    public PlayerTeam(String name) { this.name = name; }
    public String m_5758_() { return name; }
    public void m_83351_(ChatFormatting c) { color = c; }
    public void m_83360_(Component p) { prefix = p; }
    public Set<String> getPlayers() { return players; }
    @Override public String toString() { return name + (prefix.getString().isEmpty() ? "" : " (prefix \"" + prefix.getString() + "\")"); }
}
