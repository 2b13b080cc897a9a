// Stand-in for Forge's SimpleChannel: a mod's message channel. A sent message is encoded into a buffer,
// decoded, and handed to its handler on the other end at that side's next tick: sendToServer reaches the
// server with the in-process client's player as sender; send to a player reaches the in-process client
// (null sender) only when that player is the client's own (setClientPlayer), and for anyone else goes nowhere.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private static volatile ServerPlayer clientPlayer;

    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** Host: the server-side player of the in-process client (null when no client is connected). */
    public static void setClientPlayer(ServerPlayer player) {
        clientPlayer = player;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null, player != null && player == clientPlayer);
        }
    }

    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, clientPlayer, true);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender, boolean arrives) {
        Message<M> kind = (Message<M>) messages.get(message.getClass());
        if (kind == null) {
            throw new IllegalArgumentException("message " + message.getClass().getName() + " is not registered on " + name);
        }
        if (kind.direction() != direction) {
            throw new IllegalArgumentException("message " + message.getClass().getName() + " is registered " + kind.direction());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        kind.encoder().accept(message, buf);
        M received = kind.decoder().apply(buf);
        if (!arrives) return;
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        Runnable handle = () -> kind.handler().accept(received, () -> context);
        if (direction == NetworkDirection.PLAY_TO_SERVER) ServerLifecycleHooks.getCurrentServer().execute(handle);
        else Minecraft.m_91087_().execute(handle);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> value) {
            encoder = value;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> value) {
            decoder = value;
            return this;
        }

        /** The handler, run on the main thread (the one thread of this process). */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> value) {
            handler = value;
            return this;
        }

        public void add() {
            messages.forEach((other, kind) -> {
                if (kind.id() == id && other != type) throw new IllegalStateException("message id " + id + " is taken on " + name);
            });
            messages.put(type, new Message<>(id, direction, encoder, decoder, handler));
        }
    }
}
