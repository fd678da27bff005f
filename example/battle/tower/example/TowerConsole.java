/*
 * Drives the mod from standard input the way a host would. main builds a mod bus, constructs the
 * mod, posts its registration and server-start events, logs in two players with parties and then
 * reads one line at a time. handle takes each line and either runs a command, ticks the server,
 * makes a player's client send one tower packet, or plays a battle-engine report or a terminal
 * use. Pending server tasks then run, and report prints and clears everything each player and the
 * console received. BATTLE_ACTORS carries each player's battle actor from one report to the next,
 * so packets from a battle that ended in between still print.
 */
package battle.tower.example;

import battle.tower.BattleTowerBlocks;
import battle.tower.battle.BossBattleHooks;
import battle.tower.battle.BossInstance;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.neoforge.BattleTowerNeoForge;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The start run: plays the host's part for the mod on the stand-ins (a dedicated server with Mega
 * Showdown installed, the loader's events, two players' clients, their use of the tower terminal
 * and the battle engine's reports), one stdin line at a time, and prints what each player, its
 * battles included, and the console were sent.
 */
public final class TowerConsole {
    /**
     * The tower terminal the players use (they stand at 0, 64, 0).
     */
    private static final BlockPos TERMINAL = new BlockPos(0, 64, 2);
    /**
     * Longest text printSent keeps of a payload or packet before cutting it and adding an
     * ellipsis; a 150-character toString prints its first 120 characters followed by "...".
     */
    private static final int MAX_PAYLOAD_TEXT = 120;
    /**
     * Printed after the first report and whenever handle rejects a line; the argument counts it
     * shows are the ones handle's wordsNeeded switch enforces.
     */
    private static final String USAGE = "Lines: /<command> | as <player> /<command> | tick"
            + " | <player> lockin <levelMode> <battleMode> <teamMode> [legendaries] [bossPlayers]"
            + " | <player> start|forfeit|unlock|sync|won|lost|use | <player> boss <hp>"
            + " | <player> buy <id> [qty]"
            + " | <player> claim <taskId> | <player> leaderboard <battleMode>";
    /**
     * Each player's battle actor at the last report, so that what a battle sent before it ended
     * still shows.
     */
    private static final Map<String, BattleActor> BATTLE_ACTORS = new HashMap<>();

    private TowerConsole() {
    }

    /**
     * args[0], if given, is the server folder (configs in ./config, the world in ./world); else a
     * fresh temp folder.
     */
    public static void main(String[] args) throws IOException {
        // With no argument every run starts from an empty temp folder, so no configs or world data
        // carry over between runs.
        Path serverDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("battle-tower");

        // The server has Mega Showdown installed: the loader lists it before it constructs the mods.
        ModList.get().setLoaded("mega_showdown", true);
        // The bus must exist before the mod constructor so the constructor can attach its
        // listeners; the registration, attribute and payload events are posted only afterwards, so
        // everything the constructor registered is resolved before the server is built.
        IEventBus modBus = BusBuilder.builder().build();
        new BattleTowerNeoForge(modBus);
        RegisterEvent.postAll(modBus);
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());

        // The server is created after mod setup, and commands are registered before
        // ServerStartingEvent, so the mod's commands exist by the time a line starting with a
        // slash is read.
        MinecraftServer server = new MinecraftServer(serverDir);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        System.out.println("Server folder: " + serverDir.toAbsolutePath());

        // LinkedHashMap keeps join order, so every report prints Alex before Steve; Alex joins at
        // op level 4 and Steve at 0, so "as" lines show how permission changes a command's result.
        Map<String, ServerPlayer> players = new LinkedHashMap<>();
        players.put("Alex", join(server, "Alex", 4, "Pikachu", "Snorlax", "Gyarados"));
        players.put("Steve", join(server, "Steve", 0, "Charizard", "Lapras", "Gengar"));
        // Runs the work the login events queued, so the first report shows what each player was
        // sent on joining.
        server.runPendingTasks();
        report(server, players);
        System.out.println(USAGE);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input; lines are stripped, and a blank line is skipped with no echo
        // and no report.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // A RuntimeException from a line, such as a NumberFormatException from a non-numeric
            // count, is printed and the loop goes on; in that case runPendingTasks is skipped for
            // the line, but the report still runs.
            try {
                if (!handle(server, players, line)) {
                    System.out.println(USAGE);
                }
                server.runPendingTasks();
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
            report(server, players);
        }
        // Posted only after input ends normally; an IOException from readLine leaves main before
        // this line.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /**
     * The player logs in with that op level and these species at level 50.
     */
    private static ServerPlayer join(MinecraftServer server, String name, int permission, String... species) {
        // Permission and party are set before PlayerLoggedInEvent, so the mod's login handling
        // already sees the final op level and the full party of level-50 Pokémon.
        ServerPlayer player = server.addPlayer(name);
        player.setPermissionLevel(permission);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (String s : species) {
            party.add(PokemonSpecies.INSTANCE.getByName(s).create(50));
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * Does what the line says; false when it is no known line.
     */
    private static boolean handle(MinecraftServer server, Map<String, ServerPlayer> players, String line) {
        // "tick" and slash lines are checked before any splitting; a slash line runs with the
        // console's command source, so it has the console's permissions.
        if (line.equals("tick")) {
            server.tick();
            return true;
        }
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return true;
        }
        String[] words = line.split("\\s+");
        // "as" splits again into at most three parts, so the command keeps its own spaces: "as
        // Steve /say hi there" gives player Steve and the command "/say hi there". An unknown
        // player or a command without a leading slash rejects the line.
        if (words[0].equals("as")) {
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 3 || !players.containsKey(parts[1]) || !parts[2].startsWith("/")) {
                return false;
            }
            server.getCommands().performPrefixedCommand(players.get(parts[1]).createCommandSourceStack(), parts[2]);
            return true;
        }
        // Any other line must start with a known player name and carry an action; a lone word or
        // an unknown name is rejected.
        ServerPlayer player = players.get(words[0]);
        if (player == null || words.length < 2) {
            return false;
        }
        // Minimum word count, counting the player and the action: lockin needs three modes, and
        // buy, claim, leaderboard and boss need one argument. "Alex buy 5" passes with 3 words,
        // while "Alex buy" is rejected before anything is sent.
        int wordsNeeded = switch (words[1]) {
            case "lockin" -> 5;
            case "buy", "claim", "leaderboard", "boss" -> 3;
            default -> 2;
        };
        if (words.length < wordsNeeded) {
            return false;
        }
        // The player's client is the one that sends.
        PacketDistributor.connectClient(player);
        // An unknown action returns false only here, after the client was already connected.
        switch (words[1]) {
            case "lockin" -> {
                // Words after the three modes are optional: "legendaries" sets that flag, and any
                // other word is parsed as the boss player count, which defaults to 2. "Alex lockin
                // a b c legendaries 3" sends legendaries true with 3 boss players; a later number
                // overrides an earlier one, and a word that is not a number throws.
                boolean legendaries = false;
                int bossPlayers = 2;
                for (int i = 5; i < words.length; i++) {
                    if (words[i].equals("legendaries")) {
                        legendaries = true;
                    } else {
                        bossPlayers = Integer.parseInt(words[i]);
                    }
                }
                // The argument order differs from the line: level mode, then the legendaries flag,
                // then battle mode and team mode, then the boss player count.
                BattleTowerNetwork.sendLockInTeam(words[2], legendaries, words[3], words[4], bossPlayers);
            }
            // The floor requested is the one the server-side data already holds for this player,
            // and the terminal position sent is always TERMINAL.
            case "start" -> BattleTowerNetwork.sendStartBattleRequest(
                    TowerDataManager.getPlayerData(player.getUUID()).getCurrentFloor(), TERMINAL);
            case "forfeit" -> BattleTowerNetwork.sendForfeitRun();
            case "unlock" -> BattleTowerNetwork.sendUnlockTeam();
            // The quantity defaults to 1 when it is omitted.
            case "buy" -> BattleTowerNetwork.sendPurchaseRequest(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "claim" -> BattleTowerNetwork.sendClaimTaskReward(words[2]);
            case "leaderboard" -> BattleTowerNetwork.requestLeaderboard(words[2]);
            case "sync" -> BattleTowerNetwork.requestDataSync();
            // won, lost, boss and use send no packet; they call the server side directly, in place
            // of the battle engine or the host.
            case "won", "lost" -> finishBattle(player, words[1].equals("won"));
            case "boss" -> setBossHealth(player, Integer.parseInt(words[2]));
            case "use" -> useTerminal(player);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The battle engine reports the end of the player's current battle.
     */
    private static void finishBattle(ServerPlayer player, boolean playerWon) {
        // The battle is found through the registry; with no battle only a notice is printed and
        // nothing is declared.
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID());
        if (battle == null) {
            System.out.println(player.getScoreboardName() + " is in no battle");
            return;
        }
        // The player's side wins when its side matches the outcome. On side 1 with won, or on side
        // 2 with lost, side 1 is declared the winner; otherwise side 2 is.
        boolean onSide1 = Arrays.stream(battle.getSide1().getActors())
                .anyMatch(actor -> actor.getUuid().equals(player.getUUID()));
        battle.declareWinner(onSide1 == playerWon ? battle.getSide1() : battle.getSide2());
    }

    /**
     * The battle engine sets the boss's current health in the player's boss battle (the boss is out
     * on side 2), and PokemonMixin hands the change on.
     */
    private static void setBossHealth(ServerPlayer player, int health) {
        // Only a battle registered with a BossInstance qualifies, so an ordinary tower battle also
        // prints the notice.
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID());
        if (battle == null || BossInstance.getForBattle(battle.getBattleId()) == null) {
            System.out.println(player.getScoreboardName() + " is in no boss battle");
            return;
        }
        // The health report goes to slot p2a, and the Pokémon passed to the hook is side 2's first
        // active one. getFirst throws when side 2 has none active.
        battle.reportHealth("p2a", health);
        Pokemon boss = battle.getSide2().getActivePokemon().getFirst().getBattlePokemon().getEffectedPokemon();
        BossBattleHooks.onHealthChanged(boss);
    }

    /**
     * The player uses the tower terminal with an empty hand, hitting its top: the host calls the
     * block's state on the server.
     */
    private static void useTerminal(ServerPlayer player) {
        // Uses the block's default state rather than the state stored in the world at TERMINAL.
        BlockState terminal = BattleTowerBlocks.HOLO_BATTLE_TOWER_BLOCK.get().defaultBlockState();
        // The hit point is the centre of the block's top face, matching Direction.UP: for TERMINAL
        // (0, 64, 2) it is (0.5, 65.0, 2.5).
        Vec3 hit = new Vec3(TERMINAL.getX() + 0.5, TERMINAL.getY() + 1.0, TERMINAL.getZ() + 0.5);
        terminal.useWithoutItem(player.serverLevel(), player, new BlockHitResult(hit, Direction.UP, TERMINAL, false));
    }

    /**
     * Prints and forgets what each player and the console were sent since the last report: a
     * player's battle packets follow its payloads.
     */
    private static void report(MinecraftServer server, Map<String, ServerPlayer> players) {
        // Chat messages print before payloads, and both lists are cleared after printing, so each
        // report shows only what arrived since the previous one.
        players.forEach((name, player) -> {
            player.getReceivedMessages().forEach(message -> System.out.println("[" + name + "] " + message));
            for (CustomPacketPayload payload : player.getReceivedPayloads()) {
                printSent(name, payload);
            }
            player.getReceivedMessages().clear();
            player.getReceivedPayloads().clear();
            // The current actor replaces the remembered one, which may be null. When the battle
            // changed or ended since the last report, the old actor's unread packets print first.
            // When the actor is unchanged, its packets print only once.
            BattleActor actor = battleActorOf(player);
            BattleActor previous = BATTLE_ACTORS.put(name, actor);
            if (previous != null && previous != actor) {
                printPackets(name, previous);
            }
            if (actor != null) {
                printPackets(name, actor);
            }
        });
        // Console output is printed and cleared once per report, after every player's output.
        server.getConsoleMessages().forEach(message -> System.out.println("[console] " + message));
        server.getConsoleMessages().clear();
    }

    /**
     * The player's actor in its current battle, or null.
     */
    private static BattleActor battleActorOf(ServerPlayer player) {
        // Matches the player by UUID across all of the battle's actors, so it finds the player on
        // either side.
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID());
        if (battle == null) {
            return null;
        }
        for (BattleActor actor : battle.getActors()) {
            if (actor.getUuid().equals(player.getUUID())) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Prints and forgets the packets the battle sent the actor's client since the last report.
     */
    private static void printPackets(String name, BattleActor actor) {
        // The packet list is cleared after printing, so an actor remembered across reports never
        // prints the same packet twice.
        for (NetworkPacket packet : actor.getSentPackets()) {
            printSent(name, packet);
        }
        actor.getSentPackets().clear();
    }

    /**
     * One line for a payload or packet sent to the player, its text cut at MAX_PAYLOAD_TEXT.
     */
    private static void printSent(String name, Object sent) {
        // Works on the toString of either a payload or a packet; the cut keeps exactly
        // MAX_PAYLOAD_TEXT characters.
        String text = sent.toString();
        if (text.length() > MAX_PAYLOAD_TEXT) {
            text = text.substring(0, MAX_PAYLOAD_TEXT) + "...";
        }
        System.out.println("[" + name + "] <- " + text);
    }
}
