/*
 * Registers a network channel with two message types and sends a drop list to one player. The list
 * goes out as a header packet followed by numbered chunks of the encoded payload. register must
 * run first, because sendDrops returns without sending while the channel is null. A batch id from
 * a shared counter ties every chunk to its header.
 */
package ixvelia;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Sends drop entries to a client in chunks. */
public final class DropSyncNetwork {
    /**
     * Chunk size of 524288 bytes.
     */
    public static final int MAX_PACKET_BYTES = 512 * 1024;
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Message ids are handed out in registration order, so the header gets id 0 and the chunk
     * packet id 1.
     */
    private static final AtomicInteger messageCounter = new AtomicInteger();
    private static final AtomicInteger batchCounter = new AtomicInteger();
    private static SimpleChannel channel;

    private DropSyncNetwork() {
    }

    public static void register() {
        if (channel != null) {
            return;
        }

        channel = NetworkRegistry.newSimpleChannel(
                ResourceLocations.create("ixvelia", "main"),
                () -> PROTOCOL_VERSION,
                PROTOCOL_VERSION::equals,
                PROTOCOL_VERSION::equals
        );

        channel.registerMessage(messageCounter.getAndIncrement(), IndexHeaderPacket.class, IndexHeaderPacket::encode, IndexHeaderPacket::decode, IndexHeaderPacket::handle);
        channel.registerMessage(messageCounter.getAndIncrement(), DropsSyncPacket.class, DropsSyncPacket::encode, DropsSyncPacket::decode, DropsSyncPacket::handle);
    }

    public static void sendDrops(ServerPlayer player, List<DropRecord> drops) {
        if (channel == null || player == null) {
            return;
        }

        byte[] payload = PayloadCodec.encodeEntries(drops);
        int batchId = batchCounter.incrementAndGet();
        // Ceiling division. A 1,100,000-byte payload needs 3 chunks, because two chunks hold only
        // 1,048,576 bytes. The minimum of 1 means an empty payload still sends one empty chunk.
        int chunkCount = Math.max(1, (payload.length + MAX_PACKET_BYTES - 1) / MAX_PACKET_BYTES);
        channel.send(PacketDistributor.PLAYER.with(() -> player), new IndexHeaderPacket(batchId, chunkCount, drops.size(), payload.length));

        for (int index = 0; index < chunkCount; index++) {
            int offset = index * MAX_PACKET_BYTES;
            // Every chunk is full size except possibly the last, which ends at the payload length.
            byte[] chunk = Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + MAX_PACKET_BYTES));
            channel.send(PacketDistributor.PLAYER.with(() -> player), new DropsSyncPacket(batchId, index, chunk));
        }
    }
}
