/*
 * Checks DropGrouping.group on hand-made records. Self drops are removed, variants that differ
 * only in attachment properties merge into one COLLAPSED_MARKER record with a sample-weighted
 * average, and tools with identical results merge into one scenario name joined by " + ". describe
 * reduces each result to a line in a Set, so output order is not tested.
 */
package ixvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class GroupingRulesTest {
    /**
     * Looks the id up in the item registry. The block ids used here are also item ids, so the same
     * helper serves for the source and the drop.
     */
    private static ItemStack stack(String id) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id)));
    }

    /**
     * The state name is "minecraft:" plus the block plus the state suffix, and the source stack is
     * the block's own item.
     */
    private static DropRecord rec(String block, String state, String tool, String drop, int samples, int hits, int min, int max, double avg) {
        return new DropRecord(ResourceLocation.m_135820_(block), ResourceLocation.m_135820_("blocks/" + block), stack(block),
                stack(drop), "minecraft:" + block + state, tool, samples, hits, min, max, avg);
    }

    private static Set<String> describe(List<DropRecord> records) {
        // Each record becomes "state | scenario | drop path | samples/hits min-max average". The
        // average prints as a double, so 1 reads as "1.0".
        return records.stream().map(r -> r.getStateName() + " | " + r.getScenarioName() + " | " + ForgeRegistries.ITEMS.getKey(r.getDropStack().m_41720_()).m_135815_()
                + " | " + r.getSamples() + "/" + r.getHits() + " " + r.getMinCount() + "-" + r.getMaxCount() + " " + r.getAverageCount())
                .collect(Collectors.toSet());
    }

    @Test
    void handFixedSelfDropRemovesTheStatesFixedSelfDrops() {
        List<DropRecord> grouped = DropGrouping.group(List.of(
                rec("stone", "[age=0]", "hand / no tool", "stone", 4, 4, 1, 1, 1),
                rec("stone", "[age=0]", "silk touch pickaxe", "stone", 2, 2, 1, 1, 1),
                rec("stone", "[age=0]", "shears", "cobblestone", 4, 4, 1, 1, 1),
                rec("stone", "[age=0]", "fortune I pickaxe", "stone", 8, 4, 1, 1, 0.5),
                rec("stone", "[age=1]", "silk touch pickaxe", "stone", 2, 2, 1, 1, 1)));
        assertEquals(Set.of(
                "minecraft:stone[age=0] | shears | cobblestone | 4/4 1-1 1.0",
                "minecraft:stone[age=0] | fortune I pickaxe | stone | 8/4 1-1 0.5",
                "minecraft:stone[age=1] | silk touch pickaxe | stone | 2/2 1-1 1.0"), describe(grouped));
    }

    @Test
    void attachmentVariantsCollapseWithSampleWeightedAverage() {
        // The two pane variants merge: samples 10+30=40, hits 5+15=20, count 1 to 2. The average
        // is (10×1.0 + 30×2.0)/40 = 1.75. The two bee nest records, differing in facing, stay
        // separate.
        List<DropRecord> grouped = DropGrouping.group(List.of(
                rec("glass_pane", "[east=true,north=false,waterlogged=false]", "shears", "flint", 10, 5, 1, 1, 1.0),
                rec("glass_pane", "[east=false,north=true,waterlogged=true]", "shears", "flint", 30, 15, 2, 2, 2.0),
                rec("bee_nest", "[facing=north,honey_level=5]", "shears", "honeycomb", 4, 4, 1, 1, 1),
                rec("bee_nest", "[facing=south,honey_level=5]", "shears", "honeycomb", 4, 4, 1, 1, 1)));
        assertEquals(Set.of(
                DropGrouping.COLLAPSED_MARKER + " | shears | flint | 40/20 1-2 1.75",
                "minecraft:bee_nest[facing=north,honey_level=5] | shears | honeycomb | 4/4 1-1 1.0",
                "minecraft:bee_nest[facing=south,honey_level=5] | shears | honeycomb | 4/4 1-1 1.0"), describe(grouped));
    }

    @Test
    void toolsWithIdenticalResultsShareOneRecordSet() {
        String[] same = {"fortune I pickaxe", "silk touch pickaxe", "pickaxe", "shears", "hand / no tool"};
        List<DropRecord> input = new ArrayList<>();
        for (String tool : same) {
            int samples = tool.startsWith("fortune") ? 8 : 4;
            input.add(rec("stone", "", tool, "cobblestone", samples, samples, 1, 1, 1));
            input.add(rec("stone", "", tool, "flint", samples, samples / 4, 1, 1, 0.25));
        }
        // Fortune II flint hits 4 of 8, a different result, so that tool keeps its own records.
        input.add(rec("stone", "", "fortune II pickaxe", "cobblestone", 8, 8, 1, 1, 1));
        input.add(rec("stone", "", "fortune II pickaxe", "flint", 8, 4, 1, 1, 0.25));
        String shared = "hand / no tool + shears + pickaxe + silk touch pickaxe + fortune I pickaxe";
        assertEquals(Set.of(
                "minecraft:stone | " + shared + " | cobblestone | 8/8 1-1 1.0",
                "minecraft:stone | " + shared + " | flint | 8/2 1-1 0.25",
                "minecraft:stone | fortune II pickaxe | cobblestone | 8/8 1-1 1.0",
                "minecraft:stone | fortune II pickaxe | flint | 8/4 1-1 0.25"), describe(DropGrouping.group(input)));
    }
}
