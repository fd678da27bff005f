// Stand-in for Brigadier (com.mojang.brigadier), written from this mod's calls: a small working command dispatcher.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number no less than its minimum. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    /**
     * Only a minimum is kept; Brigadier also has integer(min, max) with a maximum check.
     */
    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        int value;
        try {
            value = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException(word.isEmpty() ? "Expected integer" : "Invalid integer '" + word + "'");
        }
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}
