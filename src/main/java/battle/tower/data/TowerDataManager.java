/*
 * Holds every player's tower data in a concurrent map keyed by UUID, backed by one JSON file per
 * player in the world folder. init must run first: it records the server, resolves the players
 * folder and loads every file. getPlayerData creates fresh data for an unknown player.
 * savePlayerData writes one player's file, and saveAll writes all of them. registryAccess gives
 * TeamSnapshot the server's registries.
 */
package battle.tower.data;

import battle.tower.BattleTower;
import battle.tower.config.JsonConfigFiles;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Player data, one JSON file per player UUID under the world's cobblemon_battle_tower/players
 * folder. Every file is loaded at start, so the leaderboard also ranks players who are offline.
 */
public final class TowerDataManager {
    /**
     * Keyed by the UUID taken from each file's name, which is also the name used when writing.
     */
    private static final Map<UUID, PlayerTowerData> PLAYERS = new ConcurrentHashMap<>();
    private static volatile MinecraftServer server;
    private static volatile Path playerDir;

    private TowerDataManager() {
    }

    /**
     * Forgets the data of any earlier world and loads every player file of this one. A file that
     * cannot be read is logged and left untouched until that player's data is saved again.
     */
    public static void init(MinecraftServer minecraftServer) {
        // Cleared first so that data from an earlier world in the same process does not carry
        // over.
        PLAYERS.clear();
        server = minecraftServer;
        playerDir = minecraftServer.getWorldPath(LevelResource.ROOT).resolve("cobblemon_battle_tower").resolve("players");
        try {
            // Succeeds when the folder already exists. An error here or while listing stops
            // loading the rest, and the players already loaded stay in the map.
            Files.createDirectories(playerDir);
            try (DirectoryStream<Path> files = Files.newDirectoryStream(playerDir, "*.json")) {
                for (Path file : files) {
                    loadFile(file);
                }
            }
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to read player data from {}: {}", playerDir, e.getMessage());
        }
        BattleTower.LOGGER.info("Loaded battle tower data of {} players", PLAYERS.size());
    }

    private static void loadFile(Path file) {
        String name = file.getFileName().toString();
        UUID playerId;
        try {
            // Strips ".json" and parses the rest, so only files named after a UUID are accepted.
            playerId = UUID.fromString(name.substring(0, name.length() - ".json".length()));
        } catch (IllegalArgumentException e) {
            BattleTower.LOGGER.warn("Ignoring {}: not named after a player UUID", name);
            return;
        }
        try {
            PlayerTowerData data = JsonConfigFiles.read(file, PlayerTowerData.class);
            // A null result leaves the player out of the map, so getPlayerData later gives them
            // fresh data, and a save then replaces the file.
            if (data != null) {
                // The UUID comes from the file name, not from the file's contents.
                data.afterLoad(playerId);
                PLAYERS.put(playerId, data);
            }
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to read player data {}: {}", name, e.getMessage());
        }
    }

    /**
     * The player's data; a new player gets fresh data.
     */
    public static PlayerTowerData getPlayerData(UUID playerId) {
        // Creates the entry atomically with the PlayerTowerData(UUID) constructor, so concurrent
        // first calls share one object.
        return PLAYERS.computeIfAbsent(playerId, PlayerTowerData::new);
    }

    public static void savePlayerData(UUID playerId) {
        PlayerTowerData data = PLAYERS.get(playerId);
        // Read once into a local variable so the null check and the write use the same value.
        Path dir = playerDir;
        // Does nothing for a player who has no data yet, or before init has set the folder.
        if (data == null || dir == null) {
            return;
        }
        try {
            // The name is built the same way loadFile parses it, so the file is found again at the
            // next start.
            JsonConfigFiles.write(dir.resolve(playerId + ".json"), data);
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to save battle tower data of {}: {}", playerId, e.getMessage());
        }
    }

    public static void saveAll() {
        // Iterates over a copy of the keys, so players added during the save do not affect the
        // loop.
        for (UUID playerId : List.copyOf(PLAYERS.keySet())) {
            savePlayerData(playerId);
        }
    }

    static Collection<PlayerTowerData> getAllPlayerData() {
        // A snapshot copy; later changes to the map do not show in it.
        return List.copyOf(PLAYERS.values());
    }

    /**
     * The running server's registries, for saving and loading Pokemon; null before init.
     */
    static RegistryAccess registryAccess() {
        MinecraftServer current = server;
        // Reads the volatile field once, so it cannot become null between the check and the call.
        return current == null ? null : current.registryAccess();
    }
}
