package battle.tower.example;

import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.neoforge.BattleTowerNeoForge;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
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
 * The start run: plays the host's part for the mod on the stand-ins (a dedicated server, the
 * loader's events, two players' clients and the battle engine's results), one stdin line at a time,
 * and prints what each player and the console were sent.
 */
public final class TowerConsole {
    /** The tower terminal the players use (they stand at 0, 64, 0). */
    private static final BlockPos TERMINAL = new BlockPos(0, 64, 2);
    private static final int MAX_PAYLOAD_TEXT = 120;
    private static final String USAGE = "Lines: /<command> | as <player> /<command> | tick"
            + " | <player> lockin <levelMode> <battleMode> <teamMode> [legendaries] [bossPlayers]"
            + " | <player> start|forfeit|unlock|sync|won|lost | <player> buy <id> [qty]"
            + " | <player> claim <taskId> | <player> leaderboard <battleMode>";

    private TowerConsole() {
    }

    /** args[0], if given, is the server folder (configs in ./config, the world in ./world); else a fresh temp folder. */
    public static void main(String[] args) throws IOException {
        Path serverDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("battle-tower");

        IEventBus modBus = BusBuilder.builder().build();
        new BattleTowerNeoForge(modBus);
        RegisterEvent.postAll(modBus);
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());

        MinecraftServer server = new MinecraftServer(serverDir);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        System.out.println("Server folder: " + serverDir.toAbsolutePath());

        Map<String, ServerPlayer> players = new LinkedHashMap<>();
        players.put("Alex", join(server, "Alex", 4, "Pikachu", "Snorlax", "Gyarados"));
        players.put("Steve", join(server, "Steve", 0, "Charizard", "Lapras", "Gengar"));
        server.runPendingTasks();
        report(server, players);
        System.out.println(USAGE);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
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
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** The player logs in with that op level and these species at level 50. */
    private static ServerPlayer join(MinecraftServer server, String name, int permission, String... species) {
        ServerPlayer player = server.addPlayer(name);
        player.setPermissionLevel(permission);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (String s : species) {
            party.add(PokemonSpecies.INSTANCE.getByName(s).create(50));
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Does what the line says; false when it is no known line. */
    private static boolean handle(MinecraftServer server, Map<String, ServerPlayer> players, String line) {
        if (line.equals("tick")) {
            server.tick();
            return true;
        }
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return true;
        }
        String[] words = line.split("\\s+");
        if (words[0].equals("as")) {
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 3 || !players.containsKey(parts[1]) || !parts[2].startsWith("/")) {
                return false;
            }
            server.getCommands().performPrefixedCommand(players.get(parts[1]).createCommandSourceStack(), parts[2]);
            return true;
        }
        ServerPlayer player = players.get(words[0]);
        if (player == null || words.length < 2) {
            return false;
        }
        int wordsNeeded = switch (words[1]) {
            case "lockin" -> 5;
            case "buy", "claim", "leaderboard" -> 3;
            default -> 2;
        };
        if (words.length < wordsNeeded) {
            return false;
        }
        // The player's client is the one that sends.
        PacketDistributor.connectClient(player);
        switch (words[1]) {
            case "lockin" -> {
                boolean legendaries = false;
                int bossPlayers = 2;
                for (int i = 5; i < words.length; i++) {
                    if (words[i].equals("legendaries")) {
                        legendaries = true;
                    } else {
                        bossPlayers = Integer.parseInt(words[i]);
                    }
                }
                BattleTowerNetwork.sendLockInTeam(words[2], legendaries, words[3], words[4], bossPlayers);
            }
            case "start" -> BattleTowerNetwork.sendStartBattleRequest(
                    TowerDataManager.getPlayerData(player.getUUID()).getCurrentFloor(), TERMINAL);
            case "forfeit" -> BattleTowerNetwork.sendForfeitRun();
            case "unlock" -> BattleTowerNetwork.sendUnlockTeam();
            case "buy" -> BattleTowerNetwork.sendPurchaseRequest(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "claim" -> BattleTowerNetwork.sendClaimTaskReward(words[2]);
            case "leaderboard" -> BattleTowerNetwork.requestLeaderboard(words[2]);
            case "sync" -> BattleTowerNetwork.requestDataSync();
            case "won", "lost" -> finishBattle(player, words[1].equals("won"));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The battle engine reports the end of the player's current battle. */
    private static void finishBattle(ServerPlayer player, boolean playerWon) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID());
        if (battle == null) {
            System.out.println(player.getScoreboardName() + " is in no battle");
            return;
        }
        boolean onSide1 = Arrays.stream(battle.getSide1().getActors())
                .anyMatch(actor -> actor.getUuid().equals(player.getUUID()));
        battle.declareWinner(onSide1 == playerWon ? battle.getSide1() : battle.getSide2());
    }

    /** Prints and forgets what each player and the console were sent since the last report. */
    private static void report(MinecraftServer server, Map<String, ServerPlayer> players) {
        players.forEach((name, player) -> {
            player.getReceivedMessages().forEach(message -> System.out.println("[" + name + "] " + message));
            for (CustomPacketPayload payload : player.getReceivedPayloads()) {
                String text = payload.toString();
                if (text.length() > MAX_PAYLOAD_TEXT) {
                    text = text.substring(0, MAX_PAYLOAD_TEXT) + "...";
                }
                System.out.println("[" + name + "] <- " + text);
            }
            player.getReceivedMessages().clear();
            player.getReceivedPayloads().clear();
        });
        server.getConsoleMessages().forEach(message -> System.out.println("[console] " + message));
        server.getConsoleMessages().clear();
    }
}
