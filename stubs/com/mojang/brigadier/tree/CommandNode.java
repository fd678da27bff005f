// Stand-in for Brigadier (com.mojang.brigadier), written from this mod's calls: a small working command dispatcher.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A node of the command tree: its children by name, an optional command and who may use it. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /**
     * Reads this node's part of the input at the cursor. A literal answers false when the word is
     * another one; an argument throws when the text is not a valid value. Parsed values go to arguments.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Literal children first, then argument children, each in the order they were added. */
    public List<CommandNode<S>> getOrderedChildren() {
        List<CommandNode<S>> ordered = new ArrayList<>();
        children.values().stream().filter(c -> c instanceof LiteralCommandNode).forEach(ordered::add);
        children.values().stream().filter(c -> !(c instanceof LiteralCommandNode)).forEach(ordered::add);
        return ordered;
    }

    /** A child of the same name is replaced. */
    public void addChild(CommandNode<S> node) {
        // Brigadier instead merges a same-named node into the existing one, keeping its children
        // and adding the new node's children and command.
        children.put(node.getName(), node);
    }
}
