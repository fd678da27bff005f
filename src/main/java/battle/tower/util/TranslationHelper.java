/*
 * Wraps Component.translatable so callers build translatable text from a key and format arguments;
 * the private constructor keeps the class from being instantiated.
 */
package battle.tower.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builds the mod's chat and screen text from the keys of its language file.
 */
public final class TranslationHelper {

    private TranslationHelper() {
    }

    public static MutableComponent translate(String key, Object... args) {
        return Component.translatable(key, args);
    }
}
