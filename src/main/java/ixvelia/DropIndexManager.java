/*
 * Builds and serves a block-drop index by sampling loot tables for each block state under several
 * tool scenarios. startScan builds the target list on another thread. Each tick then counts down
 * any scheduled request, promotes a finished preparation to the active session, and lets that
 * session sample one bounded batch. Progress is saved through DropCacheStore with a three-part
 * cursor and a signature, so a later non-forced scan of the same shape can resume. When the walk
 * ends, the grouped records go to RecipeCache, are saved as complete and are sent to players.
 */
package ixvelia;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All scan state is static, so there is at most one scheduled, preparing or active scan at a time.
 * The synchronized static methods and the synchronized(DropIndexManager.class) blocks share one
 * monitor guarding activeScan, preparingScan and scheduledScan.
 */
public final class DropIndexManager {
    /**
     * Caps loop iterations per runBatch call. Every iteration counts, including ones that only
     * roll the cursor to the next state or block, so fewer than this many loot samples may run in
     * a tick.
     */
    private static final int MAX_SCENARIOS_PER_TICK = 512;

    /**
     * A 25 ms wall-clock budget per batch, checked only after each sampled scenario, so one slow
     * sample can overrun it.
     */
    private static final long TICK_BUDGET_NANOS = 25_000_000L;
    /**
     * A mid-scan save also fires when processedBlocks lands on a multiple of this (250, 500,
     * 750...), provided blocks advanced since the last save.
     */
    private static final int SAVE_EVERY_BLOCKS = 250;
    private static final long SAVE_INTERVAL_MILLIS = 10_000L;
    private static final long PROGRESS_LOG_INTERVAL_MILLIS = 5_000L;
    /**
     * Window in which a repeat sync with the same recipe count to the same player is suppressed; a
     * different count is always sent.
     */
    private static final long DUPLICATE_SYNC_WINDOW_MILLIS = 3_000L;
    /**
     * Folded first into the scan signature, so changing this text changes every signature and
     * makes all existing partial caches unresumable.
     */
    private static final String SIGNATURE_SEED = "alpha51-potential-fallback-only-for-unsampleable-v7";
    /**
     * Keyed by player UUID, holding the recipe count and time of the last sync actually sent;
     * entries are never removed here.
     */
    private static final ConcurrentHashMap<UUID, SyncRecord> lastSyncByPlayer = new ConcurrentHashMap<>();
    /**
     * Volatile because isIndexReady reads it without taking the class monitor.
     */
    private static volatile boolean indexReady;
    /**
     * tick moves a request through scheduledScan, then preparingScan (off-thread target build),
     * then activeScan (the session being sampled).
     */
    private static ScanSession activeScan;
    private static PreparationTask preparingScan;
    private static ScheduledScan scheduledScan;

    private DropIndexManager() {
    }

    /**
     * Only records a countdown; the scan is started later by runScheduledScan. A new call replaces
     * an earlier scheduled request but is dropped while a scan is preparing or running.
     */
    public static synchronized void scheduleScan(MinecraftServer server, boolean force, int delayTicks) {
        if (server == null) return;
        if (activeScan != null || preparingScan != null) {
            IxveLiaMod.LOGGER.info("JEI Drops delayed scan request ignored: scan already active. {}", describeStatus());
            return;
        }
        if (!force && indexReady) {
            IxveLiaMod.LOGGER.info("JEI Drops delayed scan skipped: complete cache/index is already ready. Use /ixvelia rescan to force a rebuild.");
            return;
        }

        // Negative delays become 0, so the scan starts on the next tick; e.g. delayTicks 40 logs
        // as ~2.0s at 20 ticks per second.
        int clamped = Math.max(0, delayTicks);
        scheduledScan = new ScheduledScan(server, force, clamped);
        IxveLiaMod.LOGGER.info("JEI Drops scan scheduled: force={}, delay={} ticks (~{}s). Cache path: {}",
                force,
                clamped,
                String.format(Locale.ROOT, "%.1f", clamped / 20.0D),
                DropCacheStore.getCachePath(server));
    }

    /**
     * Returns true only when a new preparation was launched. A pending scheduled request is
     * cleared first, even when this call then declines to start.
     */
    public static synchronized boolean startScan(MinecraftServer server, boolean force) {
        if (server == null) {
            return false;
        }
        scheduledScan = null;
        if (activeScan != null) {
            IxveLiaMod.LOGGER.info("JEI Drops scan request ignored: scan already running. {}", activeScan.describeProgress());
            return false;
        }
        if (!force && indexReady) {
            IxveLiaMod.LOGGER.info("JEI Drops scan request ignored: index is already ready. Use /ixvelia rescan to force a rebuild.");
            return false;
        }
        if (preparingScan != null) {
            IxveLiaMod.LOGGER.info("JEI Drops scan request ignored: target preparation already running. {}", describeStatus());
            return false;
        }

        // A forced scan ignores the partial cache and rebuilds from zero. Otherwise the cache is
        // loaded here on the calling thread and handed to the preparation, which decides whether
        // it can be resumed.
        DropCacheStore.PartialCache partialCache = force ? null : DropCacheStore.loadPartialCache(server);
        // Cleared before preparation, so isIndexReady reports false for the whole rebuild while
        // RecipeCache keeps its previous records until finishScan replaces them.
        indexReady = false;
        // supplyAsync without an executor runs on the common fork-join pool by default. Only the
        // target list and signature are built there; sampling happens later in runBatch.
        CompletableFuture<ScanSession> future = CompletableFuture.supplyAsync(() -> ScanSession.prepare(server, force, partialCache));
        preparingScan = new PreparationTask(server, force, future, System.currentTimeMillis());
        IxveLiaMod.LOGGER.info("JEI Drops scan preparation started off-thread: force={}, cache={}. Loot sampling will begin on the server thread after target preparation completes.",
                force,
                DropCacheStore.getCachePath(server));
        return true;
    }

    /**
     * Runs one step per call in a fixed order: scheduled countdown, then promotion, then one
     * batch. Because promotion comes first, a session promoted in this call also samples its first
     * batch in the same call.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        runScheduledScan(server);
        advancePreparation(server);

        ScanSession session;
        // The session reference is copied under the lock, but the batch itself runs unlocked.
        synchronized (DropIndexManager.class) {
            session = activeScan;
        }

        // A session belongs to the server that prepared it; calls for any other server instance
        // leave it untouched.
        if (session == null || session.server != server) {
            return;
        }

        boolean done;
        try {
            done = session.runBatch();

            // Progress logging and saving use wall-clock milliseconds and are checked once per
            // batch, not per scenario.
            long now = System.currentTimeMillis();
            if (session.shouldLogProgress(now)) {
                IxveLiaMod.LOGGER.info("JEI Drops scan progress: {}", session.describeProgress());
                session.markProgressLogged(now);
            }

            if (session.shouldSave(now)) {
                // Saves the grouped records with status "running" plus the three cursor values and
                // the signature, which restorePartial needs to continue mid-block.
                DropCacheStore.saveCacheDetailed(
                        server,
                        session.snapshotRecipes(),
                        false,
                        session.processedBlocks,
                        session.totalBlocks,
                        session.processedStates,
                        session.totalStates,
                        session.processedScenarios,
                        session.totalScenarios,
                        session.failures,
                        session.suppressedSelfDrops,
                        "running",
                        session.getTargetCursor(),
                        session.getStateCursor(),
                        session.getScenarioCursor(),
                        session.scanSignature);
                // Resets both the time and block baselines so neither save trigger fires again
                // right away.
                session.markSaved(now);
            }
        } catch (Throwable throwable) {
            IxveLiaMod.LOGGER.error("JEI Drops scan crashed. Keeping atomic partial results for debugging/resume if possible. {}",
                    session.describeProgress(), throwable);
            DropCacheStore.saveCacheDetailed(
                    server,
                    session.snapshotRecipes(),
                    false,
                    session.processedBlocks,
                    session.totalBlocks,
                    session.processedStates,
                    session.totalStates,
                    session.processedScenarios,
                    session.totalScenarios,
                    session.failures,
                    session.suppressedSelfDrops,
                    "crashed",
                    session.getTargetCursor(),
                    session.getStateCursor(),
                    session.getScenarioCursor(),
                    session.scanSignature);
            // Clears activeScan only if it still refers to this session, so a session promoted in
            // the meantime is kept.
            synchronized (DropIndexManager.class) {
                if (activeScan == session) {
                    activeScan = null;
                }
            }
            return;
        }

        // finishScan runs only after a batch reports that the cursor has passed the last target.
        if (done) {
            finishScan(session);
        }
    }

    /**
     * Consumes one tick of delay per call; e.g. delayTicks 2 becomes 1, then 0, and the scan
     * starts on the third call. The countdown pauses while another scan is preparing or active.
     */
    private static void runScheduledScan(MinecraftServer server) {
        boolean force;
        boolean startNow = false;

        synchronized (DropIndexManager.class) {
            if (scheduledScan == null || scheduledScan.server != server || activeScan != null || preparingScan != null) {
                return;
            }

            // Readiness is checked again here because a cache may have been primed during the
            // countdown.
            if (!scheduledScan.force && indexReady) {
                IxveLiaMod.LOGGER.info("JEI Drops scheduled scan skipped at execution time: complete cache/index is already ready.");
                scheduledScan = null;
                return;
            }

            if (scheduledScan.delayTicks > 0) {
                // The record is immutable, so each decrement replaces the request with a new one.
                scheduledScan = new ScheduledScan(scheduledScan.server, scheduledScan.force, scheduledScan.delayTicks - 1);
                return;
            }

            force = scheduledScan.force;
            startNow = true;
            scheduledScan = null;
        }

        // startScan is called after leaving the synchronized block and takes the same monitor
        // itself.
        if (startNow) {
            startScan(server, force);
        }
    }

    /**
     * Never blocks: it joins only a future that already reports done, so the ticking thread never
     * waits for preparation.
     */
    private static void advancePreparation(MinecraftServer server) {
        PreparationTask preparation;
        synchronized (DropIndexManager.class) {
            preparation = preparingScan;
        }
        if (preparation == null || preparation.server != server) {
            return;
        }
        if (!preparation.future.isDone()) {
            return;
        }

        ScanSession prepared;
        try {
            // join rethrows a failed preparation as an unchecked exception; the catch logs it and
            // drops the task, so the next request starts a new preparation.
            prepared = preparation.future.join();
        } catch (Throwable throwable) {
            IxveLiaMod.LOGGER.error("JEI Drops scan preparation failed before loot sampling could start.", throwable);
            synchronized (DropIndexManager.class) {
                if (preparingScan == preparation) {
                    preparingScan = null;
                }
            }
            return;
        }

        synchronized (DropIndexManager.class) {
            // Promotes only if this is still the current task and nothing is active; otherwise the
            // prepared session is discarded.
            if (preparingScan != preparation || activeScan != null) {
                return;
            }
            preparingScan = null;
            activeScan = prepared;
        }

        // A fresh scan writes an initial "starting" record with zero progress. A resumed scan
        // skips this so the saved partial progress is not overwritten with zeros.
        if (!prepared.resumed) {
            DropCacheStore.saveCacheDetailed(server, prepared.snapshotRecipes(), false, 0, prepared.totalBlocks, 0, prepared.totalStates, 0,
                    prepared.totalScenarios, 0, 0, "starting", prepared.getTargetCursor(), prepared.getStateCursor(),
                    prepared.getScenarioCursor(), prepared.scanSignature);
        }
        IxveLiaMod.LOGGER.info("JEI Drops scan {}: {} candidate blocks, {} selected states, {} planned scenario evaluations, single dynamic scan mode, max {} representative block-states per block, max {} scenarios/tick, max {}ms/tick. Partial cache: {}",
                prepared.resumed ? "resumed" : "started",
                prepared.totalBlocks,
                prepared.totalStates,
                prepared.totalScenarios,
                DropScanner.MAX_STATES,
                MAX_SCENARIOS_PER_TICK,
                String.format(Locale.ROOT, "%.1f", TICK_BUDGET_NANOS / 1_000_000.0D),
                DropCacheStore.getCachePath(server));
    }

    /**
     * Effective once per session: the identity check under the lock makes a repeat call, or a call
     * for a replaced session, do nothing.
     */
    private static void finishScan(ScanSession session) {
        synchronized (DropIndexManager.class) {
            if (activeScan != session) {
                return;
            }
            activeScan = null;
        }

        // The grouped snapshot, not the raw sampled list, is what gets installed, saved and sent.
        List<DropRecord> scanned = session.snapshotRecipes();
        RecipeCache.setRecipes(scanned);
        // Set only after RecipeCache has received the new records.
        indexReady = true;
        DropCacheStore.saveCacheWithCounts(
                session.server,
                scanned,
                session.processedBlocks,
                session.totalBlocks,
                session.processedStates,
                session.totalStates,
                session.processedScenarios,
                session.totalScenarios,
                session.failures,
                session.suppressedSelfDrops,
                session.getTargetCursor(),
                session.getStateCursor(),
                session.getScenarioCursor(),
                session.scanSignature);
        // Pushes the fresh records to each ServerPlayer the server yields here, since their
        // earlier sync may have carried an older cache or nothing.
        for (ServerPlayer player : session.server.m_6846_().m_11314_()) {
            DropSyncNetwork.sendDrops(player, scanned);
        }

        // Raw sampled entries minus grouped records; e.g. 12000 entries grouped into 9500 records
        // logs 2500 compacted away.
        int compactedAway = session.recipes.size() - scanned.size();
        IxveLiaMod.LOGGER.info("JEI Drops scan finished: {} compacted recipes from {} sampled recipe entries, {} equivalent scenario entries compacted away, {} blocks, {} states, {} scenario evaluations, {} skipped states, {} exact self-drops suppressed, {} ms. Synced to {} players.",
                scanned.size(),
                session.recipes.size(),
                compactedAway,
                session.processedBlocks,
                session.processedStates,
                session.processedScenarios,
                session.skippedStates,
                session.suppressedSelfDrops,
                session.elapsedMillis(),
                session.server.m_6846_().m_11309_());
        // The per-group failure breakdown is logged only at trace level, and only when at least
        // one sample failed.
        if (!session.skipSummary.isEmpty()) {
            IxveLiaMod.LOGGER.trace("JEI Drops simulated-context skip summary: {}", session.failureSummary());
        }
    }

    /**
     * Only a non-empty loaded list marks the index ready; an empty result leaves indexReady as it
     * was.
     */
    public static void primeIndexFromCache(MinecraftServer server) {
        Path cachePath = DropCacheStore.getCachePath(server);
        IxveLiaMod.LOGGER.info("JEI Drops cache path: {}", cachePath);
        List<DropRecord> cached = DropCacheStore.loadCache(server);
        if (!cached.isEmpty()) {
            RecipeCache.setRecipes(cached);
            indexReady = true;
            IxveLiaMod.LOGGER.info("JEI Drops index primed from cache: {} recipes. Cache schema and scan algorithm matched this build. A forced /ixvelia rescan will rebuild it from current loot tables.", cached.size());
        } else {
            IxveLiaMod.LOGGER.info("JEI Drops cache not loaded; no complete usable cache found at {}", cachePath);
        }
    }

    /**
     * Sends whatever RecipeCache holds, which during a rebuild is the last complete set. With
     * nothing cached, the player gets only a chat message saying whether a scan is running or
     * scheduled.
     */
    public static void syncIndexTo(ServerPlayer player) {
        if (player == null) {
            return;
        }

        List<DropRecord> recipes = RecipeCache.getRecipes();
        if (!recipes.isEmpty()) {
            long now = System.currentTimeMillis();
            UUID playerId = player.m_20148_();
            SyncRecord previous = lastSyncByPlayer.get(playerId);
            // Suppression needs a previous record, the same recipe count and under 3000 ms
            // elapsed. With 800 recipes, syncs at t=0 and t=2500 send once; the suppressed one
            // does not update the record, so a sync at t=3100 sends again.
            if (previous != null
                    && previous.recipeCount() == recipes.size()
                    && now - previous.timeMillis() < DUPLICATE_SYNC_WINDOW_MILLIS) {
                IxveLiaMod.LOGGER.debug("Suppressed duplicate JEI Drops index sync to {}: {} recipes",
                        player.m_36316_().getName(), recipes.size());
                return;
            }

            // The record is written before sending, so the window is measured from this sync.
            lastSyncByPlayer.put(playerId, new SyncRecord(recipes.size(), now));
            IxveLiaMod.LOGGER.info("Sending JEI Drops index to {}: {} recipes{}",
                    player.m_36316_().getName(), recipes.size(), isScanActive() ? " (scan still running; this may be the previous complete cache)" : "");
            DropSyncNetwork.sendDrops(player, recipes);
            if (isScanActive()) {
                player.m_213846_(Component.m_237113_("JEI Drops is rebuilding its drop index; JEI currently uses the last complete cache and will auto-refresh when the scan finishes. " + describeStatus()));
            }
        } else if (isScanActive()) {
            String message = "JEI Drops is still building its first drop index; JEI drop recipes will sync automatically when it finishes. " + describeStatus();
            IxveLiaMod.LOGGER.info("JEI Drops index not sent to {} yet; {}", player.m_36316_().getName(), describeStatus());
            player.m_213846_(Component.m_237113_(message));
        } else if (scheduledScan != null) {
            player.m_213846_(Component.m_237113_("JEI Drops has scheduled its first drop scan; JEI drop recipes will sync automatically after it finishes. " + describeStatus()));
        }
    }

    /**
     * Returns the simulation flag from LootSimulationLogFilter.
     */
    public static boolean isSimulating() {
        return LootSimulationLogFilter.isSimulating();
    }

    /**
     * Installs the log filter if needed, then runs the action through
     * LootSimulationLogFilter.simulate and returns its result.
     */
    public static <T> T runGuarded(Supplier<T> action) {
        LootSimulationLogFilter.installIfNeeded();
        return LootSimulationLogFilter.simulate(action);
    }

    /**
     * True during both the off-thread preparation and the sampling phase; a scan that is only
     * scheduled does not count.
     */
    public static synchronized boolean isScanActive() {
        return activeScan != null || preparingScan != null;
    }

    public static boolean isIndexReady() {
        return indexReady;
    }

    /**
     * Reports the furthest phase: active progress first, then preparation, then the scheduled
     * countdown, then idle with the readiness flag and cached recipe count.
     */
    public static synchronized String describeStatus() {
        if (activeScan == null) {
            if (preparingScan != null) {
                long elapsed = System.currentTimeMillis() - preparingScan.startedAt;
                return String.format(Locale.ROOT, "preparing target list; force=%s; ready=%s; indexedRecipes=%d; elapsed=%dms", preparingScan.force, indexReady, RecipeCache.countRecipes(), elapsed);
            }
            if (scheduledScan != null) {
                return String.format(Locale.ROOT, "scheduled; force=%s; startsInTicks=%d; ready=%s; indexedRecipes=%d", scheduledScan.force, scheduledScan.delayTicks, indexReady, RecipeCache.countRecipes());
            }
            return indexReady ? String.format(Locale.ROOT, "idle; ready=true; indexedRecipes=%d", RecipeCache.countRecipes()) : String.format(Locale.ROOT, "idle; ready=false; indexedRecipes=%d", RecipeCache.countRecipes());
        }
        return activeScan.describeProgress();
    }

    public static Component statusComponent() {
        return Component.m_237113_("JEI Drops: " + describeStatus());
    }

    record ScheduledScan(MinecraftServer server, boolean force, int delayTicks) {
    }

    /**
     * startedAt is wall-clock milliseconds and is used only for the elapsed time in
     * describeStatus.
     */
    record PreparationTask(MinecraftServer server, boolean force, CompletableFuture<ScanSession> future, long startedAt) {
    }

    record SyncRecord(int recipeCount, long timeMillis) {
    }

    /**
     * One sampleable block: its registry key, its loot table id, the item stack passed to the
     * sampler, its selected states and the tool scenarios tried for each state.
     */
    record ScanTarget(ResourceLocation key, ResourceLocation lootTable, ItemStack stack, List<BlockState> states, List<ToolOption> scenarios) {
    }

    /**
     * Walks targets with a three-level cursor (target, state, scenario) and collects raw
     * DropRecord entries. The cursor position plus the processed counters are what gets saved and
     * later restored.
     */
    static final class ScanSession {
        final MinecraftServer server;
        private final ServerLevel level;
        private final List<ScanTarget> targets;
        final List<DropRecord> recipes = new ArrayList<>();
        private final long startedAtMillis = System.currentTimeMillis();
        final String scanSignature;
        /**
         * Set only when restorePartial accepts a cache; it suppresses the "starting" save and
         * changes the log wording.
         */
        boolean resumed;

        /**
         * Totals cover only prepared targets, not every registry block; totalScenarios is the sum
         * over targets of states times scenarios.
         */
        final int totalBlocks;
        final int totalStates;
        final int totalScenarios;
        /**
         * Each cursor stays at most the size of its list. An index equal to the size means that
         * level is exhausted, and the next runBatch iteration rolls it over.
         */
        private int cursorTarget;
        private int cursorState;
        private int cursorScenario;
        int processedBlocks;
        int processedStates;
        int processedScenarios;
        int skippedStates;
        int failures;
        int suppressedSelfDrops;
        final Map<String, Integer> skipSummary = new LinkedHashMap<>();
        private long lastProgressMillis = startedAtMillis;
        private long lastSaveMillis = startedAtMillis;
        /**
         * processedBlocks at the last save; the block-multiple save rule fires only after
         * processedBlocks moves past it.
         */
        private int lastSaveBlocks;
        private String currentTarget = "<not started>";

        private ScanSession(MinecraftServer server, ServerLevel level, List<ScanTarget> targets, int skippedStates, int totalStates, int totalScenarios, String scanSignature) {
            this.server = server;
            this.level = level;
            this.targets = targets;
            this.totalBlocks = targets.size();
            this.totalStates = totalStates;
            this.totalScenarios = totalScenarios;
            this.skippedStates = skippedStates;
            this.scanSignature = scanSignature;
        }

        /**
         * Iterates the block registry and keeps blocks with a usable loot table, a non-empty block
         * item and at least one selected state and one scenario. Each kept block is hashed into
         * the signature in registry order. The session is then built and tries to resume from the
         * given cache, which may be null.
         */
        static ScanSession prepare(MinecraftServer server, boolean force, DropCacheStore.PartialCache partialCache) {
            long startedAt = System.nanoTime();
            List<ScanTarget> targets = new ArrayList<>();
            int skippedStates = 0;
            int totalStates = 0;
            int totalScenarios = 0;
            int maxStatesPerBlock = 0;
            int maxScenariosPerBlock = 0;
            // The 64-bit FNV offset basis; the seed string is folded in before any block.
            long hash = 0xcbf29ce484222325L;
            hash = fnvHash(hash, SIGNATURE_SEED);

            for (Block block : ForgeRegistries.BLOCKS) {
                // Blocks that fail any of these checks are left out of both the targets and the
                // signature.
                if (block == Blocks.f_50016_) {
                    continue;
                }
                ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
                if (key == null) {
                    continue;
                }
                ResourceLocation lootTable = block.m_60589_();
                if (lootTable == null || BuiltInLootTables.f_78712_.equals(lootTable)) {
                    continue;
                }
                ItemStack stack = DropScanner.blockItemFor(block);
                if (stack.m_41619_()) {
                    continue;
                }

                List<BlockState> allStates = block.m_49965_().m_61056_();
                List<BlockState> states = DropScanner.selectStates(block);
                List<ToolOption> scenarios = ToolOption.toolsFor(block);
                // Counted before the empty check, so unselected states of blocks later dropped for
                // having no scenarios still add to skippedStates.
                skippedStates += Math.max(0, allStates.size() - states.size());
                if (states.isEmpty() || scenarios.isEmpty()) {
                    continue;
                }

                totalStates += states.size();
                // E.g. a block with 3 selected states and 4 scenarios adds 3 to totalStates and 12
                // to totalScenarios.
                totalScenarios += states.size() * scenarios.size();
                maxStatesPerBlock = Math.max(maxStatesPerBlock, states.size());
                maxScenariosPerBlock = Math.max(maxScenariosPerBlock, scenarios.size());
                targets.add(new ScanTarget(key, lootTable, stack, List.copyOf(states), List.copyOf(scenarios)));
                // Only the key, the loot table id and the two counts enter the hash, so different
                // states with the same counts keep the same signature.
                hash = fnvHash(hash, key.toString());
                hash = fnvHash(hash, lootTable.toString());
                hash = fnvHash(hash, Integer.toString(states.size()));
                hash = fnvHash(hash, Integer.toString(scenarios.size()));
            }

            String scanSignature = Long.toUnsignedString(hash, 16);
            long elapsedMillis = (System.nanoTime() - startedAt) / 1_000_000L;
            IxveLiaMod.LOGGER.info("Prepared JEI Drops dynamic scan target list: {} blocks, {} selected states, {} planned scenario evaluations, maxStatesPerBlockSeen={}, maxScenariosPerBlockSeen={}, {} skipped unselected states, force={}, signature={}, {} ms",
                    targets.size(),
                    totalStates,
                    totalScenarios,
                    maxStatesPerBlock,
                    maxScenariosPerBlock,
                    skippedStates,
                    force,
                    scanSignature,
                    elapsedMillis);
            ScanSession session = new ScanSession(server, server.m_129783_(), targets, skippedStates, totalStates, totalScenarios, scanSignature);
            session.restorePartial(partialCache);
            return session;
        }

        /**
         * FNV-1a over UTF-16 chars: each char is xored in and the result multiplied by the 64-bit
         * FNV prime, with long overflow wrapping.
         */
        private static long fnvHash(long hash, String value) {
            for (int i = 0; i < value.length(); i++) {
                hash ^= value.charAt(i);
                hash *= 0x100000001b3L;
            }
            return hash;
        }

        /**
         * Accepts the cache only if the signature and all three totals match and no cursor field
         * is negative. Any mismatch is logged and the session starts from zero.
         */
        private void restorePartial(DropCacheStore.PartialCache partialCache) {
            if (partialCache == null) {
                return;
            }
            if (!scanSignature.equals(partialCache.getScanSignature())) {
                IxveLiaMod.LOGGER.info("Ignoring JEI Drops partial cache: scan signature changed. cached={}, current={}",
                        partialCache.getScanSignature(), scanSignature);
                return;
            }
            if (partialCache.getTotalBlocks() != totalBlocks
                    || partialCache.getTotalStates() != totalStates
                    || partialCache.getTotalPlannedScenarios() != totalScenarios) {
                IxveLiaMod.LOGGER.info("Ignoring JEI Drops partial cache: scan shape changed. cached blocks/states/scenarios={}/{}/{}, current={}/{}/{}",
                        partialCache.getTotalBlocks(), partialCache.getTotalStates(), partialCache.getTotalPlannedScenarios(),
                        totalBlocks, totalStates, totalScenarios);
                return;
            }
            if (partialCache.getCursorTargetIndex() < 0
                    || partialCache.getCursorStateIndex() < 0
                    || partialCache.getCursorScenarioIndex() < 0) {
                IxveLiaMod.LOGGER.info("Ignoring JEI Drops partial cache: it has no resumable cursor fields.");
                return;
            }

            // Saved raw records are kept, and new samples are appended after them.
            recipes.addAll(partialCache.getRecipes());
            // Cursors are clamped into range; e.g. a saved state index of 7 for a target with 4
            // states becomes 4, which runBatch treats as that target being done.
            cursorTarget = Math.min(partialCache.getCursorTargetIndex(), Math.max(0, targets.size()));
            if (cursorTarget >= targets.size()) {
                cursorState = 0;
                cursorScenario = 0;
            } else {
                ScanTarget target = targets.get(cursorTarget);
                cursorState = Math.min(partialCache.getCursorStateIndex(), Math.max(0, target.states.size()));
                cursorScenario = Math.min(partialCache.getCursorScenarioIndex(), Math.max(0, target.scenarios.size()));
            }
            // Counters are capped at their totals and failure counts floored at zero, so a
            // restored count never exceeds its total.
            processedBlocks = Math.min(partialCache.getProcessedBlocks(), totalBlocks);
            processedStates = Math.min(partialCache.getProcessedStates(), totalStates);
            processedScenarios = Math.min(partialCache.getProcessedScenarios(), totalScenarios);
            failures = Math.max(0, partialCache.getFailures());
            suppressedSelfDrops = Math.max(0, partialCache.getSuppressedSelfDrops());
            // Aligns the save baseline with the restored count, so resuming exactly on a multiple
            // of 250 blocks does not trigger an immediate save.
            lastSaveBlocks = processedBlocks;
            currentTarget = cursorTarget < targets.size() ? targets.get(cursorTarget).key().toString() : "<resumed at end>";
            resumed = true;
            IxveLiaMod.LOGGER.info("Resuming JEI Drops partial scan: {} recipes, blocks={}/{}, states={}/{}, scenarios={}/{}, cursor={}/{}/{}, failures={}, suppressedSelfDrops={}",
                    recipes.size(), processedBlocks, totalBlocks, processedStates, totalStates, processedScenarios, totalScenarios,
                    cursorTarget, cursorState, cursorScenario, failures, suppressedSelfDrops);
        }

        /**
         * Returns true once the cursor passes the last target, and false when the iteration cap or
         * time budget ends the batch first. Each call continues exactly where the previous one
         * stopped.
         */
        boolean runBatch() {
            int scenariosThisTick = 0;
            long batchStartNanos = System.nanoTime();

            // The post-increment allows 512 iterations, and an iteration that only rolls a cursor
            // over still uses one.
            while (scenariosThisTick++ < MAX_SCENARIOS_PER_TICK) {
                if (cursorTarget >= targets.size()) {
                    return true;
                }

                ScanTarget target = targets.get(cursorTarget);
                currentTarget = target.key.toString();

                // With 2 states and 3 scenarios, the order is (0,0),(0,1),(0,2), one rollover
                // step, (1,0),(1,1),(1,2), one rollover step, then a step that moves to the next
                // target and counts the block.
                if (cursorState >= target.states.size()) {
                    cursorTarget++;
                    cursorState = 0;
                    cursorScenario = 0;
                    processedBlocks++;
                    continue;
                }

                BlockState state = target.states.get(cursorState);
                if (cursorScenario >= target.scenarios.size()) {
                    cursorScenario = 0;
                    cursorState++;
                    processedStates++;
                    continue;
                }

                // The scenario index advances before sampling, so a sample that throws is recorded
                // once and is not retried on resume.
                ToolOption scenario = target.scenarios.get(cursorScenario++);
                try {
                    // The loot table is looked up again for every scenario rather than once per
                    // target.
                    LootTable table = server.m_278653_().m_278676_(target.lootTable);
                    DropScanner.SampleResult result = DropScanner.sampleDetailed(level, table, target.key, target.lootTable, target.stack, state, state.toString(), scenario);
                    recipes.addAll(result.getDrops());
                    suppressedSelfDrops += result.getSuppressed();
                } catch (Throwable throwable) {
                    recordFailure(target, state, scenario, throwable);
                }
                // Failed samples count as processed too, so the processed counts can reach their
                // planned totals.
                processedScenarios++;

                // Checked only after a sample, so rollover steps never end a batch.
                if (System.nanoTime() - batchStartNanos >= TICK_BUDGET_NANOS) {
                    break;
                }
            }

            return false;
        }

        /**
         * Groups failures under a key made of the block key's m_135827_ value, a category and the
         * message, so repeated identical failures only raise a count.
         */
        private void recordFailure(ScanTarget target, BlockState state, ToolOption scenario, Throwable throwable) {
            failures++;
            String message = throwable.getMessage() == null ? "" : throwable.getMessage();
            // A NoSuchElementException whose message mentions minecraft:block_entity gets its own
            // category; other throwables are grouped by simple class name.
            String category = throwable instanceof NoSuchElementException && message.contains("minecraft:block_entity")
                    ? "Missing BLOCK_ENTITY loot param" : throwable.getClass().getSimpleName();
            String key = target.key.m_135827_() + ":" + category + ":" + (message.isBlank() ? "<no message>" : message);
            skipSummary.merge(key, 1, Integer::sum);
        }

        /**
         * Lists groups in first-seen order and stops after 8; e.g. 11 groups give 8 entries
         * followed by "; ... 3 more groups".
         */
        String failureSummary() {
            StringBuilder builder = new StringBuilder();
            int emitted = 0;
            for (Map.Entry<String, Integer> entry : skipSummary.entrySet()) {
                if (emitted++ > 0) builder.append("; ");
                builder.append(entry.getKey()).append("=").append(entry.getValue());
                if (emitted >= 8 && skipSummary.size() > emitted) {
                    builder.append("; ... ").append(skipSummary.size() - emitted).append(" more groups");
                    break;
                }
            }
            return builder.toString();
        }

        /**
         * Regrouped from the full raw list on every call, so each save and finishScan pays for a
         * full grouping.
         */
        List<DropRecord> snapshotRecipes() {
            return DropGrouping.group(recipes);
        }

        boolean shouldLogProgress(long now) {
            return now - lastProgressMillis >= PROGRESS_LOG_INTERVAL_MILLIS;
        }

        void markProgressLogged(long now) {
            lastProgressMillis = now;
        }

        /**
         * No save happens until at least one record exists. After that, a save is due on a fresh
         * multiple of SAVE_EVERY_BLOCKS or 10 s after the last save.
         */
        boolean shouldSave(long now) {
            if (recipes.isEmpty()) {
                return false;
            }
            if (processedBlocks > lastSaveBlocks && processedBlocks % SAVE_EVERY_BLOCKS == 0) {
                return true;
            }
            return now - lastSaveMillis >= SAVE_INTERVAL_MILLIS;
        }

        void markSaved(long now) {
            lastSaveMillis = now;
            lastSaveBlocks = processedBlocks;
        }

        long elapsedMillis() {
            return System.currentTimeMillis() - startedAtMillis;
        }

        int getTargetCursor() {
            return cursorTarget;
        }

        int getStateCursor() {
            return cursorState;
        }

        int getScenarioCursor() {
            return cursorScenario;
        }

        /**
         * Percentage is by scenarios, and 100% when none were planned; e.g. 2500 of 10000 gives
         * 25.0%.
         */
        String describeProgress() {
            double percent = totalScenarios <= 0 ? 100.0D : (100.0D * processedScenarios / totalScenarios);
            return String.format(Locale.ROOT, "running%s; %.1f%%; blocks=%d/%d; states=%d/%d; scenarios=%d/%d; recipes=%d; suppressedSelfDrops=%d; skippedStates=%d; current=%s; cursor=%d/%d/%d; elapsed=%dms; cache=%s",
                    resumed ? "/resumed" : "",
                    percent,
                    processedBlocks,
                    totalBlocks,
                    processedStates,
                    totalStates,
                    processedScenarios,
                    totalScenarios,
                    recipes.size(),
                    suppressedSelfDrops,
                    skippedStates,
                    currentTarget,
                    cursorTarget,
                    cursorState,
                    cursorScenario,
                    elapsedMillis(),
                    DropCacheStore.getCachePath(server));
        }
    }
}
