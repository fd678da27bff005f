package battle.tower.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

/**
 * Reads and writes the mod's JSON files. A missing file is written with its defaults.
 */
public final class JsonConfigFiles {
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private JsonConfigFiles() {
    }

    /**
     * Reads the file, or writes the defaults when it does not exist. An empty file gives the
     * defaults without being overwritten.
     */
    public static <T> T readOrWriteDefaults(Path file, Class<T> type, Supplier<T> defaults) throws IOException {
        if (Files.notExists(file)) {
            T value = defaults.get();
            write(file, value);
            return value;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            T value = GSON.fromJson(reader, type);
            return value != null ? value : defaults.get();
        } catch (JsonParseException e) {
            throw new IOException(file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes through a temporary file, so a crash mid-write leaves the old file intact.
     */
    public static void write(Path file, Object value) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(value), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
