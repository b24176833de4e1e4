// Stand-in for Forge's SimpleChannel (stubs/): one channel between the client and the server in one
// JVM, as in single player. Every message crosses as bytes through its registered encoder and
// decoder, and its consumer runs with a Context for the receiving side.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Messages never leave the JVM: send hands the encoded bytes to the registered decoder and
 * consumer within the same call, where Forge sends them over the connection.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new TreeMap<>();
    private boolean connected;

    public SimpleChannel(ResourceLocation name, Supplier<String> version,
                         Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(new Message<>(type, id, direction));
    }

    /** The registered message types, by id. */
    public List<Class<?>> messages() {
        return byId.values().stream().<Class<?>>map(message -> message.type).toList();
    }

    /** Each side's accept predicate checks the other side's version; a mismatch is refused. */
    public void connect(String serverVersion) {
        // Forge runs this version check in the login handshake, while here it runs only when
        // connect is called.
        if (!clientAccepts.test(serverVersion) || !serverAccepts.test(version.get())) {
            throw new IllegalStateException("Channel " + name + " refused: server version " + serverVersion
                    + ", client version " + version.get());
        }
        connected = true;
    }

    public void sendToServer(Object message) {
        send(message, NetworkDirection.PLAY_TO_SERVER);
    }

    public void sendToClient(Object message) {
        send(message, NetworkDirection.PLAY_TO_CLIENT);
    }

    private void send(Object message, NetworkDirection direction) {
        if (!connected) {
            throw new IllegalStateException("Channel " + name + " is not connected");
        }
        Message<?> sent = byType.get(message.getClass());
        if (sent == null || sent.direction != direction) {
            throw new IllegalArgumentException(message.getClass().getName() + " is not registered for " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(sent.id);
        sent.encode(message, buffer);
        byId.get(buffer.m_130242_()).receive(buffer);
    }

    private static final class Message<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private Message(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        private void encode(Object message, FriendlyByteBuf buffer) {
            encoder.accept(type.cast(message), buffer);
        }

        private void receive(FriendlyByteBuf buffer) {
            M message = decoder.apply(buffer);
            NetworkEvent.Context context = new NetworkEvent.Context();
            // Calls the consumer at once and throws unless it marked the packet handled, whereas
            // Forge's consumerMainThread queues the consumer on the main thread and marks the
            // packet handled itself.
            consumer.accept(message, () -> context);
            if (!context.getPacketHandled()) {
                throw new IllegalStateException(type.getName() + " was not handled");
            }
        }
    }

    public final class MessageBuilder<M> {
        private final Message<M> message;

        private MessageBuilder(Message<M> message) {
            this.message = message;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            message.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            message.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            message.consumer = consumer;
            return this;
        }

        public void add() {
            byType.put(message.type, message);
            byId.put(message.id, message);
        }
    }
}
