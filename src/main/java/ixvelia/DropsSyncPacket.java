package ixvelia;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries a sync id, a chunk index and a byte payload to the client, where ClientIndexCache.onChunk consumes it.
 */
public record DropsSyncPacket(int syncId, int chunkIndex, byte[] data) {
    public static void encode(DropsSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.syncId);
        buffer.m_130130_(packet.chunkIndex);
        buffer.m_130087_(packet.data);
    }

    public static DropsSyncPacket decode(FriendlyByteBuf buffer) {
        // Reads in the order encode writes: sync id, chunk index, then data.
        return new DropsSyncPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130101_(DropSyncNetwork.MAX_PACKET_BYTES));
    }

    public static void handle(DropsSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued for the main thread instead of running on the network thread. It
        // reaches ClientIndexCache only on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientIndexCache.onChunk(packet)));
        context.setPacketHandled(true);
    }

    public int getSyncId() {
        return syncId;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }
}
