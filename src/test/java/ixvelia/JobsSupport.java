/*
 * Helpers shared by the job tests. runScan drives the host's ticks until DropIndexManager reports
 * idle and ready. captureLog collects the messages logged from that call onward. record, stack, is
 * and keys build records and turn them into comparable lines. keys keeps the list order, so
 * comparing two keys lists also checks record order.
 */
package ixvelia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import standin.host.SinglePlayerHost;

/** What the job tests share: driving a scan to its end, reading the log, making and naming records. */
final class JobsSupport {
    private JobsSupport() {
    }

    /** Ticks until a scheduled or running scan has finished, waiting a little while its targets are prepared off-thread. */
    static void runScan(SinglePlayerHost host) throws InterruptedException {
        // Stops at idle or after 5000 ticks. The 2 ms sleep while preparing lets the off-thread
        // work advance without spending ticks. The final assertion fails with the status if the
        // scan did not end idle and ready.
        for (int i = 0; i < 5000 && !DropIndexManager.describeStatus().startsWith("idle"); i++) {
            host.tick();
            if (DropIndexManager.describeStatus().startsWith("preparing")) {
                Thread.sleep(2);
            }
        }
        assertTrue(DropIndexManager.describeStatus().startsWith("idle; ready=true"), DropIndexManager.describeStatus());
    }

    /** The messages logged from now on, as the log's appenders receive them. */
    static List<String> captureLog() {
        List<String> lines = new CopyOnWriteArrayList<>();
        // The nanoTime suffix keeps appender names apart. The thread-safe list takes messages from
        // any thread while the test reads it.
        AbstractAppender appender = new AbstractAppender("jobs-" + System.nanoTime(), null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        // updateLoggers makes the new appender take effect on the loggers that already exist.
        context.updateLoggers();
        return lines;
    }

    static ItemStack stack(String item) {
        // Looks up the item by its "minecraft" id.
        return new ItemStack(ForgeRegistries.ITEMS.getValue(ResourceLocations.create("minecraft", item)));
    }

    static DropRecord record(String block, String drop, String scenario, int samples, int hits, int min, int max, double average) {
        // The state name is "Block{minecraft:" plus the block plus "}"; both ids are in the
        // "minecraft" namespace.
        return new DropRecord(ResourceLocations.create("minecraft", block), ResourceLocations.create("minecraft", "blocks/" + block),
                stack(block), stack(drop), "Block{minecraft:" + block + "}", scenario, samples, hits, min, max, average);
    }

    static boolean is(DropRecord record, String block, String drop) {
        // Compares only id paths, without namespaces, for both block and drop.
        return record.getBlockId().m_135815_().equals(block)
                && ForgeRegistries.ITEMS.getKey(record.getDropStack().m_41720_()).m_135815_().equals(drop);
    }

    /** Every field of a record in one line, to compare lists of records. */
    static List<String> keys(List<DropRecord> records) {
        // Joins the ids, both stacks as describeStack prints them with true, state, scenario,
        // samples/hits, count range and average.
        return records.stream().map(r -> String.join("|", r.getBlockId().toString(), r.getLootTable().toString(),
                DropGrouping.describeStack(r.getSourceStack(), true), DropGrouping.describeStack(r.getDropStack(), true),
                r.getStateName(), r.getScenarioName(), r.getSamples() + "/" + r.getHits(),
                r.getMinCount() + "-" + r.getMaxCount(), Double.toString(r.getAverageCount()))).toList();
    }
}
