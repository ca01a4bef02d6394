/*
 * Builds one host in @BeforeAll on a static @TempDir world, with no player joining. The ordered
 * tests then cover what loading the mod registers, resuming a scan from a partial cache, the log
 * filter around a loot simulation, and the public scan, store, codec and text calls. The host and
 * world are shared, so each test runs on whatever state the earlier orders left.
 */
package ixvelia;

import static ixvelia.JobsSupport.is;
import static ixvelia.JobsSupport.keys;
import static ixvelia.JobsSupport.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.host.SinglePlayerHost;

/** The mod as the host loads it, a scan resumed from a partial cache, the quiet log and the public calls; no player joins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsLoadAndCallsTest {
    @TempDir
    static Path world;
    static SinglePlayerHost host;

    @BeforeAll
    static void start() {
        host = new SinglePlayerHost(world, 4);
    }

    @Test
    @Order(1)
    void job1LoadRegistersHandlersLogFilterAndChannel() {
        // Right after loading, the first scan waits 400 ticks, unforced.
        assertTrue(DropIndexManager.describeStatus().startsWith("scheduled; force=false; startsInTicks=400;"), DropIndexManager.describeStatus());

        // Another filter may already sit on the root logger, so a CompositeFilter that contains
        // LootSimulationLogFilter also passes.
        Filter filter = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().getFilter();
        assertTrue(filter instanceof LootSimulationLogFilter
                || filter instanceof CompositeFilter composite && Arrays.stream(composite.getFiltersArray()).anyMatch(LootSimulationLogFilter.class::isInstance));

        List<DropRecord> sent = List.of(record("gravel", "flint", "hand / no tool", 4, 1, 1, 1, 0.25));
        // The records are sent to the host's player, and runAllTasks on the client object runs the
        // queued handling, so the partial recipes are filled before the assertion.
        DropSyncNetwork.sendDrops(host.player, sent);
        Minecraft.m_91087_().runAllTasks();
        assertEquals(keys(sent), keys(RecipeCache.getPartialRecipes()));
    }

    @Test
    @Order(2)
    void job4ScanResumesAPartialCacheWithItsRecords() throws InterruptedException {
        // prepare supplies the real totals and signature. The saved incomplete file therefore
        // matches this scan: 1 block and 1 state processed, 7 scenarios, no failures, cursor at 1,
        // 0, 0.
        DropIndexManager.ScanSession plan = DropIndexManager.ScanSession.prepare(host.server, false, null);
        // The finished scan's recipes must contain this saved record.
        DropRecord kept = record("stone", "apple", "hand / no tool", 4, 4, 1, 1, 1.0);
        DropCacheStore.saveCacheDetailed(host.server, List.of(kept), false, 1, plan.totalBlocks, 1, plan.totalStates, 7,
                plan.totalScenarios, 0, 0, "running", 1, 0, 0, plan.scanSignature);
        List<String> log = JobsSupport.captureLog();
        JobsSupport.runScan(host);
        assertTrue(log.stream().anyMatch(line -> line.startsWith("JEI Drops scan resumed:")), log.toString());
        assertTrue(RecipeCache.getRecipes().stream().anyMatch(r -> is(r, "stone", "apple")));
    }

    @Test
    @Order(3)
    void job7WarningsInsideTheSimulationAreNotLogged() {
        List<String> log = JobsSupport.captureLog();
        // Inside simulate the warning is dropped and the info line kept; a warning logged after it
        // is kept.
        LootSimulationLogFilter.simulate(() -> {
            IxveLiaMod.LOGGER.warn("jobs warn inside");
            IxveLiaMod.LOGGER.info("jobs info inside");
            return null;
        });
        IxveLiaMod.LOGGER.warn("jobs warn after");
        assertEquals(List.of("jobs info inside", "jobs warn after"), log.stream().filter(line -> line.startsWith("jobs ")).toList());
    }

    @Test
    @Order(4)
    void job14PublicCallsScanStoreEncodeAndDescribe() {
        List<String> log = JobsSupport.captureLog();
        // Calls the scanner directly. The completion message must count the same recipes as the
        // returned list, from the 8 blocks this host's world scans.
        List<DropRecord> records = DropScanner.scanAll(host.server);
        assertTrue(log.stream().anyMatch(line -> line.startsWith("JEI Drops scan complete: " + records.size() + " recipes from 8 blocks")), log.toString());
        assertTrue(records.stream().anyMatch(r -> is(r, "stone", "cobblestone") && r.getScenarioName().equals("pickaxe") && r.chance() == 1.0));
        // Air, bedrock and water never yield records.
        assertTrue(records.stream().noneMatch(r -> r.getBlockId().m_135815_().matches("air|bedrock|water")));

        DropCacheStore.saveCache(host.server, records);
        assertEquals(keys(records), keys(DropCacheStore.loadCache(host.server)));
        // Once a complete cache is saved, the partial loader has nothing to return.
        assertNull(DropCacheStore.loadPartialCache(host.server));
        // Encoding and then decoding keeps every field that keys compares.
        assertEquals(keys(records), keys(PayloadCodec.decodeEntries(PayloadCodec.encodeEntries(records))));

        // An id with capitals and a space is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ResourceLocations.create("Not A:valid id"));
        DropRecord flint = record("gravel", "flint", "hand / no tool", 8, 3, 1, 2, 0.5);
        // 3 hits of 8 samples reads "37.5%", the count reads "1-2", and the average 0.5 is printed
        // with two decimals.
        assertEquals(List.of("37.5%", "1-2", "0.50"), List.of(flint.chanceText(), flint.countText(), flint.averageText()));
    }
}
