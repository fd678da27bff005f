// Stand-in for Brigadier (com.mojang.brigadier), written from this mod's calls: a small working command dispatcher.
package com.mojang.brigadier;

/** A cursor over the command text. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** The text up to the next space (or the end). */
    public String readUnquotedString() {
        // This reads up to the next space, where Brigadier stops at any character outside digits,
        // letters, _, -, . and +.
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }
}
