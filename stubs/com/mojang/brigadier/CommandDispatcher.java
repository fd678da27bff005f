// Stand-in for Brigadier (com.mojang.brigadier), written from this mod's calls: a small working command dispatcher.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree and runs whole input lines. Words are separated by single spaces; nodes
 * whose requirement fails for the source are invisible; a matching literal wins over arguments.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /**
     * This returns nothing, where Brigadier's register returns the built literal node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    /** Parses the input against the tree and runs the command it ends on. */
    public void execute(String input, S source) throws CommandSyntaxException {
        // This returns nothing, where Brigadier's execute returns the command's int result; that
        // result is dropped here.
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = parse(root, reader, source, arguments);
        node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + reader.getString());
            }
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor() + ": " + reader.getString());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getOrderedChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument at position " + reader.getCursor() + ": " + reader.getString());
                }
                CommandNode<S> end = parse(child, reader, source, childArguments);
                arguments.putAll(childArguments);
                return end;
            } catch (CommandSyntaxException e) {
                if (child instanceof LiteralCommandNode) {
                    throw e;
                }
                if (firstError == null) {
                    firstError = e;
                }
                reader.setCursor(start);
            }
        }
        if (firstError != null) {
            throw firstError;
        }
        throw new CommandSyntaxException((node == root ? "Unknown or incomplete command: " : "Incorrect argument for command: ")
                + reader.getString());
    }
}
