// Stand-in for Brigadier (com.mojang.brigadier), written from this mod's calls: a small working command dispatcher.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number within [minimum, maximum]. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min, Integer.MAX_VALUE);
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
        if (value > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
