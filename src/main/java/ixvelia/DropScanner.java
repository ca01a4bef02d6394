/*
 * Builds the drop index by rolling loot tables on the server. For each registered block with a
 * loot table and an item form, scanAll picks up to MAX_STATES states and pairs each one with every
 * ToolOption from toolsFor. sampleDetailed then rolls the table tool.count() times and turns the
 * per-roll item totals into DropRecords. A table that LootTableScanner marks as depending on a
 * block entity is not rolled; only the hand scenario lists its referenced items as possible drops.
 * A drop equal to the block's own item, yielded exactly once on every roll, is counted as
 * suppressed instead of recorded.
 */
package ixvelia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class DropScanner {

    /**
     * Caps the states per block. Scenario evaluations equal the selected states times the tool
     * options, so this bounds the scan time per block.
     */
    static final int MAX_STATES = 8;

    private DropScanner() {
    }

    public static List<DropRecord> scanAll(MinecraftServer server) {
        long started = System.nanoTime();
        ServerLevel level = server.m_129783_();
        List<DropRecord> records = new ArrayList<>();
        int scannedBlocks = 0;
        int scannedStates = 0;
        int skippedStates = 0;
        int scannedScenarios = 0;
        int suppressedSelfDrops = 0;

        for (Block block : ForgeRegistries.BLOCKS) {
            // Blocks are skipped if they are Blocks.f_50016_, have no registry key, have no loot
            // table id, or have the id BuiltInLootTables.f_78712_.
            if (block == Blocks.f_50016_) {
                continue;
            }
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(block);
            if (blockId == null) {
                continue;
            }
            ResourceLocation lootTableId = block.m_60589_();
            if (lootTableId == null || BuiltInLootTables.f_78712_.equals(lootTableId)) {
                continue;
            }
            LootTable lootTable = server.m_278653_().m_278676_(lootTableId);
            ItemStack sourceStack = blockItemFor(block);
            // A block without an item stack from blockItemFor is skipped before counting, so it
            // adds nothing to scannedBlocks or skippedStates.
            if (sourceStack.m_41619_()) {
                continue;
            }

            scannedBlocks++;
            List<BlockState> states = selectStates(block);
            // For example, a block with 16 states and 8 selected adds 8.
            skippedStates += Math.max(0, block.m_49965_().m_61056_().size() - states.size());
            List<ToolOption> tools = ToolOption.toolsFor(block);

            for (BlockState state : states) {
                scannedStates++;
                String stateName = state.toString();
                for (ToolOption tool : tools) {
                    try {
                        SampleResult sample = sampleDetailed(level, lootTable, blockId, lootTableId,
                                sourceStack, state, stateName, tool);
                        records.addAll(sample.drops());
                        suppressedSelfDrops += sample.getSuppressed();
                    } catch (Throwable ex) {
                        IxveLiaMod.LOGGER.debug("Failed to sample loot table {} for {} with {}",
                                lootTableId, blockId, tool.name(), ex);
                    }
                    scannedScenarios++;
                }
            }
        }

        long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
        IxveLiaMod.LOGGER.info(
                "JEI Drops scan complete: {} recipes from {} blocks / {} selected states / {} scenario evaluations in {} ms. "
                        + "Skipped {} unselected states and suppressed {} exact self-drops.",
                records.size(), scannedBlocks, scannedStates, scannedScenarios, elapsedMs,
                skippedStates, suppressedSelfDrops);
        return records;
    }

    /**
     * Picks at most {@link #MAX_STATES} states: all of them when there are few enough, otherwise the
     * default state plus states holding the highest value of known growth/shape properties.
     */
    public static List<BlockState> selectStates(Block block) {
        List<BlockState> allStates = block.m_49965_().m_61056_();
        // An empty state list still yields the default state, so the block is sampled once.
        if (allStates.isEmpty()) {
            return List.of(block.m_49966_());
        }
        if (allStates.size() <= MAX_STATES) {
            return List.copyOf(allStates);
        }

        // Insertion order puts the default state first and drops duplicates, so a state matched by
        // two properties is counted once toward the cap.
        Set<BlockState> selected = new LinkedHashSet<>();
        selected.add(block.m_49966_());

        // Properties are tried in the order m_61092_ gives. A block whose property names are all
        // off the list gets only its default state.
        for (Property<?> property : block.m_49965_().m_61092_()) {
            if (!isSelectorProperty(property.m_61708_())) {
                continue;
            }
            addStatesForProperty(allStates, selected, property);
            if (selected.size() >= MAX_STATES) {
                break;
            }
        }

        List<BlockState> result = new ArrayList<>(selected);
        if (result.size() > MAX_STATES) {
            return List.copyOf(result.subList(0, MAX_STATES));
        }
        return List.copyOf(result);
    }

    /**
     * Names are matched exactly and are case-sensitive.
     */
    private static boolean isSelectorProperty(String name) {
        return name.equals("age")
                || name.equals("stage")
                || name.equals("bites")
                || name.equals("honey_level")
                || name.equals("pickles")
                || name.equals("eggs")
                || name.equals("layers")
                || name.equals("level")
                || name.equals("berries")
                || name.equals("bottom")
                || name.equals("part")
                || name.equals("half")
                || name.equals("north")
                || name.equals("south")
                || name.equals("east")
                || name.equals("west")
                || name.equals("up")
                || name.equals("down");
    }

    /**
     * Raw types let compareTo and m_61143_ run on a property whose value type is a wildcard.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addStatesForProperty(List<BlockState> allStates, Set<BlockState> selected,
            Property<?> rawProperty) {
        Comparable selectedValue = null;
        // Keeps the greatest value by compareTo. For a boolean property such as "up", true beats
        // false. For an enum property, the last declared constant wins.
        for (Object value : rawProperty.m_6908_()) {
            if (!(value instanceof Comparable)) {
                continue;
            }
            Comparable candidate = (Comparable) value;
            if (selectedValue == null || candidate.compareTo(selectedValue) > 0) {
                selectedValue = candidate;
            }
        }
        if (selectedValue == null) {
            return;
        }

        // Adds every state that holds that value, in list order, and stops as soon as the set
        // reaches MAX_STATES.
        for (BlockState state : allStates) {
            if (!selectedValue.equals(state.m_61143_((Property) rawProperty))) {
                continue;
            }
            selected.add(state);
            if (selected.size() >= MAX_STATES) {
                return;
            }
        }
    }

    /**
     * Returns only the records and drops the suppressed count.
     */
    static List<DropRecord> sample(
            ServerLevel level,
            LootTable lootTable,
            ResourceLocation blockId,
            ResourceLocation lootTableId,
            ItemStack sourceStack,
            BlockState state,
            String stateName,
            ToolOption tool) {
        return sampleDetailed(level, lootTable, blockId, lootTableId, sourceStack, state, stateName, tool).drops();
    }

    @SuppressWarnings("deprecation")
    static SampleResult sampleDetailed(
            ServerLevel level,
            LootTable lootTable,
            ResourceLocation blockId,
            ResourceLocation lootTableId,
            ItemStack sourceStack,
            BlockState state,
            String stateName,
            ToolOption tool) {
        Map<ItemKey, Tally> tallies = new HashMap<>();

        if (LootTableScanner.hasBlockEntityDependency(level.m_7654_(), lootTableId)) {
            // Block-entity dependent loot is not rolled; only the bare-hand scenario lists
            // the items the table references as possible drops.
            if (!isHandOnly(tool)) {
                return new SampleResult(List.of(), 0);
            }
            List<DropRecord> directDrops = new ArrayList<>();
            addDirectDrops(level.m_7654_(), lootTableId, blockId, sourceStack, stateName,
                    "possible", tallies, directDrops);
            return new SampleResult(directDrops, 0);
        }

        // At least one roll happens even when count() is zero or negative. The roll count is also
        // the denominator for hits and the average.
        int iterations = Math.max(1, tool.count());
        for (int i = 0; i < iterations; i++) {
            // The parameters are rebuilt for every roll, with the given state and tool stack.
            LootParams params = new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(BlockPos.f_121853_))
                    .m_287286_(LootContextParams.f_81461_, state)
                    .m_287286_(LootContextParams.f_81463_, tool.stack().m_41777_())
                    .m_287235_(LootContextParamSets.f_81421_);

            List<ItemStack> loot = DropIndexManager.runGuarded(() -> lootTable.m_287195_(params));

            // Stacks of one item within a roll are merged first. For example, two stacks of 32
            // count as one hit of 64.
            Map<ItemKey, Integer> perIteration = new HashMap<>();
            for (ItemStack stack : loot) {
                if (stack.m_41619_()) {
                    continue;
                }
                ItemKey key = ItemKey.of(stack);
                perIteration.merge(key, stack.m_41613_(), Integer::sum);
            }

            for (Map.Entry<ItemKey, Integer> entry : perIteration.entrySet()) {
                // A Tally is created only when an item appears, so its count is the number of
                // rolls in which that item dropped.
                tallies.computeIfAbsent(entry.getKey(), ignored -> new Tally()).add(entry.getValue());
            }
        }

        List<DropRecord> records = new ArrayList<>();
        int suppressedSelfDrops = 0;
        for (Map.Entry<ItemKey, Tally> entry : tallies.entrySet()) {
            Tally tally = entry.getValue();
            ItemStack dropStack = entry.getKey().stack.m_41777_();
            // The stored drop stack carries the largest per-roll amount, at least 1.
            dropStack.m_41764_(Math.max(1, tally.maxValue));
            if (isSelfDrop(sourceStack, dropStack, tally, iterations)) {
                suppressedSelfDrops++;
                continue;
            }
            records.add(new DropRecord(
                    blockId,
                    lootTableId,
                    sourceStack,
                    dropStack,
                    stateName,
                    tool.name(),
                    iterations,
                    tally.count,
                    tally.minValue,
                    tally.maxValue,
                    (double) tally.total / iterations));
        }
        return new SampleResult(records, suppressedSelfDrops);
    }

    private static boolean isHandOnly(ToolOption tool) {
        // A null tool or null name gives "", which matches neither phrase.
        String name = tool == null || tool.name() == null ? "" : tool.name().toLowerCase(Locale.ROOT);
        return name.contains("hand") || name.contains("no tool");
    }

    private static void addDirectDrops(
            MinecraftServer server,
            ResourceLocation lootTableId,
            ResourceLocation blockId,
            ItemStack sourceStack,
            String stateName,
            String scenarioName,
            Map<ItemKey, Tally> tallies,
            List<DropRecord> records) {
        // Each referenced item becomes a record with 0 samples, 0 hits, min = max = 1 and average
        // 0, which DropRecord shows as "Possible • x1 • avg ?". Items that match the source stack
        // by m_150942_, and keys already in tallies, are skipped.
        for (Item item : LootTableScanner.getItems(server, lootTableId)) {
            ItemStack dropStack = new ItemStack(item);
            if (dropStack.m_41619_() || ItemStack.m_150942_(sourceStack, dropStack)) {
                continue;
            }
            ItemKey key = ItemKey.of(dropStack);
            if (tallies.containsKey(key)) {
                continue;
            }
            records.add(new DropRecord(
                    blockId,
                    lootTableId,
                    sourceStack,
                    dropStack,
                    stateName,
                    scenarioName,
                    0,
                    0,
                    1,
                    1,
                    0D));
        }
    }

    private static boolean isSelfDrop(
            ItemStack sourceStack, ItemStack dropStack, Tally tally, int iterations) {
        // All four conditions must hold. A block that drops one copy of itself on every roll is
        // suppressed. A drop of two, or one missing on any roll, is kept.
        return tally.count == iterations
                && tally.minValue == 1
                && tally.maxValue == 1
                && ItemStack.m_150942_(sourceStack, dropStack);
    }

    @SuppressWarnings("deprecation")
    static ItemStack blockItemFor(Block block) {
        // Uses m_5456_ unless it is null or Items.f_41852_. Otherwise it scans the whole item
        // registry for a BlockItem whose m_40614_ is this block. With no match it returns
        // ItemStack.f_41583_, which the caller filters with m_41619_.
        if (block.m_5456_() != null && block.m_5456_() != Items.f_41852_) {
            return new ItemStack(block.m_5456_());
        }
        for (Item item : ForgeRegistries.ITEMS) {
            if (item instanceof BlockItem blockItem && blockItem.m_40614_() == block) {
                return new ItemStack(item);
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Pairs a scenario's records with the number of self-drops left out of them.
     */
    record SampleResult(List<DropRecord> drops, int suppressed) {
        public List<DropRecord> getDrops() {
            return drops;
        }

        public int getSuppressed() {
            return suppressed;
        }
    }

    /**
     * minValue starts at Integer.MAX_VALUE, so the first add replaces it. maxValue starts at 0.
     */
    static final class Tally {
        int count;
        int minValue = Integer.MAX_VALUE;
        int maxValue;
        int total;

        void add(int value) {
            count++;
            minValue = Math.min(minValue, value);
            maxValue = Math.max(maxValue, value);
            total += value;
        }
    }

    /**
     * A map key under which stacks are equal when ItemStack.m_150942_ says so. The kept stack is
     * set to count 1, so the amount never affects equality.
     */
    static final class ItemKey {
        final ItemStack stack;
        final int hash;

        private ItemKey(ItemStack stack) {
            this.stack = stack.m_41777_();
            this.stack.m_41764_(1);
            // The hash is computed once, from the item's registry key and m_41783_.
            this.hash = Objects.hash(ForgeRegistries.ITEMS.getKey(stack.m_41720_()), stack.m_41783_());
        }

        static ItemKey of(ItemStack stack) {
            return new ItemKey(stack);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ItemKey other)) {
                return false;
            }
            return ItemStack.m_150942_(stack, other.stack);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
