/*
 * Loads the boss table once, lazily, and answers every per-floor question from it. Holder reads
 * and validates the resource on first use, so a bad file fails at that moment. bossFor maps any
 * floor onto the table by wrapping around. The phase-2 getters return null, false, 0, empty text
 * or an empty list on one-phase floors. Species are matched by a key that ignores case and
 * non-alphanumeric characters, and the phase-2 flag in persistent data marks a Pokémon that has
 * already been converted.
 */
package battle.tower.battle;

import battle.tower.BattleTower;
import battle.tower.config.JsonConfigFiles;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The boss of every floor in boss mode, read from data/cobblemon_battle_tower/boss_floors.json.
 * The entries cover floors 1 to N without gaps; floor N + 1 starts the table again.
 */
public final class BossBattleTeams {
    /**
     * Read through JsonConfigFiles.readResource rather than from the config folder.
     */
    private static final String RESOURCE = "/data/cobblemon_battle_tower/boss_floors.json";
    /**
     * Persistent-data flag of a boss Pokémon built or changed for phase 2.
     */
    static final String PHASE2_FLAG = "battle_tower_boss_phase2";

    private BossBattleTeams() {
    }

    static final class Table {
        List<Boss> bosses = new ArrayList<>();
    }

    /**
     * Field defaults apply when the JSON omits a key: level 50, HP multiplier 1, no G-Max factor
     * and no phase 2.
     */
    static final class Boss {
        int minFloor;
        int maxFloor;
        String species;
        String name;
        int level = 50;
        float hpMultiplier = 1.0f;
        boolean gmaxFactor;
        String phase1MusicEventId;
        boolean giratinaPresentation;
        Phase2 phase2;
    }

    /**
     * A level of 0 or less means the phase-1 level is reused. The announcement is a template whose
     * {boss} getPhase2Announcement fills in.
     */
    static final class Phase2 {
        String species;
        String name;
        int level;
        List<String> aspects = new ArrayList<>();
        long transitionDelayMs;
        String musicEventId;
        String transitionHeldItem;
        String transitionEffect;
        List<String> transitionEffectAspects = new ArrayList<>();
        String transitionMessage = "";
        String announcement = "{boss} appears! Defeat it together!";
        boolean preserveEntity;
    }

    /**
     * Holder initialization-on-demand: the table is read and validated the first time any method
     * touches Holder. If that first load throws, the class stays unusable and every later use
     * fails as well.
     */
    private static final class Holder {
        static final Table TABLE = load();
        static final int TOP_FLOOR = validate(TABLE);
    }

    /**
     * A read failure is rethrown unchecked so it can escape the static initializer.
     */
    private static Table load() {
        try {
            return JsonConfigFiles.readResource(RESOURCE, Table.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every floor from 1 to the highest must belong to exactly one boss, and every boss names a
     * species.
     *
     * @return the highest floor of the table
     */
    static int validate(Table table) {
        // The first pass checks each entry and finds the top floor; the second pass counts the
        // owners of each floor. Entries 1–5 and 6–10 pass with a top of 10. Entries 1–5 and 7–10
        // fail at floor 6 with 0 bosses, and entries 1–5 and 5–10 fail at floor 5 with 2.
        if (table == null || table.bosses == null || table.bosses.isEmpty()) {
            throw new IllegalStateException(RESOURCE + ": no bosses");
        }
        int top = 0;
        for (Boss boss : table.bosses) {
            if (boss.species == null || boss.species.isBlank() || boss.minFloor < 1 || boss.maxFloor < boss.minFloor
                    || (boss.phase2 != null && (boss.phase2.species == null || boss.phase2.species.isBlank()))) {
                throw new IllegalStateException(RESOURCE + ": invalid boss entry " + boss.species);
            }
            top = Math.max(top, boss.maxFloor);
        }
        for (int floor = 1; floor <= top; floor++) {
            int owners = 0;
            for (Boss boss : table.bosses) {
                if (floor >= boss.minFloor && floor <= boss.maxFloor) owners++;
            }
            if (owners != 1) {
                throw new IllegalStateException(RESOURCE + ": floor " + floor + " has " + owners + " bosses");
            }
        }
        return top;
    }

    private static Boss bossFor(int floor) {
        // Wraps floors past the top. With TOP_FLOOR 10, floor 10 stays 10, floor 11 becomes 1 and
        // floor 23 becomes 3; floors below 1 are treated as floor 1.
        int tableFloor = (Math.max(1, floor) - 1) % Holder.TOP_FLOOR + 1;
        for (Boss boss : Holder.TABLE.bosses) {
            if (tableFloor >= boss.minFloor && tableFloor <= boss.maxFloor) return boss;
        }
        throw new IllegalStateException("No boss for floor " + floor);
    }

    private static String speciesKey(String species) {
        // Lower-cases the name and drops every character outside a–z and 0–9, so "Mr. Mime" and
        // "mr_mime" both become "mrmime".
        return species == null ? "" : species.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static boolean sameSpecies(String a, String b) {
        return a != null && b != null && speciesKey(a).equals(speciesKey(b));
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Throws instead of returning null, so a species Cobblemon does not know fails at the point of
     * creation.
     */
    private static Species resolveSpecies(String name) {
        Species species = PokemonSpecies.INSTANCE.getByName(name);
        if (species == null) {
            throw new IllegalStateException("Unknown boss species: " + name);
        }
        return species;
    }

    public static boolean isTwoPhaseBossFloor(int floor) {
        return bossFor(floor).phase2 != null;
    }

    /**
     * Only the floor's phase-1 species matches; passing the phase-2 species gives false.
     */
    public static boolean isTwoPhaseBossPhase1(int floor, String species) {
        Boss boss = bossFor(floor);
        return boss.phase2 != null && sameSpecies(boss.species, species);
    }

    public static String getBossSpeciesForFloor(int floor) {
        return bossFor(floor).species;
    }

    /**
     * The configured name of a boss or phase-2 species; otherwise Cobblemon's species name, or
     * the given text itself.
     */
    public static String getBossNameForSpecies(String species) {
        // Entries are checked in file order, and the first named match wins, with an entry's
        // phase-1 name tried before its phase-2 name; a blank name falls through to later entries.
        for (Boss boss : Holder.TABLE.bosses) {
            if (sameSpecies(boss.species, species) && notBlank(boss.name)) return boss.name;
            if (boss.phase2 != null && sameSpecies(boss.phase2.species, species) && notBlank(boss.phase2.name)) {
                return boss.phase2.name;
            }
        }
        // String.valueOf turns a null species into the text "null".
        Species known = species != null ? PokemonSpecies.INSTANCE.getByName(species) : null;
        return known != null ? known.getName() : String.valueOf(species);
    }

    /**
     * A new boss Pokémon of that species at the floor's boss level, with the floor's G-Max factor
     * when it is the floor's own boss.
     *
     * @throws IllegalStateException when Cobblemon does not know the species
     */
    public static Pokemon getBossForSpecies(String species, int floor) {
        Boss boss = bossFor(floor);
        Pokemon pokemon = resolveSpecies(species).create(boss.level);
        // The G-Max factor is only set for the floor's own boss species, never for another species
        // created through this method.
        if (boss.gmaxFactor && sameSpecies(boss.species, species)) {
            pokemon.setGmaxFactor(true);
        }
        return pokemon;
    }

    public static float getBossHpMultiplier(int floor) {
        return bossFor(floor).hpMultiplier;
    }

    public static String getPhase1MusicEventId(int floor) {
        return bossFor(floor).phase1MusicEventId;
    }

    public static boolean usesGiratinaPhasePresentation(int floor) {
        return bossFor(floor).giratinaPresentation;
    }

    public static boolean usesPhaseMusic(int floor) {
        Boss boss = bossFor(floor);
        return notBlank(boss.phase1MusicEventId) || (boss.phase2 != null && notBlank(boss.phase2.musicEventId));
    }

    /**
     * The phase-1 or phase-2 music of the first boss with the Giratina presentation; null when
     * there is none.
     */
    public static String getGiratinaPhaseMusicEventId(boolean phase2) {
        // Floors are scanned upward from 1, so the result comes from the lowest floor that uses
        // the presentation.
        for (int floor = 1; floor <= Holder.TOP_FLOOR; floor++) {
            if (usesGiratinaPhasePresentation(floor)) {
                return phase2 ? getPhase2MusicEventId(floor) : getPhase1MusicEventId(floor);
            }
        }
        return null;
    }

    public static long getPhase2TransitionDelayMs(int floor) {
        Phase2 phase2 = bossFor(floor).phase2;
        // A negative delay is clamped to 0.
        return phase2 != null ? Math.max(0L, phase2.transitionDelayMs) : 0L;
    }

    public static String getPhase2MusicEventId(int floor) {
        Phase2 phase2 = bossFor(floor).phase2;
        return phase2 != null ? phase2.musicEventId : null;
    }

    public static String getPhase2TransitionHeldItemId(int floor) {
        Phase2 phase2 = bossFor(floor).phase2;
        return phase2 != null ? phase2.transitionHeldItem : null;
    }

    public static String getPhase2TransitionEffectId(int floor) {
        Phase2 phase2 = bossFor(floor).phase2;
        return phase2 != null ? phase2.transitionEffect : null;
    }

    public static List<String> getPhase2TransitionEffectAspects(int floor) {
        Phase2 phase2 = bossFor(floor).phase2;
        // Returns an unmodifiable copy, so callers cannot change the table.
        return phase2 != null && phase2.transitionEffectAspects != null ? List.copyOf(phase2.transitionEffectAspects) : List.of();
    }

    public static String getPhase2TransitionMessage(int floor) {
        Phase2 phase2 = bossFor(floor).phase2;
        return phase2 != null && phase2.transitionMessage != null ? phase2.transitionMessage : "";
    }

    /**
     * Null on a one-phase floor.
     */
    public static String getPhase2SpeciesForFloor(int floor) {
        Phase2 phase2 = bossFor(floor).phase2;
        return phase2 != null ? phase2.species : null;
    }

    public static boolean preservesEntityDuringPhaseTransition(int floor) {
        Phase2 phase2 = bossFor(floor).phase2;
        return phase2 != null && phase2.preserveEntity;
    }

    /**
     * Turns the phase-1 boss into the phase-2 boss in place: level, aspects, held item and the
     * phase-2 flag. False when the floor has no phase 2 or the Pokémon is of another species.
     */
    public static boolean applyPhase2BossConfigToExistingPokemon(int floor, Pokemon pokemon) {
        Phase2 phase2 = bossFor(floor).phase2;
        // Compares against the phase-2 species, unlike shouldTransitionToPhase2, which checks the
        // phase-1 species; the Pokémon must already have the phase-2 species.
        if (phase2 == null || pokemon == null || !sameSpecies(phase2.species, pokemon.getSpecies().getName())) {
            return false;
        }
        applyPhase2(bossFor(floor), phase2, pokemon);
        return true;
    }

    /**
     * @throws IllegalStateException when the floor has no phase 2 or its species is unknown
     */
    public static Pokemon createPhase2BossForFloor(int floor) {
        Boss boss = bossFor(floor);
        if (boss.phase2 == null) {
            throw new IllegalStateException("Floor " + floor + " has no phase 2");
        }
        // The Pokémon is created at the phase-2 level, and applyPhase2 then sets that same level
        // again along with the aspects, the held item and the flag.
        Pokemon pokemon = resolveSpecies(boss.phase2.species).create(phase2Level(boss, boss.phase2));
        applyPhase2(boss, boss.phase2, pokemon);
        return pokemon;
    }

    private static int phase2Level(Boss boss, Phase2 phase2) {
        return phase2.level > 0 ? phase2.level : boss.level;
    }

    private static void applyPhase2(Boss boss, Phase2 phase2, Pokemon pokemon) {
        // Aspects are added to the existing ones rather than replacing them. The held item is
        // swapped only when the item registry knows its id, and an unknown id is logged and
        // skipped; ResourceLocation.parse throws on malformed text.
        pokemon.setLevel(phase2Level(boss, phase2));
        if (phase2.aspects != null) {
            pokemon.getAspects().addAll(phase2.aspects);
        }
        if (notBlank(phase2.transitionHeldItem)) {
            ResourceLocation itemId = ResourceLocation.parse(phase2.transitionHeldItem);
            if (BuiltInRegistries.ITEM.containsKey(itemId)) {
                pokemon.swapHeldItem(new ItemStack(BuiltInRegistries.ITEM.get(itemId)), false, false);
            } else {
                BattleTower.LOGGER.warn("[BossBattle] Unknown phase 2 held item '{}'", phase2.transitionHeldItem);
            }
        }
        // The flag is set last, and it is set even when the held item was unknown.
        pokemon.getPersistentData().putBoolean(PHASE2_FLAG, true);
    }

    public static String getPhase2Announcement(int floor, String bossName) {
        Phase2 phase2 = bossFor(floor).phase2;
        // Without phase 2 the template is just {boss}, so the result is the name itself. With the
        // default template and "Giratina", the result is "Giratina appears! Defeat it together!".
        String template = phase2 != null && phase2.announcement != null ? phase2.announcement : "{boss}";
        return template.replace("{boss}", String.valueOf(bossName));
    }

    /**
     * True for the floor's phase-1 boss on a two-phase floor; false for a null Pokémon and for one
     * already made the phase-2 boss.
     */
    public static boolean shouldTransitionToPhase2(int floor, Pokemon pokemon) {
        // The flag check stops a boss that has already been converted from transitioning a second
        // time.
        Boss boss = bossFor(floor);
        return boss.phase2 != null && pokemon != null
                && !pokemon.getPersistentData().getBoolean(PHASE2_FLAG)
                && sameSpecies(boss.species, pokemon.getSpecies().getName());
    }
}
