/*
 * Registers the operator commands for the capture feature: /jail free releases a jailed player,
 * /capturebase adds, removes and lists capture bases, and /capture set changes settings. Every
 * root requires permission level 2. The base and settings handlers take the executing player,
 * fetch CaptureBaseData from that player's level, call one mutator or query on it, then report
 * back through the source. jailFree instead works on server-wide CaptureJailData and consults
 * CaptureEscortManager first, so an escorted player is not released unless force is true.
 */
package com.brarilin.dorlero.capture;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CaptureCommands {
    private CaptureCommands() {}

    /**
     * Brigadier runs the executes of the deepest node matched, so each optional /jail free
     * argument closes a shorter form that fills the rest with defaults: endGhost true, notify
     * true, force false. Arguments can only be given in order, so "/jail free <player> false"
     * changes only endGhost, while setting force means typing endGhost and notify as well.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /jail free <player> [endGhost=true] [notify=true] [force=false]
        dispatcher.register(
                Commands.m_82127_("jail")
                        .requires(src -> src.m_6761_(2)) // op level 2+
                        .then(Commands.m_82127_("free")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> jailFree(ctx, true, true, false)) // defaults
                                        // optional overrides:
                                        .then(Commands.m_82129_("endGhost", BoolArgumentType.bool())
                                                .executes(ctx -> jailFree(ctx, BoolArgumentType.getBool(ctx, "endGhost"), true, false))
                                                .then(Commands.m_82129_("notify", BoolArgumentType.bool())
                                                        .executes(ctx -> jailFree(
                                                                ctx,
                                                                BoolArgumentType.getBool(ctx, "endGhost"),
                                                                BoolArgumentType.getBool(ctx, "notify"),
                                                                false))
                                                        .then(Commands.m_82129_("force", BoolArgumentType.bool())
                                                                .executes(ctx -> jailFree(
                                                                        ctx,
                                                                        BoolArgumentType.getBool(ctx, "endGhost"),
                                                                        BoolArgumentType.getBool(ctx, "notify"),
                                                                        BoolArgumentType.getBool(ctx, "force"))))))))
        );

        // /capturebase add takes a one-word faction and a radius from 1 to 256; the name is an
        // optional trailing argument nested under radius, so both executes build the base the same
        // way and differ only in where the name comes from.
        dispatcher.register(
                Commands.m_82127_("capturebase")
                        .requires(src -> src.m_6761_(2))

                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("faction", StringArgumentType.word())
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 256))
                                                // Add at current position, auto-name: "<faction>_base"
                                                .executes(ctx -> {
                                                    CommandSourceStack src = ctx.getSource();
                                                    // The dimension and centre of the new base both come
                                                    // from the player taken from the source, read at the
                                                    // moment the command runs.
                                                    ServerPlayer p = src.m_81375_();

                                                    String faction = StringArgumentType.getString(ctx, "faction");
                                                    int radius = IntegerArgumentType.getInteger(ctx, "radius");

                                                    ServerLevel lvl = p.m_284548_();
                                                    CaptureBaseData data = CaptureBaseData.get(lvl);
                                                    // Without a name the base is called faction +
                                                    // "_base": faction red gives red_base. The id
                                                    // reported back comes from the returned base,
                                                    // assigned by CaptureBaseData rather than by this
                                                    // command.
                                                    var base = data.addBase(
                                                            faction,
                                                            lvl.m_46472_(),
                                                            p.m_20183_(),
                                                            radius,
                                                            faction + "_base"
                                                    );

                                                    // Reads id and center from the returned base rather
                                                    // than from the inputs, so the reply shows what was
                                                    // stored.
                                                    src.m_288197_(() -> Component.m_237113_(
                                                            "Added base #" + base.id + " for " + faction + " @ "
                                                                    + lvl.m_46472_().m_135782_() + " " + base.center + " r=" + radius
                                                    ), true);
                                                    // Returning 1 reports one success to Brigadier; only
                                                    // remove returns 0, when nothing matched.
                                                    return 1;
                                                })
                                                // Optional explicit name
                                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            CommandSourceStack src = ctx.getSource();
                                                            ServerPlayer p = src.m_81375_();

                                                            String faction = StringArgumentType.getString(ctx, "faction");
                                                            int radius = IntegerArgumentType.getInteger(ctx, "radius");
                                                            // greedyString takes the whole rest of the input, so
                                                            // the name may contain spaces ("/capturebase add red
                                                            // 16 North Gate" gives North Gate) and no argument
                                                            // can follow it.
                                                            String name = StringArgumentType.getString(ctx, "name");

                                                            ServerLevel lvl = p.m_284548_();
                                                            CaptureBaseData data = CaptureBaseData.get(lvl);
                                                            var base = data.addBase(
                                                                    faction,
                                                                    lvl.m_46472_(),
                                                                    p.m_20183_(),
                                                                    radius,
                                                                    name
                                                            );

                                                            src.m_288197_(() -> Component.m_237113_(
                                                                    "Added base #" + base.id + " for " + faction + " @ "
                                                                            + lvl.m_46472_().m_135782_() + " " + base.center + " r=" + radius
                                                                            + " name=\"" + name + "\""
                                                            ), true);
                                                            return 1;
                                                        })))))

                        // /capturebase remove <id>
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            CommandSourceStack src = ctx.getSource();
                                            ServerPlayer p = src.m_81375_();
                                            CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                            int id = IntegerArgumentType.getInteger(ctx, "id");
                                            // removeBase reports whether a base with that id
                                            // existed; the result picks the message and becomes
                                            // the command result, 1 or 0.
                                            boolean ok = data.removeBase(id);
                                            src.m_288197_(() -> Component.m_237113_(ok ? "Removed base #" + id : "No base #" + id), true);
                                            return ok ? 1 : 0;
                                        })))

                        // /capturebase list
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    ServerPlayer p = src.m_81375_();
                                    CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                    // An empty collection gets one notice instead of no output at
                                    // all.
                                    if (data.all().isEmpty()) {
                                        src.m_288197_(() -> Component.m_237113_("No capture bases set."), false);
                                    } else {
                                        // Sends one line per base in the form "#id [faction] name
                                        // @ dimension centre r=radius", with false as the second
                                        // argument where add and remove pass true.
                                        data.all().forEach(b ->
                                                src.m_288197_(() -> Component.m_237113_(
                                                        "#" + b.id + " [" + b.factionKey + "] " + b.name +
                                                                " @ " + b.dim.m_135782_() + " " + b.center + " r=" + b.radius
                                                ), false)
                                        );
                                    }
                                    return 1;
                                }))
        );
        // /capture set groups six settings; each handler reads at most one bounded argument,
        // writes it to the CaptureBaseData of the executing player's level and echoes the new
        // value. Out-of-range input is rejected by the argument type before any handler runs.
        dispatcher.register(
                Commands.m_82127_("capture")
                        .requires(src -> src.m_6761_(2))

                        // /capture set leash <1..64>
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82127_("leash")
                                        .then(Commands.m_82129_("range", DoubleArgumentType.doubleArg(1.0, 64.0))
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    // The parser limits the range to 1.0 through 64.0
                                                    // blocks, so setLeashRange never receives anything
                                                    // outside that from this command.
                                                    double r = DoubleArgumentType.getDouble(ctx, "range");
                                                    CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                                    data.setLeashRange(r);
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set leash range to " + r + " blocks."), true);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("timeout")
                                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 3600))
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    // Accepts 0 to 3600 seconds; the reply treats 0 as
                                                    // turning the escort timeout off and any other value
                                                    // as a limit in seconds.
                                                    int s = IntegerArgumentType.getInteger(ctx, "seconds");
                                                    CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                                    data.setMaxEscortSeconds(s);
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_(s == 0 ? "Escort timeout disabled." : "Set escort timeout to " + s + "s."), true);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("announce")
                                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    boolean on = BoolArgumentType.getBool(ctx, "enabled");
                                                    CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                                    data.setAnnounceEnabled(on);
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Announcements " + (on ? "enabled" : "disabled") + "."), true);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("audience")
                                        .then(Commands.m_82127_("all").executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                            // The audience subcommands take no argument; the
                                            // literal typed, all or rival, alone picks ALL or
                                            // RIVAL_ONLY.
                                            data.setAnnounceAudience(CaptureBaseData.Audience.ALL);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Audience set: ALL players."), true);
                                            return 1;
                                        }))
                                        .then(Commands.m_82127_("rival").executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                            data.setAnnounceAudience(CaptureBaseData.Audience.RIVAL_ONLY);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Audience set: only opposing factions."), true);
                                            return 1;
                                        })))
                                .then(Commands.m_82127_("consume")
                                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    boolean on = BoolArgumentType.getBool(ctx, "on");
                                                    CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                                    // The flag is stored as given and echoed back as
                                                    // true or false.
                                                    data.setConsumeItemOnSuccess(on);
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Consume capture item on success: " + on), true);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("jail")
                                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 86400))
                                                .executes(ctx -> {
                                                    ServerPlayer p = ctx.getSource().m_81375_();
                                                    // Accepts 0 to 86400 seconds, at most one day.
                                                    int s = IntegerArgumentType.getInteger(ctx, "seconds");
                                                    CaptureBaseData data = CaptureBaseData.get(p.m_284548_());
                                                    data.setJailSeconds(s);

                                                    String msg;
                                                    // Only 0 can reach this branch, since the parser
                                                    // rejects negatives; the reply calls it jail
                                                    // disabled.
                                                    if (s <= 0) {
                                                        msg = "Jail disabled (no forced captivity).";
                                                    } else if (s % 60 == 0) {
                                                        int mins = s / 60;
                                                        msg = "Set jail time to " + mins + " minute" + (mins == 1 ? "" : "s") + ".";
                                                    } else {
                                                        msg = "Set jail time to " + s + " seconds.";
                                                    }

                                                    // msg is assigned exactly once on each branch, which
                                                    // keeps it effectively final so the lambda can
                                                    // capture it.
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_(msg), true);
                                                    return 1;
                                                }))))
        );
    }

    /**
     * Checks run in a fixed order: escort status (skipped when force is true), then jail status,
     * then the release itself; each failure sends an error and returns 0, and only a completed
     * release returns 1.
     */
    private static int jailFree(CommandContext<CommandSourceStack> ctx,
                                boolean endGhost,
                                boolean notify,
                                boolean force) throws CommandSyntaxException {

        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        // Resolving the player argument can throw CommandSyntaxException, which passes up to
        // Brigadier instead of being handled here.
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        // force bypasses only this escort check; a player who is not jailed is still refused
        // below.
        if (!force && CaptureEscortManager.isCaptured(target)) {
            src.m_81352_(Component.m_237113_("That player is currently being escorted. Use force=true only if you really mean it."));
            return 0;
        }

        // Jail state is fetched from the server rather than from a level, unlike the base data the
        // other commands use.
        CaptureJailData jail = CaptureJailData.get(server);
        if (!jail.isJailed(target)) {
            src.m_81352_(Component.m_237113_("That player is not jailed."));
            return 0;
        }

        // Release is keyed by the player's UUID and forwards endGhost and notify unchanged; the
        // false branch covers a release that fails even though isJailed just returned true.
        boolean ok = jail.releaseAndSendHome(server, target.m_20148_(), endGhost, notify);
        if (!ok) {
            src.m_81352_(Component.m_237113_("Failed to release player (no jail entry found)."));
            return 0;
        }

        // The success reply names the released target and is sent with true as its second
        // argument, like the other commands that change state.
        src.m_288197_(() -> Component.m_237113_("Released " + target.m_36316_().getName() + " from jail."), true);
        return 1;
    }

}
