// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Who runs a command: an entity (null for the console), the server and a permission level.
 * Feedback goes to the source's player as a system message, or to the server's console list.
 */
public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");

    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final boolean silent;

    public CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel) {
        this(entity, server, permissionLevel, false);
    }

    private CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel, boolean silent) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(entity, server, level, silent);
    }

    /** A copy whose feedback goes nowhere. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(entity, server, permissionLevel, true);
    }

    /**
     * The broadcastToAdmins flag is ignored; when it is true, the game also tells other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) {
            deliver(message.get().getString());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            // Sent as plain text; the game colours failures red.
            deliver(message.getString());
        }
    }

    private void deliver(String text) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(text));
        } else if (entity == null && server != null) {
            LOGGER.info("[Console] {}", text);
            server.getConsoleMessages().add(text);
        }
    }
}
