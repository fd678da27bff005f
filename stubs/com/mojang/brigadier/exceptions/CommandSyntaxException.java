// Stand-in for Brigadier (com.mojang.brigadier), written from this mod's calls: a small working command dispatcher.
package com.mojang.brigadier.exceptions;

/** Bad command input: unknown or incomplete command, a bad argument, or a failed lookup. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's constructor takes an exception type and a Message, not a string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
