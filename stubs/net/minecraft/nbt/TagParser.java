// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

/** Reads the SNBT that CompoundTag.getAsString writes: compounds, ints, 1b/0b, quoted strings, [I;...] UUIDs. */
public class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /**
     * This parser reads only the exact text getAsString writes, with no whitespace, unquoted keys,
     * single quotes or other number types; Minecraft's TagParser accepts all of these.
     */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        if (parser.pos != text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        boolean first = true;
        while (peek() != '}') {
            if (!first) {
                expect(',');
            }
            first = false;
            String key = readString();
            expect(':');
            char c = peek();
            if (c == '{') {
                tag.put(key, readCompound());
            } else if (c == '"') {
                tag.putString(key, readString());
            } else if (c == '[') {
                tag.putUUID(key, readUuid());
            } else {
                int number = readInt();
                if (peek() == 'b') {
                    pos++;
                    // An int with a b suffix becomes a boolean, with any nonzero value counting as
                    // true; in Minecraft the b suffix gives a byte tag.
                    tag.putBoolean(key, number != 0);
                } else {
                    tag.putInt(key, number);
                }
            }
        }
        expect('}');
        return tag;
    }

    private UUID readUuid() throws CommandSyntaxException {
        expect('[');
        expect('I');
        expect(';');
        long[] parts = new long[4];
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                expect(',');
            }
            parts[i] = readInt() & 0xFFFFFFFFL;
        }
        expect(']');
        return new UUID(parts[0] << 32 | parts[1], parts[2] << 32 | parts[3]);
    }

    private int readInt() throws CommandSyntaxException {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '-')) {
            pos++;
        }
        try {
            return Integer.parseInt(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error("Bad number");
        }
    }

    private String readString() throws CommandSyntaxException {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != '"') {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) {
                c = text.charAt(pos++);
            }
            out.append(c);
        }
        expect('"');
        return out.toString();
    }

    private char peek() throws CommandSyntaxException {
        if (pos >= text.length()) {
            throw error("Unexpected end");
        }
        return text.charAt(pos);
    }

    private void expect(char c) throws CommandSyntaxException {
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos);
    }
}
