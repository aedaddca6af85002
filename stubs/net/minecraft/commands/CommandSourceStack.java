// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the server console with no player) and its permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.Out;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType("A player is required to run this command here");
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission) { this.server = server; this.player = player; this.permission = permission; }

    public boolean m_6761_(int level) { return permission >= level; }
    public MinecraftServer m_81377_() { return server; }
    public ServerPlayer m_81375_() throws CommandSyntaxException { if (player == null) throw NOT_PLAYER.create(); return player; }
    public void m_81352_(Component message) { tell(message.getString()); }

    /** The source sees the message; when broadcast, the other online ops and the server log see "[name: message]". */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        String text = message.get().getString();
        tell(text);
        if (!broadcastToAdmins) return;
        String admin = "[" + (player == null ? "Server" : player.m_6302_()) + ": " + text + "]";
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (p != player && server.m_6846_().isOp(p.m_20148_())) p.m_213846_(Component.m_237113_(admin));
        if (player != null) Out.println("[server] " + admin);
    }

    private void tell(String text) { if (player != null) player.m_213846_(Component.m_237113_(text)); else Out.println("[server] " + text); }
}
