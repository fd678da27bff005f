// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.resources.ResourceLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The species known to the stand-in, read from species.tsv beside this class (name, types,
 * ability, labels). Species ids are "cobblemon:" and the name in lower case without spaces or
 * punctuation, e.g. "Great Tusk" is cobblemon:greattusk.
 */
public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();

    private final Map<String, Species> byId = new LinkedHashMap<>();

    private PokemonSpecies() {
        try (InputStream in = PokemonSpecies.class.getResourceAsStream("species.tsv")) {
            if (in == null) {
                throw new IllegalStateException("species.tsv missing beside PokemonSpecies");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] cols = line.split("\t");
                String[] types = cols[1].split("/");
                Set<String> labels = cols.length > 3
                        ? Arrays.stream(cols[3].split(",")).map(String::trim).collect(Collectors.toSet())
                        : Set.of();
                String id = normalize(cols[0]);
                byId.put(id, new Species(cols[0], ResourceLocation.fromNamespaceAndPath("cobblemon", id),
                        ElementalTypes.INSTANCE.get(types[0]),
                        types.length > 1 ? ElementalTypes.INSTANCE.get(types[1]) : null,
                        cols[2], labels));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** The species named e.g. "Giratina", "giratina" or "cobblemon:giratina"; null if unknown. */
    public Species getByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.contains(":")) {
            if (!key.startsWith("cobblemon:")) {
                return null;
            }
            key = key.substring("cobblemon:".length());
        }
        return byId.get(normalize(key));
    }

    public Collection<Species> getSpecies() {
        return Collections.unmodifiableCollection(byId.values());
    }
}
