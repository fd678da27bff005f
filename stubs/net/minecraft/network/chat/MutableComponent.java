// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** Literal text or a translation key with arguments. Styles are accepted and not kept. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        // The formats are ignored; Minecraft applies them to the component's style.
        return this;
    }

    @Override
    public String getString() {
        return literal != null ? literal : format(Language.getInstance().getOrDefault(key));
    }

    /** Fills each %s in a translated pattern with the next argument. */
    private String format(String pattern) {
        // Only a plain %s is filled here; Minecraft also handles indexed %1$s and a literal %%.
        StringBuilder out = new StringBuilder();
        int next = 0;
        int start = 0;
        for (int at = pattern.indexOf("%s"); at >= 0; at = pattern.indexOf("%s", start)) {
            out.append(pattern, start, at).append(arg(next++));
            start = at + 2;
        }
        return out.append(pattern.substring(start)).toString();
    }

    private String arg(int index) {
        if (index >= args.length) {
            return "";
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public String toString() {
        return getString();
    }
}
