package battle.tower.data;

import battle.tower.BattleTower;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Trainer skins the client finds as PNG files in config/cobblemon_battle_tower/skins under the
 * game folder; a skin's name is its file name without ".png". No skins is a valid state.
 */
public final class SkinManager {
    private static final Path SKIN_DIR = Path.of("config", "cobblemon_battle_tower", "skins");
    private static volatile List<String> skins = List.of();

    private SkinManager() {
    }

    public static void loadSkins() throws IOException {
        List<String> found = new ArrayList<>();
        if (Files.isDirectory(SKIN_DIR)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(SKIN_DIR, "*.png")) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    found.add(name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT));
                }
            }
        }
        found.sort(null);
        skins = List.copyOf(found);
        BattleTower.LOGGER.info("Loaded {} custom trainer skins", skins.size());
    }

    public static List<String> getSkins() {
        return skins;
    }
}
