/*
 * Holds the mod's main settings as a singleton and supplies the loading path that every config
 * class shares. Each config's load calls loadFile with its file name, its class and a constructor
 * for the defaults. loadFile resolves the file under getConfigDir, reads it through
 * JsonConfigFiles, and returns either the new object or the previous instance. Callers read values
 * through get(), so a reload swaps the whole object at once instead of editing fields in place.
 * save writes the current instance back to disk.
 */
package battle.tower.config;

import battle.tower.BattleTower;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Main settings, kept in config/cobblemon_battle_tower/config.json.
 */
public class BattleTowerConfig {
    private static final String FILE_NAME = "config.json";
    /**
     * Starts with the code defaults, so get() never returns null before the first load.
     */
    private static BattleTowerConfig instance = new BattleTowerConfig();

    /**
     * Seconds after the end of a run before the next run may start; 0 turns the cooldown off.
     */
    public int runCooldownSeconds = 60;
    /**
     * Restricted Pokemon (legendary, mythical, ...) a team may hold when legendaries are not
     * allowed.
     */
    public int maxLegendaries = 0;
    /**
     * Whether tower trainers keep their mega stones.
     */
    public boolean allowNpcMega = true;
    /**
     * Whether players may choose the random team mode.
     */
    public boolean randomTeamModeAllowed = true;
    /**
     * Species refused at lock-in when legendaries are not allowed.
     */
    public List<String> bannedPokemon = new ArrayList<>();
    /**
     * Species refused at lock-in in boss mode.
     */
    public List<String> bossModeBannedPokemon = new ArrayList<>();

    public static BattleTowerConfig get() {
        return instance;
    }

    /**
     * The folder of every config file of the mod, created when missing.
     */
    public static Path getConfigDir(MinecraftServer server) {
        // The path is config/cobblemon_battle_tower under the server directory. createDirectories
        // does nothing when the folder already exists.
        Path dir = server.getServerDirectory().resolve("config").resolve("cobblemon_battle_tower");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // Wrapped as unchecked, so it is not an IOException and passes through the IOException
            // handlers of loadFile and save.
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /**
     * Reads the file, writing it with defaults when missing. A file that cannot be read keeps the
     * current values: on a reload this throws, so the command reports it; otherwise it is logged.
     */
    public static void load(MinecraftServer server, boolean reload) {
        instance = loadFile(server, reload, FILE_NAME, BattleTowerConfig.class, BattleTowerConfig::new, instance);
    }

    public static void save(MinecraftServer server) {
        try {
            JsonConfigFiles.write(getConfigDir(server).resolve(FILE_NAME), instance);
        } catch (IOException e) {
            // A failed save is only logged; the in-memory values stay as they are.
            BattleTower.LOGGER.error("Failed to save {}: {}", FILE_NAME, e.getMessage());
        }
    }

    public boolean isPokemonBanned(String species) {
        return containsIgnoreCase(bannedPokemon, species);
    }

    public boolean isBossModePokemonBanned(String species) {
        return containsIgnoreCase(bossModeBannedPokemon, species);
    }

    private static boolean containsIgnoreCase(List<String> names, String species) {
        if (names == null || species == null) {
            return false;
        }
        // Both sides are trimmed and lower-cased with Locale.ROOT, so " Mewtwo " matches "mewtwo"
        // whatever the server's locale.
        String wanted = species.trim().toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (name != null && name.trim().toLowerCase(Locale.ROOT).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generic over the config type, so every config class shares the same read, default and error
     * handling. current is returned unchanged when a startup load fails.
     */
    static <T> T loadFile(MinecraftServer server, boolean reload, String fileName, Class<T> type,
            Supplier<T> defaults, T current) {
        Path file = getConfigDir(server).resolve(fileName);
        try {
            T value = JsonConfigFiles.readOrWriteDefaults(file, type, defaults);
            BattleTower.LOGGER.info("{} {}", reload ? "Reloaded" : "Loaded", fileName);
            return value;
        } catch (IOException e) {
            if (reload) {
                // On a reload the error becomes unchecked and escapes. The assignment in the
                // caller's load then never happens, which leaves the old instance in place.
                throw new IllegalStateException(e.getMessage(), e);
            }
            BattleTower.LOGGER.error("Failed to read {}, keeping the current values: {}", fileName, e.getMessage());
            return current;
        }
    }
}
