// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.commands.arguments.selector;

import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player name, matched against the players online. */
public class EntitySelector {
    private final String name;

    public EntitySelector(String name) {
        this.name = name;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        // Only an exact name lookup; the game's selectors can match and filter many players.
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return List.of(player);
    }
}
