/*
 * Rebuilds the drop index that the server sends in pieces. onHeader starts a PendingIndex with one
 * empty slot per announced chunk. onChunk fills the slots for the matching sync id, and once all
 * are filled, finish joins the bytes, decodes them through PayloadCodec.decodeEntries and passes
 * the records to RecipeCache and IxveLiaPlugin. Only one transfer is held in the static field. A
 * new header replaces any unfinished transfer, and chunks that arrive before their header are
 * dropped.
 */
package ixvelia;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientIndexCache {

    private static PendingIndex pending;

    private ClientIndexCache() {
    }

    public static void onHeader(IndexHeaderPacket message) {
        // A negative size also clears any earlier transfer, so every chunk that follows is ignored
        // until a valid header arrives.
        if (message.getChunkCount() < 0 || message.getByteCount() < 0) {
            pending = null;
            IxveLiaMod.LOGGER.warn("Ignoring JEI Drops index header with invalid sizes: {} chunks, {} bytes",
                    message.getChunkCount(), message.getByteCount());
            return;
        }
        pending = new PendingIndex(
                message.getSyncId(),
                message.getChunkCount(),
                message.getRecipeCount(),
                message.getByteCount());
        IxveLiaMod.LOGGER.info("Receiving JEI Drops index: {} recipes, {} chunks, {} compressed bytes",
                message.getRecipeCount(), message.getChunkCount(), message.getByteCount());
    }

    public static void onChunk(DropsSyncPacket message) {
        PendingIndex current = pending;
        if (current == null || current.syncId != message.getSyncId()) {
            return;
        }
        // A header with zero chunks never completes, because every index fails this check.
        if (message.getChunkIndex() < 0 || message.getChunkIndex() >= current.chunks.length) {
            return;
        }
        // The first copy of a chunk wins, and a resent chunk changes neither the data nor the bit
        // count.
        if (current.chunks[message.getChunkIndex()] == null) {
            current.chunks[message.getChunkIndex()] = message.data();
            current.received.set(message.getChunkIndex());
        }
        if (current.received.cardinality() == current.chunks.length) {
            // Clearing comes before finish, so a decode failure leaves nothing pending, and late
            // duplicates of this sync id are ignored.
            pending = null;
            finish(current);
        }
    }

    private static void finish(PendingIndex index) {
        try {
            long receivedBytes = 0L;
            for (byte[] chunk : index.chunks) {
                receivedBytes += chunk.length;
            }
            // The starting capacity is the smaller of the announced and received totals. For
            // example, with a header of 4096 and chunks summing to 5000, the buffer starts at 4096
            // and grows.
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                    (int) Math.min(index.byteCount, receivedBytes));
            for (byte[] chunk : index.chunks) {
                output.writeBytes(chunk);
            }
            List<DropRecord> records = PayloadCodec.decodeEntries(output.toByteArray());
            RecipeCache.setPartialRecipes(records);
            IxveLiaPlugin.updateRecipes(records);
            IxveLiaMod.LOGGER.info("JEI Drops index ready on client: {} recipes", records.size());
        } catch (Exception ex) {
            IxveLiaMod.LOGGER.error("Failed to apply JEI Drops sync payload", ex);
        }
    }

    /**
     * Holds the state of one transfer: a slot stays null until its chunk arrives, and the matching
     * bit in received tracks the same fact.
     */
    static final class PendingIndex {
        final int syncId;
        final int recipeCount;
        final int byteCount;
        final byte[][] chunks;
        final BitSet received;

        PendingIndex(int syncId, int chunkCount, int recipeCount, int byteCount) {
            this.syncId = syncId;
            this.recipeCount = recipeCount;
            this.byteCount = byteCount;
            this.chunks = new byte[chunkCount][];
            this.received = new BitSet(chunkCount);
        }
    }
}
