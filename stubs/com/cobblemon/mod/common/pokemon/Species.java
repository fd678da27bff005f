// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import net.minecraft.resources.ResourceLocation;

import java.util.Set;

/** A species: its name, id, one or two types, its ability and labels such as "legendary". */
public class Species {
    private final String name;
    private final ResourceLocation resourceIdentifier;
    private final ElementalType primaryType;
    private final ElementalType secondaryType;
    private final String abilityName;
    private final Set<String> labels;

    public Species(String name, ResourceLocation resourceIdentifier, ElementalType primaryType,
                   ElementalType secondaryType, String abilityName, Set<String> labels) {
        this.name = name;
        this.resourceIdentifier = resourceIdentifier;
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        this.abilityName = abilityName;
        this.labels = Set.copyOf(labels);
    }

    public String getName() {
        return name;
    }

    public ResourceLocation getResourceIdentifier() {
        return resourceIdentifier;
    }

    public ElementalType getPrimaryType() {
        return primaryType;
    }

    /** Null for a single-typed species. */
    public ElementalType getSecondaryType() {
        return secondaryType;
    }

    public Set<String> getLabels() {
        return labels;
    }

    /** A new Pokémon of this species at that level, at full health. */
    public Pokemon create(int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(this);
        applyDefaults(pokemon);
        pokemon.setLevel(level);
        pokemon.heal();
        return pokemon;
    }

    /** Gives a new Pokémon this species' ability and a tera type of its primary type. */
    void applyDefaults(Pokemon pokemon) {
        pokemon.ability = new Ability(abilityName);
        pokemon.teraType = TeraTypes.get(primaryType.getName());
    }
}
