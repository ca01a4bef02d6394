/*
 * Checks the log4j filter that LootSimulationLogFilter installs on the root logger. Each test
 * builds a bare event with only a level, thread name and timestamp, then reads the Result the
 * filter returns. WARN and ERROR are expected to be denied while simulate runs on the calling
 * thread, and denied for "Server thread" events near the latest simulation; everything else stays
 * NEUTRAL. The filter field is looked up once before all tests and shared by them.
 */
package ixvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Filter.Result;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogFilterRulesTest {
    static Filter filter;

    @BeforeAll
    static void install() {
        LootSimulationLogFilter.install();
        // The root logger may hold the filter directly or inside a CompositeFilter with others;
        // the first LootSimulationLogFilter is taken, and orElseThrow fails setup when there is
        // none.
        Filter installed = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().getFilter();
        filter = installed instanceof CompositeFilter composite
                ? Arrays.stream(composite.getFiltersArray()).filter(f -> f instanceof LootSimulationLogFilter).findFirst().orElseThrow()
                : installed;
        assertTrue(filter instanceof LootSimulationLogFilter);
    }

    private static Result decide(Level level, String thread, long time) {
        return filter.filter(Log4jLogEvent.newBuilder().setLevel(level).setThreadName(thread).setTimeMillis(time).build());
    }

    @Test
    void simulatingThreadLosesWarnAndErrorOnly() {
        // The event names thread "Worker-3", but decide runs on the test thread inside simulate,
        // so DENY is expected from the calling thread's simulation state, not from the name.
        assertEquals(Result.DENY, LootSimulationLogFilter.simulate(() -> decide(Level.WARN, "Worker-3", 0L)));
        assertEquals(Result.DENY, LootSimulationLogFilter.simulate(() -> decide(Level.ERROR, "Worker-3", 0L)));
        assertEquals(Result.NEUTRAL, LootSimulationLogFilter.simulate(() -> decide(Level.INFO, "Worker-3", 0L)));
    }

    @Test
    void serverThreadIsQuietOnlyInsideTheWindow() {
        // An empty simulation marks the current time; only "Server thread" WARN at that time is
        // expected to be quieted, and events one minute before or after fall outside the window.
        LootSimulationLogFilter.simulate(() -> null);
        long now = System.currentTimeMillis();
        assertEquals(Result.DENY, decide(Level.WARN, "Server thread", now));
        assertEquals(Result.NEUTRAL, decide(Level.INFO, "Server thread", now));
        assertEquals(Result.NEUTRAL, decide(Level.WARN, "Render thread", now));
        assertEquals(Result.NEUTRAL, decide(Level.WARN, "Server thread", now + 60_000L));
        assertEquals(Result.NEUTRAL, decide(Level.WARN, "Server thread", now - 60_000L));
    }

    @Test
    void nestedSimulationRestoresTheOuterFlag() {
        // The inner simulate ends inside the outer one, yet the flag is still expected true, so it
        // is restored to its earlier value rather than cleared.
        assertTrue(LootSimulationLogFilter.simulate(() -> {
            LootSimulationLogFilter.simulate(() -> null);
            return LootSimulationLogFilter.isSimulating();
        }));
        // The body's exception is expected to leave simulate unchanged in type, with the flag
        // reset to false afterwards.
        assertThrows(IllegalStateException.class, () -> LootSimulationLogFilter.simulate(() -> {
            throw new IllegalStateException();
        }));
        assertFalse(LootSimulationLogFilter.isSimulating());
    }
}
