// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Named values; a missing number reads as 0, boolean as false, string as "" and compound as empty. */
public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) {
        tags.put(key, value);
    }

    public boolean getBoolean(String key) {
        return tags.get(key) instanceof Boolean b && b;
    }

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    /**
     * A boolean stored under the key reads as 0 here; Minecraft's getInt reads any numeric tag, so
     * a stored true gives 1.
     */
    public int getInt(String key) {
        return tags.get(key) instanceof Integer i ? i : 0;
    }

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public String getString(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }

    public void putUUID(String key, UUID value) {
        tags.put(key, value);
    }

    /** Throws when there is no UUID under the key. */
    public UUID getUUID(String key) {
        if (tags.get(key) instanceof UUID uuid) {
            return uuid;
        }
        throw new IllegalArgumentException("No UUID under '" + key + "'");
    }

    public void put(String key, CompoundTag value) {
        tags.put(key, value);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** A deep copy: nested compounds are copied too. */
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value instanceof CompoundTag nested ? nested.copy() : value));
        return copy;
    }

    /** SNBT text, read back by TagParser.parseTag: booleans as 1b/0b, UUIDs as [I;a,b,c,d]. */
    public String getAsString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((key, value) -> {
            if (out.length() > 1) {
                out.append(',');
            }
            // Keys are always double-quoted here; Minecraft writes simple keys bare.
            out.append(TagParser.quote(key)).append(':');
            if (value instanceof Boolean b) {
                out.append(b ? "1b" : "0b");
            } else if (value instanceof String s) {
                out.append(TagParser.quote(s));
            } else if (value instanceof UUID u) {
                long most = u.getMostSignificantBits();
                long least = u.getLeastSignificantBits();
                out.append("[I;").append((int) (most >> 32)).append(',').append((int) most).append(',')
                        .append((int) (least >> 32)).append(',').append((int) least).append(']');
            } else if (value instanceof CompoundTag c) {
                out.append(c.getAsString());
            } else {
                out.append(value);
            }
        });
        return out.append('}').toString();
    }
}
