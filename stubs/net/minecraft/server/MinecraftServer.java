// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The server as plain state: one level (the overworld), players, a task queue and the command dispatcher. No world ticks. */
public class MinecraftServer {
    private final Path serverDirectory;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> consoleMessages = new CopyOnWriteArrayList<>();

    // host side (stand-in only): a server in serverDirectory (configs in ./config, the world in ./world) with an overworld
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    // host side (stand-in only): a player of that name joins in the overworld at (0, 64, 0)
    public ServerPlayer addPlayer(String name) {
        ServerPlayer player = new ServerPlayer(this, overworld(), name);
        player.setPos(0.0, 64.0, 0.0);
        playerList.addPlayer(player);
        return player;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public RegistryAccess.Frozen registryAccess() {
        // This is always empty; Minecraft's server returns its loaded registries.
        return RegistryAccess.EMPTY;
    }

    /** The overworld is the only level; other dimensions give null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return Level.OVERWORLD.equals(dimension) ? overworld : null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** The console: permission level 4, no entity. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null, this, 4);
    }

    /** Queues the task for the server thread; runPendingTasks or tick runs it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // host side (stand-in only): runs the tasks queued so far (tasks they queue wait for the next call)
    public void runPendingTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    // host side (stand-in only): one server tick: the queued tasks, then ServerTickEvent.Post
    public void tick() {
        runPendingTasks();
        // No ServerTickEvent.Pre is posted and no level ticks, unlike a real server tick, which
        // posts Pre first.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    // host side (stand-in only): what command sources without a player said to the console
    public List<String> getConsoleMessages() {
        return consoleMessages;
    }
}
