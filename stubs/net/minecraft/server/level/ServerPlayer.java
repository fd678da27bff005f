// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player on the server; what it is sent is recorded for the host to read. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<String> receivedMessages = new CopyOnWriteArrayList<>();
    private final List<CustomPacketPayload> receivedPayloads = new CopyOnWriteArrayList<>();
    private int permissionLevel;

    // host side (stand-in only): a player named name in level; join it with PlayerList.addPlayer
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Moves the player to the position and facing; the server's only level is the one it is in. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
    }

    public void sendSystemMessage(Component message) {
        // Minecraft sends the message over the player's connection, but this stub only records its
        // text.
        receivedMessages.add(message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        // Unlike Minecraft, no position, rotation, level or name go in, and the op level is the
        // one set here rather than the server's.
        return new CommandSourceStack(this, server, permissionLevel);
    }

    // host side (stand-in only): the player's op level (0 to 4), used for its command sources
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    // host side (stand-in only): the chat and system messages sent to the player, as text
    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    // host side (stand-in only): the payloads sent to the player (decoded copies where a codec is registered)
    public List<CustomPacketPayload> getReceivedPayloads() {
        return receivedPayloads;
    }
}
