/*
 * Gson helpers shared by the config classes and the trainer data. They read a file or a classpath
 * resource into a type and write an object back. Every parse error becomes an IOException that
 * carries the file name, so callers handle a single exception type. A missing file is created from
 * the defaults, while an empty one yields the defaults in memory only.
 */
package battle.tower.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
    /**
     * Pretty printing keeps the files readable for hand edits. With HTML escaping off, characters
     * such as < and = are written as they are instead of as unicode escapes.
     */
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
        T value = read(file, type);
        // Gson returns null for an empty document, so the defaults come from the supplier here
        // without touching the file.
        return value != null ? value : defaults.get();
    }

    /**
     * Reads the file; null when it is empty.
     */
    public static <T> T read(Path file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return parse(reader, type, file.getFileName().toString());
        }
    }

    /**
     * Reads a file shipped in the mod jar; null when it is empty.
     */
    public static <T> T readResource(String resource, Class<T> type) throws IOException {
        // The leading slash in the resource name resolves it from the classpath root, not from
        // this class's package.
        InputStream in = JsonConfigFiles.class.getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException(resource + " is missing");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return parse(reader, type, resource);
        }
    }

    private static <T> T parse(Reader reader, Class<T> type, String name) throws IOException {
        try {
            return GSON.fromJson(reader, type);
        } catch (JsonParseException e) {
            // The name prefix shows which file failed when the message is logged or reported by a
            // reload.
            throw new IOException(name + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes through a temporary file, so a crash mid-write leaves the old file intact.
     */
    public static void write(Path file, Object value) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits in the same folder, so the move stays on one file system, as the
        // atomic move requires.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(value), StandardCharsets.UTF_8);
        // REPLACE_EXISTING swaps the new content over the old file in one step.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
