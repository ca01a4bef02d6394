/*
 * Checks the drop scanner's rules against the registry and loot data that a MinecraftServer over a
 * temporary world supplies. The rules covered are which block states are sampled, which tools each
 * block is tried with and their counts, and how block-entity loot is kept to the bare hand.
 * Further tests cover when a saved partial scan may resume and how scheduling and starting scans
 * interact with ticking. DropIndexManager keeps static state, so the scheduling test drives it
 * step by step: it primes a ready index from a saved cache and toggles a datapack that makes
 * stone's loot table slow.
 */
package ixvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanRulesTest {
    /**
     * A fresh directory per test, so each server has its own world and datapacks.
     */
    @TempDir
    Path world;

    private static Block block(String id) {
        return ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(id));
    }

    private static List<String> names(List<ToolOption> tools) {
        return tools.stream().map(ToolOption::name).toList();
    }

    @Test
    void selectsAllFewStatesElseDefaultPlusSelectorMaxima() {
        Block wheat = block("wheat");
        // Wheat's states from m_61056_ are expected back in full and in that order.
        assertEquals(wheat.m_49965_().m_61056_(), DropScanner.selectStates(wheat));

        // Bee nest: the default state first, then four more, all at honey_level 5.
        List<BlockState> nest = DropScanner.selectStates(block("bee_nest"));
        assertEquals(5, nest.size());
        assertEquals(block("bee_nest").m_49966_(), nest.get(0));
        assertTrue(nest.subList(1, 5).stream().allMatch(s -> "5".equals(s.valueName("honey_level"))));

        // Glass pane: the list is capped at MAX_STATES, default first, and entries 1 to 7 all have
        // east set to true.
        List<BlockState> pane = DropScanner.selectStates(block("glass_pane"));
        assertEquals(DropScanner.MAX_STATES, pane.size());
        assertEquals(block("glass_pane").m_49966_(), pane.get(0));
        assertTrue(pane.subList(1, 8).stream().allMatch(s -> "true".equals(s.valueName("east"))));

        Block leaves = block("oak_leaves");
        // Leaves have 28 states, yet only the default is expected, so a large state count alone
        // adds no picks.
        assertEquals(28, leaves.m_49965_().m_61056_().size());
        assertEquals(List.of(leaves.m_49966_()), DropScanner.selectStates(leaves));
    }

    @Test
    void toolsFollowTheBlockTags() {
        List<ToolOption> stone = ToolOption.toolsFor(block("stone"));
        // In all four cases the list starts with hand, shears and a silk touch tool, then the
        // block's tagged tool and, for stone and leaves, three fortune levels.
        assertEquals(List.of("hand / no tool", "shears", "silk touch pickaxe", "pickaxe",
                "fortune I pickaxe", "fortune II pickaxe", "fortune III pickaxe"), names(stone));
        assertEquals(List.of(4, 4, 2, 4, 8, 8, 16), stone.stream().map(ToolOption::count).toList());

        List<ToolOption> leaves = ToolOption.toolsFor(block("oak_leaves"));
        assertEquals(List.of("hand / no tool", "shears", "silk touch hoe", "hoe",
                "fortune I hoe", "fortune II hoe", "fortune III hoe"), names(leaves));
        // For leaves, shears and silk touch keep 4 while hand, hoe and each fortune hoe get 768.
        assertEquals(List.of(768, 4, 4, 768, 768, 768, 768), leaves.stream().map(ToolOption::count).toList());

        // Silk touch stays on a pickaxe even where the tagged tool is an axe or a shovel.
        assertEquals(List.of("hand / no tool", "shears", "silk touch pickaxe", "axe"), names(ToolOption.toolsFor(block("bee_nest"))));
        assertEquals(List.of("hand / no tool", "shears", "silk touch pickaxe", "shovel"), names(ToolOption.toolsFor(block("gravel"))));
    }

    @Test
    void blockEntityLootIsListedForTheHandOnly() {
        MinecraftServer server = new MinecraftServer(world);
        ResourceLocation nestTable = ResourceLocation.m_135820_("blocks/bee_nest");
        ResourceLocation missing = ResourceLocation.m_135820_("blocks/no_such_block");
        assertTrue(LootTableScanner.hasBlockEntityDependency(server, nestTable));
        assertTrue(LootTableScanner.getItems(server, nestTable).contains(ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_("honeycomb"))));
        assertFalse(LootTableScanner.hasBlockEntityDependency(server, ResourceLocation.m_135820_("blocks/stone")));
        // A missing table is expected to give false and an empty item set rather than throw.
        assertFalse(LootTableScanner.hasBlockEntityDependency(server, missing));
        assertTrue(LootTableScanner.getItems(server, missing).isEmpty());

        Block nest = block("bee_nest");
        ItemStack source = DropScanner.blockItemFor(nest);
        List<ToolOption> tools = ToolOption.toolsFor(nest);
        // tools.get(0) is the hand; the nest's block-entity loot shows up only there, as one
        // honeycomb record marked possible.
        List<DropRecord> hand = DropScanner.sample(server.m_129783_(), server.m_278653_().m_278676_(nestTable),
                ResourceLocation.m_135820_("bee_nest"), nestTable, source, nest.m_49966_(), "nest", tools.get(0));
        assertEquals(List.of("item.minecraft.honeycomb"), hand.stream().map(r -> r.getDropStack().m_41778_()).toList());
        assertEquals("possible", hand.get(0).getScenarioName());
        // tools.get(3) is the axe, per the tool list checked above, and is expected to sample
        // nothing.
        assertTrue(DropScanner.sample(server.m_129783_(), server.m_278653_().m_278676_(nestTable),
                ResourceLocation.m_135820_("bee_nest"), nestTable, source, nest.m_49966_(), "nest", tools.get(3)).isEmpty());
    }

    /**
     * Builds a cache that matches the plan's totals, with failures 1 and suppressed self-drops 2,
     * so only counts, cursors and signature vary.
     */
    private static DropCacheStore.PartialCache partial(DropIndexManager.ScanSession plan, List<DropRecord> records, int blocks,
            int states, int scenarios, int target, int state, int scenario, String signature) {
        return new DropCacheStore.PartialCache(records, blocks, plan.totalBlocks, states, plan.totalStates, scenarios,
                plan.totalScenarios, 1, 2, target, state, scenario, signature);
    }

    @Test
    void resumeNeedsSameSignatureShapeAndCursors() {
        MinecraftServer server = new MinecraftServer(world);
        DropIndexManager.ScanSession plan = DropIndexManager.ScanSession.prepare(server, false, null);
        String sig = plan.scanSignature;
        List<DropRecord> records = List.of(new DropRecord(ResourceLocation.m_135820_("stone"), ResourceLocation.m_135820_("blocks/stone"),
                DropScanner.blockItemFor(block("stone")), DropScanner.blockItemFor(block("cobblestone")), "s", "pickaxe", 4, 4, 1, 1, 1.0));

        // Each cache breaks one rule: a changed signature, state or block totals off by one, or a
        // negative target, state or scenario cursor.
        List<DropCacheStore.PartialCache> refused = List.of(
                partial(plan, records, 1, 1, 1, 1, 0, 2, sig + "0"),
                new DropCacheStore.PartialCache(records, 1, plan.totalBlocks, 1, plan.totalStates + 1, 1, plan.totalScenarios, 0, 0, 1, 0, 2, sig),
                new DropCacheStore.PartialCache(records, 1, plan.totalBlocks + 1, 1, plan.totalStates, 1, plan.totalScenarios, 0, 0, 1, 0, 2, sig),
                partial(plan, records, 1, 1, 1, -1, 0, 2, sig),
                partial(plan, records, 1, 1, 1, 1, -1, 2, sig),
                partial(plan, records, 1, 1, 1, 1, 0, -1, sig));
        for (DropCacheStore.PartialCache cache : refused) {
            DropIndexManager.ScanSession session = DropIndexManager.ScanSession.prepare(server, false, cache);
            assertFalse(session.resumed);
            assertTrue(session.recipes.isEmpty());
            // A refused cache must leave a fresh session: not resumed, no records, and zeroed
            // cursors and counters.
            assertEquals(List.of(0, 0, 0, 0), List.of(session.getTargetCursor(), session.getScenarioCursor(), session.processedBlocks, session.failures));
        }

        DropIndexManager.ScanSession resumed = DropIndexManager.ScanSession.prepare(server, false, partial(plan, records, 1, 1, 7, 1, 0, 2, sig));
        assertTrue(resumed.resumed);
        assertEquals(records, resumed.recipes);
        assertEquals(List.of(1, 0, 2, 1, 1, 7, 1, 2), List.of(resumed.getTargetCursor(), resumed.getStateCursor(), resumed.getScenarioCursor(),
                resumed.processedBlocks, resumed.processedStates, resumed.processedScenarios, resumed.failures, resumed.suppressedSelfDrops));

        // Cursors and counts beyond the plan are expected to end at its totals, with state and
        // scenario cursors at 0, so the resumed scan reads as finished.
        DropIndexManager.ScanSession pastEnd = DropIndexManager.ScanSession.prepare(server, false, partial(plan, records, 999, 999, 9999, 999, 5, 5, sig));
        assertEquals(List.of(plan.totalBlocks, 0, 0, plan.totalBlocks, plan.totalStates, plan.totalScenarios),
                List.of(pastEnd.getTargetCursor(), pastEnd.getStateCursor(), pastEnd.getScenarioCursor(),
                        pastEnd.processedBlocks, pastEnd.processedStates, pastEnd.processedScenarios));
        // An in-range target with state and scenario cursors of 99 is expected to be brought to 0,
        // 1, 7 instead of being refused.
        DropIndexManager.ScanSession pastStone = DropIndexManager.ScanSession.prepare(server, false, partial(plan, records, 0, 0, 0, 0, 99, 99, sig));
        assertEquals(List.of(0, 1, 7), List.of(pastStone.getTargetCursor(), pastStone.getStateCursor(), pastStone.getScenarioCursor()));
    }

    /**
     * Ticks the manager every 5 ms until done holds, failing after 30 seconds with the current
     * status as the message.
     */
    private static void tickUntil(MinecraftServer server, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, DropIndexManager.describeStatus());
            DropIndexManager.tick(server);
            Thread.sleep(5);
        }
    }

    private void slowStone(MinecraftServer server, boolean slow) throws Exception {
        Path table = world.resolve("datapacks/slow/data/minecraft/loot_tables/blocks/stone.json");
        Files.createDirectories(table.getParent());
        // Deleting first means slow=false restores the stock stone table once resources reload.
        Files.deleteIfExists(table);
        if (slow) {
            // 300 000 rolls of an entry with chance 0.0 drop nothing but make each stone sample
            // slow, keeping a scan active long enough to act on it midway.
            Files.writeString(table, "{\"pools\":[{\"rolls\":300000,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:stone\","
                    + "\"conditions\":[{\"condition\":\"minecraft:random_chance\",\"chance\":0.0}]}]}]}");
        }
        server.reloadResources();
    }

    @Test
    void schedulingSkipsRefusesAndCountsDown() throws Exception {
        MinecraftServer server = new MinecraftServer(world);
        slowStone(server, true);
        DropCacheStore.saveCache(server, List.of(new DropRecord(ResourceLocation.m_135820_("stone"), ResourceLocation.m_135820_("blocks/stone"),
                DropScanner.blockItemFor(block("stone")), DropScanner.blockItemFor(block("cobblestone")), "s", "pickaxe", 4, 4, 1, 1, 1.0)));
        // Priming from the saved one-record cache makes the index ready without scanning.
        DropIndexManager.primeIndexFromCache(server);
        assertTrue(DropIndexManager.isIndexReady());

        // A non-forced schedule with a ready index is expected to be skipped, leaving the status
        // idle.
        DropIndexManager.scheduleScan(server, false, 5);
        assertTrue(DropIndexManager.describeStatus().startsWith("idle; ready=true"));
        DropIndexManager.scheduleScan(server, true, 100);
        // A non-forced start is refused while the index is ready, and the forced schedule just
        // made is not expected to show in the status.
        assertFalse(DropIndexManager.startScan(server, false));
        assertTrue(DropIndexManager.describeStatus().startsWith("idle; ready=true"));

        // A forced start succeeds, clears readiness while preparing, and refuses a second forced
        // start.
        assertTrue(DropIndexManager.startScan(server, true));
        assertTrue(DropIndexManager.describeStatus().startsWith("preparing"));
        assertFalse(DropIndexManager.isIndexReady());
        assertFalse(DropIndexManager.startScan(server, true));
        // Schedules made while a scan is active are expected to leave nothing pending once it
        // ends.
        DropIndexManager.scheduleScan(server, true, 7);
        tickUntil(server, () -> DropIndexManager.describeStatus().startsWith("running"));
        DropIndexManager.scheduleScan(server, true, 9);
        slowStone(server, false);
        tickUntil(server, () -> !DropIndexManager.isScanActive());
        assertTrue(DropIndexManager.isIndexReady());
        assertTrue(DropIndexManager.describeStatus().startsWith("idle; ready=true"), DropIndexManager.describeStatus());

        slowStone(server, true);
        DropIndexManager.scheduleScan(server, true, 2);
        // The countdown reads 2, 1, 0 before each tick, and the scan is active after the third
        // tick.
        for (int left = 2; left >= 0; left--) {
            assertTrue(DropIndexManager.describeStatus().startsWith("scheduled; force=true; startsInTicks=" + left));
            DropIndexManager.tick(server);
        }
        assertTrue(DropIndexManager.isScanActive());
        tickUntil(server, () -> DropIndexManager.describeStatus().startsWith("running"));
        assertFalse(DropIndexManager.startScan(server, true));
        slowStone(server, false);
        tickUntil(server, () -> !DropIndexManager.isScanActive());
    }
}
