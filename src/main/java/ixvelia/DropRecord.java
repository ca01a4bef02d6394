/*
 * Holds one drop entry: the block and its loot table, the source and drop stacks, a state label
 * and a scenario label, plus sampling statistics (rolls, hits, minimum and maximum count,
 * average). The text methods turn these into short display strings. DropScanner builds these
 * records, and PayloadCodec writes and reads them field by field. Stacks pass through m_41777_
 * both when stored and when returned.
 */
package ixvelia;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class DropRecord {

    private final ResourceLocation blockId;
    private final ResourceLocation lootTable;
    private final ItemStack sourceStack;
    private final ItemStack dropStack;
    private final String stateName;
    private final String scenarioName;
    private final int samples;
    private final int hits;
    private final int minCount;
    private final int maxCount;
    private final double averageCount;

    public DropRecord(
            ResourceLocation blockId,
            ResourceLocation lootTable,
            ItemStack sourceStack,
            ItemStack dropStack,
            String stateName,
            String scenarioName,
            int samples,
            int hits,
            int minCount,
            int maxCount,
            double averageCount) {
        // A null id fails here. A null stack fails on the call at 126 or 127.
        this.blockId = Objects.requireNonNull(blockId);
        this.lootTable = Objects.requireNonNull(lootTable);
        this.sourceStack = sourceStack.m_41777_();
        this.dropStack = dropStack.m_41777_();
        // Null labels become "" and "default", so the getters never return null, and PayloadCodec
        // never writes null strings.
        this.stateName = stateName == null ? "" : stateName;
        this.scenarioName = scenarioName == null ? "default" : scenarioName;
        this.samples = samples;
        this.hits = hits;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.averageCount = averageCount;
    }

    public ResourceLocation getBlockId() {
        return blockId;
    }

    public ResourceLocation getLootTable() {
        return lootTable;
    }

    public ItemStack getSourceStack() {
        return sourceStack.m_41777_();
    }

    public ItemStack getDropStack() {
        return dropStack.m_41777_();
    }

    public String getStateName() {
        return stateName;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public int getSamples() {
        return samples;
    }

    public int getHits() {
        return hits;
    }

    public int getMinCount() {
        return minCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public double getAverageCount() {
        return averageCount;
    }

    /**
     * Gives the share of rolls that produced the item. Zero samples marks an entry that was listed
     * but not rolled, as addDirectDrops creates, and yields 0.
     */
    public double chance() {
        if (samples <= 0) {
            return 0D;
        }
        return (double) hits / samples;
    }

    /**
     * Works through examples: 1 hit in 3000 rolls is 0.033%, which prints "<0.1%". 2999 of 3000 is
     * 99.97%, which prints "100%". No hits prints "0.0%", because the lower bound excludes zero.
     */
    public String chanceText() {
        if (samples <= 0) {
            return "Possible";
        }
        double percent = chance() * 100D;
        if (percent >= 99.95D) {
            return "100%";
        }
        if (percent < 0.05D && percent > 0D) {
            return "<0.1%";
        }
        return String.format(Locale.ROOT, "%.1f%%", percent);
    }

    public String countText() {
        // "?" appears only when nothing was rolled and neither count is positive. Possible-drop
        // entries carry min = max = 1, so they show "1".
        if (samples <= 0 && minCount <= 0 && maxCount <= 0) {
            return "?";
        }
        if (minCount == maxCount) {
            return Integer.toString(minCount);
        }
        return minCount + "-" + maxCount;
    }

    public String averageText() {
        if (samples <= 0) {
            return "?";
        }
        // Averages within 0.001 of a whole number print as integers. For example, 2.0004 prints
        // "2" and 1.5 prints "1.50".
        if (Math.abs(averageCount - Math.rint(averageCount)) < 0.001D) {
            return Integer.toString((int) Math.rint(averageCount));
        }
        return String.format(Locale.ROOT, "%.2f", averageCount);
    }

    /**
     * For example, 250 hits in 1000 rolls of 2 items each gives "25.0% • x2 • avg 0.50".
     */
    public String summary() {
        return chanceText() + " • x" + countText() + " • avg " + averageText();
    }
}
