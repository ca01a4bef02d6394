/*
 * Carries the header of a drop index transfer: sync id, chunk count, recipe count and compressed
 * byte count. encode writes the four values with m_130130_, and decode reads them back with
 * m_130242_ in the same order, so the two must change together. handle queues
 * ClientIndexCache.onHeader on the context's work queue and marks the packet handled.
 */
package ixvelia;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record IndexHeaderPacket(int syncId, int chunkCount, int recipeCount, int byteCount) {

    public static void encode(IndexHeaderPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.syncId);
        buffer.m_130130_(message.chunkCount);
        buffer.m_130130_(message.recipeCount);
        buffer.m_130130_(message.byteCount);
    }

    public static IndexHeaderPacket decode(FriendlyByteBuf buffer) {
        return new IndexHeaderPacket(
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_());
    }

    public static void handle(IndexHeaderPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the callback only on the client, so a dedicated server only marks the
        // packet handled.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientIndexCache.onHeader(message)));
        context.setPacketHandled(true);
    }

    public int getSyncId() {
        return syncId;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public int getRecipeCount() {
        return recipeCount;
    }

    public int getByteCount() {
        return byteCount;
    }
}
