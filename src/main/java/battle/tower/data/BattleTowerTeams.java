/*
 * Reads the trainer team file from the mod jar once and builds Cobblemon Pokemon teams from it for
 * a floor. pickTrainer finds the first floor range that covers the floor and prefers trainers this
 * player has not faced according to TeamTracker. It then marks the chosen trainer as used, so
 * every team request changes that player's state. buildTeam creates each listed Pokemon at its
 * level, while the random variant keeps the trainer's levels but swaps in species drawn from the
 * whole file. Unknown species are logged and left out, so a team can come back with fewer than six
 * Pokemon.
 */
package battle.tower.data;

import battle.tower.BattleTower;
import battle.tower.config.JsonConfigFiles;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The tower's trainers, read from the shipped data/cobblemon_battle_tower/trainer_teams.json:
 * floor ranges (a maxFloor of 0 has no end), each with named trainers of six Pokemon.
 */
public final class BattleTowerTeams {
    private static final String RESOURCE = "/data/cobblemon_battle_tower/trainer_teams.json";
    /**
     * volatile, so data loaded on one thread is seen by the others. It stays null until a read
     * succeeds.
     */
    private static volatile TeamsFile data;

    private BattleTowerTeams() {
    }

    /**
     * team holds the built Pokemon; trainerName is null when no trainer covers the floor.
     */
    public static class TeamResult {
        public final Pokemon[] team;
        public final String trainerName;

        public TeamResult(Pokemon[] team, String trainerName) {
            this.team = team;
            this.trainerName = trainerName;
        }
    }

    private static class TeamsFile {
        List<FloorRange> ranges = new ArrayList<>();
        /**
         * Added to the random-team pool when legendaries are allowed.
         */
        List<String> randomLegendaries = new ArrayList<>();
    }

    private static class FloorRange {
        int minFloor;
        int maxFloor;
        List<Trainer> trainers = new ArrayList<>();

        /**
         * A maxFloor of 0 or below leaves the range open: with minFloor 41 and maxFloor 0, floor
         * 100 is contained.
         */
        boolean contains(int floor) {
            return floor >= minFloor && (maxFloor <= 0 || floor <= maxFloor);
        }
    }

    private static class Trainer {
        String name;
        List<TeamMember> pokemon = new ArrayList<>();
    }

    private static class TeamMember {
        String species;
        int level;
    }

    /**
     * Reads the data file from the classpath; calling it again rereads it. A file that cannot be
     * read keeps the teams read before.
     */
    public static void load() {
        try {
            TeamsFile read = JsonConfigFiles.readResource(RESOURCE, TeamsFile.class);
            // An empty resource parses to null. In that case, as with missing ranges, the earlier
            // data is kept rather than replaced with nothing.
            if (read == null || read.ranges == null) {
                BattleTower.LOGGER.error("Trainer team data {} is empty", RESOURCE);
                return;
            }
            if (read.randomLegendaries == null) {
                // Replaced with an empty list, so later loops over it never meet null.
                read.randomLegendaries = List.of();
            }
            data = read;
            BattleTower.LOGGER.info("Loaded {} trainer floor ranges", read.ranges.size());
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to read trainer team data: {}", e.getMessage());
        }
    }

    private static TeamsFile data() {
        if (data == null) {
            load();
        }
        // While loading keeps failing, each call retries load and falls back to an empty file.
        // Lookups then find no ranges instead of throwing.
        return data == null ? new TeamsFile() : data;
    }

    /**
     * A trainer of the floor's range that the player has not faced in this run (any of them once
     * all have been faced). The team is empty when no range covers the floor.
     */
    public static TeamResult getTeamForFloor(int floor, UUID playerId) {
        Trainer trainer = pickTrainer(floor, playerId);
        if (trainer == null) {
            return new TeamResult(new Pokemon[0], null);
        }
        return buildTeam(trainer);
    }

    /**
     * A trainer picked as for getTeamForFloor, with six different species drawn at random from
     * every species of the data file (plus randomLegendaries when legendaries are allowed) at that
     * trainer's levels.
     */
    public static TeamResult getRandomTeamForFloor(int floor, UUID playerId, boolean allowLegendaries) {
        Trainer trainer = pickTrainer(floor, playerId);
        if (trainer == null) {
            return new TeamResult(new Pokemon[0], null);
        }
        TeamsFile file = data();
        // A LinkedHashSet compares names in lower case and drops species listed by several
        // trainers, so each species appears once before shuffling.
        Set<String> pool = new LinkedHashSet<>();
        for (FloorRange range : file.ranges) {
            for (Trainer other : range.trainers) {
                for (TeamMember member : other.pokemon) {
                    pool.add(member.species.toLowerCase(Locale.ROOT));
                }
            }
        }
        if (allowLegendaries) {
            for (String name : file.randomLegendaries) {
                pool.add(name.toLowerCase(Locale.ROOT));
            }
        }
        List<String> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled, ThreadLocalRandom.current());

        List<Pokemon> team = new ArrayList<>();
        for (String name : shuffled) {
            // Stops at the trainer's team size, which is also the number of levels available
            // below.
            if (team.size() == trainer.pokemon.size()) {
                break;
            }
            // Levels go by slot: the n-th Pokemon kept takes the trainer's n-th level. A skipped
            // unknown species therefore does not use up a level.
            Pokemon pokemon = create(name, trainer.pokemon.get(team.size()).level);
            if (pokemon != null) {
                team.add(pokemon);
            }
        }
        return new TeamResult(team.toArray(new Pokemon[0]), trainer.name);
    }

    /**
     * The named trainer (ignoring case), looked for in the floor's range first, then in every
     * range; null when there is none.
     */
    public static TeamResult getTeamByName(int floor, String trainerName) {
        Trainer found = null;
        for (FloorRange range : data().ranges) {
            for (Trainer trainer : range.trainers) {
                // A later match replaces an earlier one only inside the floor's range. The result
                // is the last matching trainer of that range, or else the first match anywhere.
                if (trainer.name != null && trainer.name.equalsIgnoreCase(trainerName)
                        && (found == null || range.contains(floor))) {
                    found = trainer;
                }
            }
        }
        return found == null ? null : buildTeam(found);
    }

    private static Trainer pickTrainer(int floor, UUID playerId) {
        FloorRange range = null;
        // Ranges are tried in file order and the first that contains the floor wins, so
        // overlapping ranges resolve to the earlier one.
        for (FloorRange candidate : data().ranges) {
            if (candidate.contains(floor)) {
                range = candidate;
                break;
            }
        }
        if (range == null || range.trainers.isEmpty()) {
            BattleTower.LOGGER.warn("No trainers for floor {}", floor);
            return null;
        }
        // Leaves out, by name, the trainers TeamTracker reports as already faced by this player.
        List<Trainer> fresh = new ArrayList<>();
        for (Trainer trainer : range.trainers) {
            if (!TeamTracker.isUsed(playerId, trainer.name)) {
                fresh.add(trainer);
            }
        }
        // Once every trainer has been faced, the whole range is eligible again, so the player gets
        // a repeat instead of no battle.
        List<Trainer> choices = fresh.isEmpty() ? range.trainers : fresh;
        Trainer trainer = choices.get(ThreadLocalRandom.current().nextInt(choices.size()));
        // Marking happens on every pick, including repeats and picks for random teams.
        TeamTracker.markUsed(playerId, trainer.name);
        return trainer;
    }

    private static TeamResult buildTeam(Trainer trainer) {
        List<Pokemon> team = new ArrayList<>();
        for (TeamMember member : trainer.pokemon) {
            Pokemon pokemon = create(member.species, member.level);
            if (pokemon != null) {
                team.add(pokemon);
            }
        }
        return new TeamResult(team.toArray(new Pokemon[0]), trainer.name);
    }

    private static Pokemon create(String speciesName, int level) {
        Species species = PokemonSpecies.INSTANCE.getByName(speciesName);
        // A name Cobblemon does not know gives null here; the callers then leave that Pokemon out.
        if (species == null) {
            BattleTower.LOGGER.warn("Unknown species '{}' in trainer team data", speciesName);
            return null;
        }
        return species.create(level);
    }
}
