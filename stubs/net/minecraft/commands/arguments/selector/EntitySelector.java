// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player name, @s (the source's player) or @a (every player online). */
public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = new ArrayList<>();
        if (text.equals("@s")) {
            if (source.getEntity() instanceof ServerPlayer player) {
                found.add(player);
            }
        } else if (text.equals("@a")) {
            found.addAll(source.getServer().getPlayerList().getPlayers());
        } else {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
            if (player != null) {
                found.add(player);
            }
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }
}
