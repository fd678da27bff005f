/*
 * Finds trainer skins by scanning one directory and keeps the result as two immutable snapshots: a
 * sorted list of names and a map from name to file. loadSkins rebuilds both from scratch on each
 * call. getSkins and getSkinFile only read the last published pair. If the directory is missing,
 * the result is an empty list and map rather than an error.
 */
package battle.tower.data;

import battle.tower.BattleTower;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Trainer skins the client finds as PNG files in config/cobblemon_battle_tower/skins under the
 * game folder; a skin's name is its file name without ".png". No skins is a valid state.
 */
public final class SkinManager {
    /**
     * A relative path, so it is resolved against the process's working directory.
     */
    private static final Path SKIN_DIR = Path.of("config", "cobblemon_battle_tower", "skins");
    private static volatile List<String> skins = List.of();
    private static volatile Map<String, Path> skinFiles = Map.of();

    private SkinManager() {
    }

    public static void loadSkins() throws IOException {
        Map<String, Path> found = new HashMap<>();
        if (Files.isDirectory(SKIN_DIR)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(SKIN_DIR, "*.png")) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    // Drops the last four characters (".png") and lowercases with Locale.ROOT, so
                    // "Ace.png" becomes "ace". Files that differ only in case share a key, and the
                    // one listed last replaces the other.
                    found.put(name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT), file);
                }
            }
        }
        List<String> names = new ArrayList<>(found.keySet());
        // A null comparator sorts the names in natural String order.
        names.sort(null);
        // The two volatile writes are separate, so a reader in between can see the new map
        // together with the old list.
        skinFiles = Map.copyOf(found);
        skins = List.copyOf(names);
        BattleTower.LOGGER.info("Loaded {} custom trainer skins", skins.size());
    }

    public static List<String> getSkins() {
        return skins;
    }

    /**
     * The PNG file of a loaded skin, or null.
     */
    public static Path getSkinFile(String name) {
        // The map keys are lowercase, so a name in any other case finds nothing and returns null.
        return skinFiles.get(name);
    }
}
