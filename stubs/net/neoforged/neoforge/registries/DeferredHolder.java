// Stand-in for NeoForge 21.1 (net.neoforged), written from this mod's calls: the loader's part played in-JVM, plain state.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry named before it exists; get() looks it up once RegisterEvent has added it. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;

    DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    /**
     * Searches the registries on every call; NeoForge's holder binds once and is also a registry
     * Holder.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R value = lookup();
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + id);
        }
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    private R lookup() {
        for (Registry<?> registry : BuiltInRegistries.registries()) {
            if (registry.key().equals(registryKey)) {
                return ((Registry<R>) registry).getOptional(id).orElse(null);
            }
        }
        return null;
    }
}
