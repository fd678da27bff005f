/*
 * Decides whether a Pokémon's species is restricted by checking its species labels against a fixed
 * table and returns the reason text of the first label found.
 */
package battle.tower.battle;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Restricted species, told by their Cobblemon labels. The first matching label gives the reason
 * shown to the player.
 */
public final class LegendaryChecker {
    /**
     * Insertion order sets priority: a species labelled both "legendary" and "restricted" gets
     * "Restricted Legendary", because that entry is checked first.
     */
    private static final Map<String, String> REASONS = new LinkedHashMap<>();

    static {
        REASONS.put("mythical", "Mythical");
        REASONS.put("restricted", "Restricted Legendary");
        REASONS.put("legendary", "Legendary");
        REASONS.put("ultra_beast", "Ultra Beast");
        REASONS.put("paradox", "Paradox");
    }

    private LegendaryChecker() {
    }

    public static boolean isRestricted(Pokemon pokemon) {
        return getRestrictionReason(pokemon) != null;
    }

    /**
     * Null when the Pokémon is not restricted.
     */
    public static String getRestrictionReason(Pokemon pokemon) {
        // A missing Pokémon or species counts as not restricted rather than failing.
        if (pokemon == null || pokemon.getSpecies() == null) {
            return null;
        }
        Set<String> labels = pokemon.getSpecies().getLabels();
        for (Map.Entry<String, String> reason : REASONS.entrySet()) {
            if (labels.contains(reason.getKey())) {
                return reason.getValue();
            }
        }
        return null;
    }
}
