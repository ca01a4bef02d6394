/*
 * Keeps log messages at WARN or more severe from being written while loot is being simulated, by
 * attaching one shared filter instance everywhere log4j consults filters. A caller wraps the work
 * in simulate, which sets a per-thread flag and pushes forward a time window that is shared across
 * threads. install attaches the filter to the root logger, every named logger config, every
 * appender and each logger's appender controls, then refreshes the loggers. filter then denies an
 * event at WARN or above if it comes from a simulating thread, or if it falls inside the window
 * and its thread name looks like a server thread.
 */
package ixvelia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderControl;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;

public final class LootSimulationLogFilter extends AbstractFilter {
    /**
     * Single shared instance; the identity-keyed visited map in install keeps it from being added
     * to the same target twice in one call.
     */
    private static final LootSimulationLogFilter INSTANCE = new LootSimulationLogFilter();
    /**
     * Set to true only inside simulate and restored afterwards, so it never stays true on a thread
     * after the supplier returns or throws.
     */
    private static final ThreadLocal<Boolean> SIMULATING = ThreadLocal.withInitial(() -> false);

    /**
     * Becomes true only after install finishes without throwing, so installIfNeeded retries on its
     * next call after a failed install.
     */
    private static volatile boolean installed;
    /**
     * Both window bounds are compared against each event's timestamp by threads other than the
     * simulating one; the end bound only ever moves forward through Math.max.
     */
    private static volatile long quietWindowStartMillis;
    private static volatile long quietWindowEndMillis;

    private LootSimulationLogFilter() {
        // Passes DENY and NEUTRAL to the base class as match and mismatch results; the
        // filter(LogEvent) override below returns its own results directly.
        super(Result.DENY, Result.NEUTRAL);
    }

    public static boolean isSimulating() {
        return Boolean.TRUE.equals(SIMULATING.get());
    }

    public static <T> T simulate(Supplier<T> supplier) {
        // Saving the prior flag lets nested simulate calls restore true rather than false when an
        // inner call finishes.
        boolean previous = Boolean.TRUE.equals(SIMULATING.get());
        long now = System.currentTimeMillis();
        // Events from server threads inside this time window are treated as part of the simulation too.
        quietWindowStartMillis = Math.max(0L, now - 50L);
        quietWindowEndMillis = Math.max(quietWindowEndMillis, now + 1500L);
        SIMULATING.set(true);
        try {
            return supplier.get();
        } finally {
            // Runs even when the supplier throws, so late warnings from server threads for up to
            // 1.5 s after the work are still quiet.
            quietWindowEndMillis = Math.max(quietWindowEndMillis, System.currentTimeMillis() + 1500L);
            SIMULATING.set(previous);
        }
    }

    /**
     * Synchronized so two concurrent installs do not modify the configuration at the same time;
     * the visited map is new on each call, so it prevents repeats only within one call.
     */
    public static synchronized void install() {
        try {
            // If the context is not a log4j-core LoggerContext the cast throws; the catch below
            // logs this at debug and leaves installed false.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Configuration configuration = context.getConfiguration();
            IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();

            addFilterToLogger(configuration.getRootLogger(), visited);
            for (LoggerConfig loggerConfig : configuration.getLoggers().values()) {
                addFilterToLogger(loggerConfig, visited);
            }
            for (Appender appender : configuration.getAppenders().values()) {
                addFilterToAppender(appender, visited);
            }
            addFilterToConfiguration(configuration, visited);

            // Makes the loggers pick up the changed logger configs.
            context.updateLoggers();
            installed = true;
            IxveLiaMod.LOGGER.debug("Installed/refreshed JEI Drops quiet loot-simulation log filter.");
        } catch (Throwable throwable) {
            IxveLiaMod.LOGGER.debug("Failed to install JEI Drops quiet loot-simulation log filter", throwable);
        }
    }

    public static void installIfNeeded() {
        if (!installed) {
            install();
        }
    }

    private static void addFilterToLogger(LoggerConfig loggerConfig, Map<Object, Boolean> visited) {
        // put returns the previous mapping, so a non-null result means this config was already
        // handled.
        if (loggerConfig == null || visited.put(loggerConfig, Boolean.TRUE) != null) {
            return;
        }
        loggerConfig.addFilter(INSTANCE);
    }

    private static void addFilterToAppender(Appender appender, Map<Object, Boolean> visited) {
        if (appender == null || visited.put(appender, Boolean.TRUE) != null) {
            return;
        }
        // The Appender interface declares no addFilter, so the method is looked up reflectively.
        addFilterReflectively(appender);
    }

    private static void addFilterToConfiguration(Configuration configuration, Map<Object, Boolean> visited) {
        // Configurations that do not extend AbstractConfiguration get no appender-control filters.
        if (!(configuration instanceof AbstractConfiguration abstractConfiguration)) {
            return;
        }
        for (LoggerConfig loggerConfig : abstractConfiguration.getLoggers().values()) {
            addFilterToAppenderControls(loggerConfig, visited);
        }
        addFilterToAppenderControls(abstractConfiguration.getRootLogger(), visited);
    }

    private static void addFilterToAppenderControls(LoggerConfig loggerConfig, Map<Object, Boolean> visited) {
        if (loggerConfig == null) {
            return;
        }
        try {
            // The logger's appender controls are only reachable through its private "appenders" field.
            Field appenders = LoggerConfig.class.getDeclaredField("appenders");
            appenders.setAccessible(true);
            Object value = appenders.get(loggerConfig);
            // Anything other than a Map in the field is left alone.
            if (!(value instanceof Map<?, ?> appenderMap)) {
                return;
            }
            for (Object controlValue : appenderMap.values()) {
                if (controlValue instanceof AppenderControl control && visited.put(control, Boolean.TRUE) == null) {
                    addFilterReflectively(control);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void addFilterReflectively(Object target) {
        if (target == null) {
            return;
        }
        try {
            Class<?> type = target.getClass();
            // getDeclaredMethod sees only methods declared on that exact class, so the loop climbs
            // superclasses and stops at the first class declaring addFilter(Filter); if none
            // declares it, nothing is added.
            while (type != null) {
                try {
                    Method addFilter = type.getDeclaredMethod("addFilter", Filter.class);
                    addFilter.setAccessible(true);
                    addFilter.invoke(target, INSTANCE);
                    return;
                } catch (NoSuchMethodException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public Result filter(LogEvent event) {
        // A null event is passed through rather than denied.
        if (event == null) {
            return Result.NEUTRAL;
        }

        if (isQuietEvent(event)) {
            Level level = event.getLevel();
            // True for WARN, ERROR and FATAL, so INFO and DEBUG messages still pass during a
            // simulation.
            if (level.isMoreSpecificThan(Level.WARN)) {
                return Result.DENY;
            }
        }

        return Result.NEUTRAL;
    }

    private static boolean isQuietEvent(LogEvent event) {
        // The per-thread flag wins regardless of timestamp or thread name.
        if (isSimulating()) {
            return true;
        }
        // Uses the event's own timestamp rather than the current time, so an event is judged by
        // when it was logged.
        long now = event.getTimeMillis();
        if (now < quietWindowStartMillis || now > quietWindowEndMillis) {
            return false;
        }
        String threadName = event.getThreadName();
        // A null name counts as a server thread, and any name containing "Server" matches, which
        // already covers "Server thread".
        return threadName == null || threadName.equals("Server thread") || threadName.contains("Server");
    }
}
