// Stand-in for NeoForge 21.1 (net.neoforged), written from this mod's calls: the loader's part played in-JVM, plain state.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * In-JVM transport: a sent payload is encoded with its registered codec, decoded again and the
 * copy handed to the handler registered for the other side. One player's client may run in this
 * JVM (connectClient); payloads to other players are only recorded on them.
 */
public final class PacketDistributor {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static volatile ServerPlayer client;

    private PacketDistributor() {}

    // stand-in only: where PayloadRegistrar records a payload type (registering a type again replaces it)
    public static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
                                                                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Registration<>(codec, handler));
    }

    // host side (stand-in only): this JVM's client is that player's (null: no client). Sets Minecraft's player and level.
    public static void connectClient(ServerPlayer player) {
        client = player;
        Minecraft minecraft = Minecraft.getInstance();
        if (player == null) {
            minecraft.player = null;
            minecraft.level = null;
            return;
        }
        minecraft.level = new ClientLevel(player.level().dimension());
        minecraft.player = new LocalPlayer(minecraft.level, player.getScoreboardName());
        minecraft.player.setPos(player.getX(), player.getY(), player.getZ());
        minecraft.player.setYRot(player.getYRot());
        minecraft.player.setXRot(player.getXRot());
    }

    /** From the connected client to the server; the handler runs with that client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = client;
        if (sender == null) {
            throw new IllegalStateException("No client is connected");
        }
        Registration<?> registration = TO_SERVER.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to the server");
        }
        // The server handler runs inside this call, before sendToServer returns, while NeoForge
        // sends over the connection and handles the payload later.
        deliver(registration, payload, sender.getServer().registryAccess(), new Context(sender, true));
    }

    /** Recorded on the player; the client handler runs too when the player is the connected client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> registration = TO_CLIENT.get(payload.type().id());
        if (registration == null) {
            player.getReceivedPayloads().add(payload);
            return;
        }
        Context context = player == client ? new Context(Minecraft.getInstance().player, false) : null;
        player.getReceivedPayloads().add(deliver(registration, payload, player.getServer().registryAccess(), context));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T deliver(Registration<T> registration, CustomPacketPayload payload,
                                                             RegistryAccess access, Context context) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            registration.codec().encode(buf, (T) payload);
            T copy = registration.codec().decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Codec of " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            if (context != null) {
                registration.handler().handle(copy, context);
            }
            return copy;
        } finally {
            buf.release();
        }
    }

    private record Context(Player player, boolean serverSide) implements IPayloadContext {
        @Override
        public void enqueueWork(Runnable task) {
            if (serverSide) {
                ((ServerPlayer) player).getServer().execute(task);
            } else {
                task.run();
            }
        }
    }
}
