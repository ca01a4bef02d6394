/*
 * Defines the binary form of DropRecord lists. writeEntry and readEntry handle one record in a
 * fixed field order. encodeEntries writes a count prefix and every record, then gzips the bytes.
 * decodeEntries gunzips, checks the count and reads that many records. ClientIndexCache.finish
 * uses the decode path on received chunks. Both list methods release their buffer in finally
 * blocks, including on failure.
 */
package ixvelia;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PayloadCodec {

    private PayloadCodec() {
    }

    public static void writeEntry(FriendlyByteBuf buf, DropRecord record) {
        buf.m_130085_(record.getBlockId());
        buf.m_130085_(record.getLootTable());
        buf.m_130055_(record.getSourceStack());
        buf.m_130055_(record.getDropStack());
        // Both strings are capped at Short.MAX_VALUE on both sides. Any change in field order here
        // must be made in readEntry too, or every later field is misread.
        buf.m_130072_(record.getStateName(), Short.MAX_VALUE);
        buf.m_130072_(record.getScenarioName(), Short.MAX_VALUE);
        buf.m_130130_(record.getSamples());
        buf.m_130130_(record.getHits());
        buf.m_130130_(record.getMinCount());
        buf.m_130130_(record.getMaxCount());
        buf.writeDouble(record.getAverageCount());
    }

    public static DropRecord readEntry(FriendlyByteBuf buf) {
        ResourceLocation sourceBlockId = buf.m_130281_();
        ResourceLocation lootTable = buf.m_130281_();
        ItemStack sourceStack = buf.m_130267_();
        ItemStack dropStack = buf.m_130267_();
        String stateName = buf.m_130136_(Short.MAX_VALUE);
        String scenarioName = buf.m_130136_(Short.MAX_VALUE);
        int samples = buf.m_130242_();
        int hits = buf.m_130242_();
        int minCount = buf.m_130242_();
        int maxCount = buf.m_130242_();
        double averageCount = buf.readDouble();
        return new DropRecord(
                sourceBlockId,
                lootTable,
                sourceStack,
                dropStack,
                stateName,
                scenarioName,
                samples,
                hits,
                minCount,
                maxCount,
                averageCount);
    }

    public static byte[] encodeEntries(List<DropRecord> records) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.m_130130_(records.size());
            for (DropRecord record : records) {
                writeEntry(buffer, record);
            }
            byte[] payload = new byte[buffer.readableBytes()];
            // Copies the readable bytes without moving the reader index.
            buffer.getBytes(buffer.readerIndex(), payload);
            return gzip(payload);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to compress JEI Drops payload", ex);
        } finally {
            buffer.release();
        }
    }

    public static List<DropRecord> decodeEntries(byte[] compressed) {
        try {
            byte[] payload = gunzip(compressed);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
            try {
                int size = buffer.m_130242_();
                // A negative count is rejected before any list is allocated.
                if (size < 0) {
                    throw new IOException("Invalid JEI Drops entry count: " + size);
                }
                // Capacity is capped by the bytes left. For example, a count of 1000000 with 200
                // bytes left starts at 200, and reading then fails once the buffer runs out.
                List<DropRecord> records = new ArrayList<>(Math.min(size, buffer.readableBytes()));
                for (int i = 0; i < size; i++) {
                    records.add(readEntry(buffer));
                }
                return records;
            } finally {
                buffer.release();
            }
        } catch (IOException ex) {
            // Any IOException, including a bad entry count, surfaces as IllegalStateException with
            // this message.
            throw new IllegalStateException("Failed to decompress JEI Drops payload", ex);
        }
    }

    private static byte[] gzip(byte[] payload) throws IOException {
        // The buffer starts at half the payload, at least 512 bytes. Reading only after the try
        // block closes the stream ensures the gzip trailer has been written.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(512, payload.length / 2));
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(payload);
        }
        return output.toByteArray();
    }

    private static byte[] gunzip(byte[] compressed) throws IOException {
        // The buffer starts at twice the compressed size, at least 512. For example, 100
        // compressed bytes start at 512, and transferTo grows the buffer as needed.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(512, compressed.length * 2));
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            gzip.transferTo(output);
        }
        return output.toByteArray();
    }
}
