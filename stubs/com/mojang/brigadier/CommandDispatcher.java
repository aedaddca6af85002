// Stand-in for Mojang's Brigadier CommandDispatcher: the command tree, its parser and execution.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    private record Parse<S>(int cursor, int depth, Map<String, Object> args, Command<S> command, CommandSyntaxException error) {
        int rank(int length) { return (cursor == length ? 2 : 0) + (error == null ? 1 : 0); }
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) { return root.addChild(command.build()); }

    /**
     * Unlike Brigadier, this never follows a node's redirect or fork.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = parse(root, new StringReader(input), source, 0, new LinkedHashMap<>(), null);
        if (p.cursor < input.length()) {
            // Throws the first candidate's error even when several failed; Brigadier throws one
            // only if exactly one failed, else an unknown command or argument error.
            if (p.error != null) throw p.error;
            throw new CommandSyntaxException(p.depth == 0 ? UNKNOWN : "Incorrect argument for command").at(input, p.cursor);
        }
        if (p.command == null) throw new CommandSyntaxException(UNKNOWN).at(input, p.cursor);
        return p.command.run(new CommandContext<>(source, p.args));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader r, S source, int depth, Map<String, Object> args, Command<S> command) {
        int start = r.getCursor();
        int end = r.getString().indexOf(' ', start);
        String word = r.getString().substring(start, end < 0 ? r.getString().length() : end);
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c.getType() == null && c.getName().equals(word) && c.canUse(source)) candidates.add(c);
        if (candidates.isEmpty()) for (CommandNode<S> c : node.getChildren()) if (c.getType() != null && c.canUse(source)) candidates.add(c);
        Parse<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> c : candidates) {
            r.setCursor(start);
            Map<String, Object> a = new LinkedHashMap<>(args);
            try {
                if (c.getType() == null) r.setCursor(start + word.length());
                else a.put(c.getName(), c.getType().parse(r));
                if (r.canRead() && r.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data").at(r.getString(), r.getCursor());
            } catch (CommandSyntaxException e) {
                if (error == null) error = e.at(r.getString(), start);
                continue;
            }
            Parse<S> p;
            if (r.canRead(2)) {
                r.skip();
                p = parse(c, r, source, depth + 1, a, c.getCommand());
            } else p = new Parse<>(r.getCursor(), depth + 1, a, c.getCommand(), null);
            if (best == null || p.rank(r.getString().length()) > best.rank(r.getString().length())) best = p;
        }
        return best != null ? best : new Parse<>(start, depth, args, command, error);
    }
}
