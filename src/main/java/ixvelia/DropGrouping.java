/*
 * Shrinks a list of drop records for display in three passes that group runs in order. First it
 * drops fixed-count records in any state where a hand-only scenario gives the same fixed result.
 * Next it collapses records whose block state differs only in ignorable properties into one record
 * marked with COLLAPSED_MARKER. Last it merges scenarios with identical drop outcomes into one
 * record whose scenario name lists every tool. The key records (StateKey, GroupKey, RecipeKey,
 * RecipeHeader) decide which records count as the same, using strings from describeStack and
 * cleanStateString. Nothing is kept between calls, and the LinkedHashMaps preserve first-seen
 * input order in the output.
 */
package ixvelia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Merges drop records that differ only in ignorable block state and groups tools sharing the same drops. */
public final class DropGrouping {
    /**
     * Written as the state name of every record produced by mergeGroup, in place of the individual
     * states that were merged.
     */
    public static final String COLLAPSED_MARKER = "<ixvelia:collapsed_attachment_state_variants>";

    private DropGrouping() {
    }

    public static List<DropRecord> group(List<DropRecord> drops) {
        // With no records or a single record there is nothing to compare, so null gives an empty
        // list and anything else an unmodifiable copy.
        if (drops == null || drops.size() < 2) {
            return drops == null ? List.of() : List.copyOf(drops);
        }

        // Redundant records are removed before merging, so their samples and hits are never added
        // into a merged record.
        List<DropRecord> filtered = dropRedundantEntries(drops);
        filtered = mergeDuplicates(filtered);
        if (filtered.size() < 2) {
            return filtered;
        }

        // Each bucket holds all records one scenario produced for one block, loot table, source
        // stack (count included) and cleaned state, so a bucket is that scenario's complete
        // outcome list.
        Map<RecipeKey, List<DropRecord>> sourceDropsByRecipe = new LinkedHashMap<>();
        for (DropRecord drop : filtered) {
            sourceDropsByRecipe.computeIfAbsent(RecipeKey.ofEntry(drop), key -> new ArrayList<>()).add(drop);
        }

        Map<RecipeHeader, RecipeGroup> groups = new LinkedHashMap<>();
        for (Map.Entry<RecipeKey, List<DropRecord>> source : sourceDropsByRecipe.entrySet()) {
            List<DropRecord> sourceDrops = source.getValue();
            if (sourceDrops.isEmpty()) {
                continue;
            }

            // The header leaves out block id and tool. Buckets with the same loot table, source,
            // cleaned state and identical chance signature therefore share a group, for example a
            // "hand" bucket and a "pickaxe" bucket that drop exactly the same items.
            RecipeGroup group = groups.computeIfAbsent(RecipeHeader.of(source.getKey(), sourceDrops), header -> new RecipeGroup());
            group.addSource(source.getKey().tool(), sourceDrops);
        }

        List<DropRecord> result = new ArrayList<>(filtered.size());
        for (RecipeGroup group : groups.values()) {
            // Combines the tool names of every bucket in the group into one label, such as "hand +
            // pickaxe".
            String sharedConditions = joinConditions(group.getConditions());
            for (DropRecord source : group.getDrops()) {
                // Each kept record is rebuilt with the combined label as its scenario name. All
                // other fields come from the first bucket that joined the group.
                result.add(new DropRecord(
                        source.getBlockId(),
                        source.getLootTable(),
                        source.getSourceStack(),
                        source.getDropStack(),
                        source.getStateName(),
                        sharedConditions,
                        source.getSamples(),
                        source.getHits(),
                        source.getMinCount(),
                        source.getMaxCount(),
                        source.getAverageCount()
                ));
            }
        }

        return result;
    }

    /**
     * Records whose state is ignorable are keyed without block id or state, so one drop seen under
     * facing=north and under facing=south for the same scenario shares a key. All other records
     * also key on block, raw state and counted drop stack, so only exact duplicates meet.
     */
    private static List<DropRecord> mergeDuplicates(List<DropRecord> drops) {
        Map<GroupKey, List<DropRecord>> groups = new LinkedHashMap<>();
        for (DropRecord drop : drops) {
            if (isIgnorableProperties(drop.getStateName())) {
                groups.computeIfAbsent(GroupKey.ofEntry(drop), key -> new ArrayList<>()).add(drop);
            } else {
                groups.computeIfAbsent(GroupKey.ofEntryWithState(drop), key -> new ArrayList<>()).add(drop);
            }
        }

        boolean needsMerge = false;
        List<DropRecord> result = new ArrayList<>(drops.size());
        for (List<DropRecord> group : groups.values()) {
            if (group.size() <= 1) {
                result.addAll(group);
                continue;
            }

            needsMerge = true;
            result.add(mergeGroup(group));
        }
        // If no key gathered two or more records, the input is returned as an unmodifiable copy
        // instead of the rebuilt list.
        return needsMerge ? result : List.copyOf(drops);
    }

    /**
     * Sums samples and hits over records that have samples and weights each average by its sample
     * count. For example, an average of 1.0 over 100 samples and 2.0 over 300 samples gives (100 +
     * 600) / 400 = 1.75. Min and max are taken over every record.
     */
    private static DropRecord mergeGroup(List<DropRecord> group) {
        DropRecord first = group.get(0);
        int samples = 0;
        int hits = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        double weightedAverage = 0.0D;
        int averageSamples = 0;
        for (DropRecord drop : group) {
            if (drop.getSamples() > 0) {
                samples += drop.getSamples();
                hits += drop.getHits();
                weightedAverage += drop.getAverageCount() * drop.getSamples();
                averageSamples += drop.getSamples();
            }
            min = Math.min(min, drop.getMinCount());
            max = Math.max(max, drop.getMaxCount());
        }
        // The values are still at their starting point only when no record lowered or raised them,
        // so the first record's counts are used.
        if (min == Integer.MAX_VALUE) {
            min = first.getMinCount();
        }
        if (max <= 0) {
            max = first.getMaxCount();
        }
        // When no record had samples there is no weight to use, so the plain mean of the averages
        // is taken.
        double average = averageSamples > 0 ? weightedAverage / averageSamples : group.stream().mapToDouble(DropRecord::getAverageCount).average().orElse(first.getAverageCount());
        return new DropRecord(first.getBlockId(), first.getLootTable(), first.getSourceStack(), first.getDropStack(), COLLAPSED_MARKER, first.getScenarioName(), samples, hits, min, max, average);
    }

    /**
     * Ignores property values and looks only at names. "[facing=north,waterlogged=true]" is
     * ignorable, while "[facing=north,age=2]" is not because of age. A missing bracket body also
     * counts as ignorable.
     */
    private static boolean isIgnorableProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return true;
        }
        int left = properties.indexOf('[');
        int right = properties.lastIndexOf(']');
        if (left < 0 || right <= left) {
            return true;
        }
        String body = properties.substring(left + 1, right).trim();
        if (body.isEmpty()) {
            return true;
        }
        for (String part : body.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String name = trimmed.indexOf('=') < 0 ? trimmed : trimmed.substring(0, trimmed.indexOf('=')).trim();
            if (!isFacingProperty(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The name is compared in lower case, and null becomes an empty name, which matches nothing.
     */
    private static boolean isFacingProperty(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.equals("waterlogged")
                || lower.equals("facing")
                || lower.equals("horizontal_facing")
                || lower.equals("north")
                || lower.equals("south")
                || lower.equals("east")
                || lower.equals("west")
                || lower.equals("up")
                || lower.equals("down");
    }

    private static List<DropRecord> dropRedundantEntries(List<DropRecord> drops) {
        // For each StateKey, records TRUE if any fixed-count record under that key comes from a
        // hand-only scenario. putIfAbsent keeps a later non-hand record from overwriting a TRUE.
        Map<StateKey, Boolean> hasHandDrop = new LinkedHashMap<>();
        for (DropRecord drop : drops) {
            if (isFixedCount(drop)) {
                StateKey key = StateKey.ofEntry(drop);
                if (isHandOnlyTool(drop.getScenarioName())) {
                    hasHandDrop.put(key, Boolean.TRUE);
                } else {
                    hasHandDrop.putIfAbsent(key, Boolean.FALSE);
                }
            }
        }

        List<DropRecord> result = new ArrayList<>(drops.size());
        for (DropRecord drop : drops) {
            // Removes every fixed-count record under a key marked TRUE, the hand-only record
            // included.
            if (isFixedCount(drop) && Boolean.TRUE.equals(hasHandDrop.get(StateKey.ofEntry(drop)))) {
                continue;
            }
            // Also removes hand-only fixed records whose count is above 1, whatever else shares
            // their key.
            if (isMultiDropHandAffected(drop)) {
                continue;
            }
            result.add(drop);
        }
        return result;
    }

    /**
     * Fixed means at least one sample, a hit on every sample, equal min and max counts, and
     * ItemStack.m_150942_ holding for the source and drop stacks. A record with zero samples never
     * qualifies.
     */
    private static boolean isFixedCount(DropRecord drop) {
        if (drop.getSamples() <= 0 || drop.getHits() != drop.getSamples()) {
            return false;
        }
        if (drop.getMinCount() != drop.getMaxCount()) {
            return false;
        }
        return ItemStack.m_150942_(drop.getSourceStack(), drop.getDropStack());
    }

    private static boolean isSingleCount(DropRecord drop) {
        return isFixedCount(drop) && drop.getMinCount() == 1;
    }

    private static boolean isMultiDropHandAffected(DropRecord drop) {
        return isFixedCount(drop)
                && drop.getMinCount() > 1
                && isHandOnlyTool(drop.getScenarioName());
    }

    /**
     * The exclusion words are checked first, so "fortune iii pickaxe" is false even though it
     * names a pickaxe. Tool words must match exactly, so "pickaxe" is true but "diamond pickaxe"
     * is not. A null tool becomes an empty string, which is false.
     */
    private static boolean isHandOnlyTool(String tool) {
        String lower = tool == null ? "" : tool.toLowerCase(Locale.ROOT).trim();
        if (lower.contains("silk") || lower.contains("fortune") || lower.contains("shears") || lower.contains("possible")) {
            return false;
        }
        return lower.contains("hand")
                || lower.contains("no tool")
                || lower.equals("pickaxe")
                || lower.equals("axe")
                || lower.equals("shovel")
                || lower.equals("hoe");
    }

    /**
     * Keeps only properties not excluded by isOmittedProperty, sorted case-insensitively so
     * property order does not change the key. Example: "[west=true,age=3,north=false,type=bottom]"
     * gives "type=bottom,west=true".
     */
    static String cleanStateString(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        int left = value.indexOf('[');
        int right = value.lastIndexOf(']');
        // A state with no brackets, or with brackets out of order, gets the same key as a state
        // with no properties at all.
        if (left < 0 || right <= left) {
            return "";
        }
        String inner = value.substring(left + 1, right).trim();
        if (inner.isEmpty()) {
            return "";
        }
        List<String> filtered = new ArrayList<>();
        for (String part : inner.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int equals = trimmed.indexOf('=');
            String name = equals < 0 ? trimmed : trimmed.substring(0, equals).trim();
            String propertyValue = equals < 0 ? "" : trimmed.substring(equals + 1).trim();
            if (!isOmittedProperty(name, propertyValue)) {
                filtered.add(trimmed);
            }
        }
        if (filtered.isEmpty()) {
            return "";
        }
        filtered.sort(String.CASE_INSENSITIVE_ORDER);
        return String.join(",", filtered);
    }

    /**
     * Both name and value are lower-cased first, so "NORTH=False" is omitted just like
     * "north=false".
     */
    private static boolean isOmittedProperty(String name, String value) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String lowerValue = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // True for properties left out of the state signature; connection sides only when false.
        return switch (lower) {
            case "north", "south", "east", "west", "up", "down" -> lowerValue.equals("false");
            case "distance", "persistent", "waterlogged", "powered", "lit", "open", "snowy",
                    "occupied", "triggered", "unstable", "inverted", "hanging", "attached",
                    "disarmed", "short", "locked", "enabled", "conditional", "extended",
                    "drag", "signal_fire", "in_wall", "berries", "bottom", "eye",
                    "facing", "horizontal_facing",
                    "age", "stage", "growth", "level", "treasure", "mossy", "color", "colour", "dye_color", "variant",
                    "shape", "half", "axis", "part", "mode", "rotation",
                    "moisture", "snow_layers", "layers", "delay", "charges",
                    "has_book", "has_bottle_0", "has_bottle_1", "has_bottle_2" -> true;
            default -> false;
        };
    }

    /**
     * Splits each label on " + " so labels that were already combined are flattened, and the
     * LinkedHashSet drops repeats. For example, {"pickaxe", "hand + shears"} gives the parts hand,
     * shears and pickaxe. These rank 0, 10 and 11, so the result is "hand + shears + pickaxe".
     * With no usable parts the result is "default".
     */
    private static String joinConditions(Set<String> conditions) {
        LinkedHashSet<String> parts = new LinkedHashSet<>();
        for (String condition : conditions) {
            if (condition == null || condition.isBlank()) {
                continue;
            }
            for (String part : condition.split("\\s+\\+\\s+")) {
                if (!part.isBlank()) {
                    parts.add(part.trim());
                }
            }
        }

        if (parts.isEmpty()) {
            return "default";
        }
        if (parts.size() == 1) {
            return parts.iterator().next();
        }
        List<String> ordered = new ArrayList<>(parts);
        ordered.sort(Comparator.comparingInt(DropGrouping::toolOrder).thenComparing(String.CASE_INSENSITIVE_ORDER));
        return String.join(" + ", ordered);
    }

    /**
     * Lower rank sorts first. The checks run in order, so a name containing "hand" ranks 0 even if
     * it also contains "silk". "fortune ii pickaxe" does not contain "fortune i " because an "i"
     * follows the first "i", so it reaches the 32 branch.
     */
    private static int toolOrder(String tool) {
        String lower = tool == null ? "" : tool.toLowerCase(Locale.ROOT);
        if (lower.contains("hand") || lower.contains("no tool")) {
            return 0;
        }
        if (lower.equals("shears")) {
            return 10;
        }
        if (lower.equals("pickaxe")) {
            return 11;
        }
        if (lower.equals("axe")) {
            return 12;
        }
        if (lower.equals("shovel")) {
            return 13;
        }
        if (lower.equals("hoe")) {
            return 14;
        }
        if (lower.contains("silk")) {
            return 20;
        }
        if (lower.contains("fortune i ") || lower.endsWith("fortune i pickaxe")) {
            return 31;
        }
        if (lower.contains("fortune ii ") || lower.endsWith("fortune ii pickaxe")) {
            return 32;
        }
        if (lower.contains("fortune iii ") || lower.endsWith("fortune iii pickaxe")) {
            return 33;
        }
        if (lower.contains("fortune")) {
            return 39;
        }
        return 90;
    }

    /**
     * Groups the records of one scenario's outcome. The state is the cleaned string, so states
     * differing only in omitted properties share a key.
     */
    record RecipeKey(ResourceLocation blockId, ResourceLocation lootTable, String sourceStack, String state, String tool) {
        static RecipeKey ofEntry(DropRecord drop) {
            return new RecipeKey(
                    drop.getBlockId(),
                    drop.getLootTable(),
                    describeStack(drop.getSourceStack(), true),
                    cleanStateString(drop.getStateName()),
                    drop.getScenarioName()
            );
        }
    }

    /**
     * Everything that must match for two scenario buckets to be shown as one recipe. The chance
     * signature stands for the whole drop list.
     */
    record RecipeHeader(ResourceLocation lootTable, String sourceStack, String state, String chanceSignature) {
        static RecipeHeader of(RecipeKey key, List<DropRecord> drops) {
            return new RecipeHeader(
                    key.lootTable(),
                    key.sourceStack(),
                    key.state(),
                    buildChanceSignature(drops)
            );
        }
    }

    /**
     * conditions collects every tool name added to the group, while drops keeps only the first
     * bucket's records. Later buckets have the same chance signature, so their drop lists carry
     * the same stacks, chances and counts.
     */
    static final class RecipeGroup {
        private final LinkedHashSet<String> conditions = new LinkedHashSet<>();
        private final List<DropRecord> drops = new ArrayList<>();

        void addSource(String tool, List<DropRecord> sourceDrops) {
            conditions.add(tool);
            if (drops.isEmpty()) {
                drops.addAll(sourceDrops);
            }
        }

        Set<String> getConditions() {
            return conditions;
        }

        List<DropRecord> getDrops() {
            return drops;
        }
    }

    /**
     * The drop stack is described without its count, so the same item with different counts still
     * shares a key.
     */
    record GroupKey(ResourceLocation lootTable, String sourceStack, String dropStack, String tool, String signature) {
        static GroupKey ofEntry(DropRecord drop) {
            return new GroupKey(
                    drop.getLootTable(),
                    describeStack(drop.getSourceStack(), true),
                    describeStack(drop.getDropStack(), false),
                    drop.getScenarioName(),
                    ""
            );
        }

        static GroupKey ofEntryWithState(DropRecord drop) {
            return new GroupKey(
                    drop.getLootTable(),
                    describeStack(drop.getSourceStack(), true),
                    describeStack(drop.getDropStack(), false),
                    drop.getScenarioName(),
                    drop.getBlockId() + "|" + drop.getStateName() + "|" + describeStack(drop.getDropStack(), true)
            );
        }
    }

    /**
     * Uses the raw state name and counted stacks, so only records for exactly the same state and
     * stacks share a key.
     */
    record StateKey(ResourceLocation blockId, String sourceStack, String dropStack, String state) {
        static StateKey ofEntry(DropRecord drop) {
            return new StateKey(
                    drop.getBlockId(),
                    describeStack(drop.getSourceStack(), true),
                    describeStack(drop.getDropStack(), true),
                    drop.getStateName()
            );
        }
    }

    /**
     * Builds "id|count|nbt", for example "minecraft:cobblestone|3|". The count is written as 0
     * when includeCount is false. A null stack, or one for which m_41619_ is true, gives
     * "<empty>". If the registry has no key, the text from m_41778_ is used instead.
     */
    static String describeStack(ItemStack stack, boolean includeCount) {
        if (stack == null || stack.m_41619_()) {
            return "<empty>";
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String nbt = stack.m_41782_() && stack.m_41783_() != null ? stack.m_41783_().toString() : "";
        return (id == null ? stack.m_41778_() : id.toString()) + "|" + (includeCount ? stack.m_41613_() : 0) + "|" + nbt;
    }

    static String buildChanceSignature(List<DropRecord> drops) {
        List<String> signatures = new ArrayList<>();
        for (DropRecord drop : drops) {
            // Chance and average are rounded to 1/100000 so tiny floating-point differences do not
            // split groups. For example, a chance of 0.123456 becomes 12346.
            signatures.add(describeStack(drop.getDropStack(), true)
                    + "|chance=" + Math.round(drop.chance() * 100_000.0D)
                    + "|min=" + drop.getMinCount()
                    + "|max=" + drop.getMaxCount()
                    + "|avg=" + Math.round(drop.getAverageCount() * 100_000.0D));
        }
        // Sorting makes the signature independent of the order of records within the bucket.
        signatures.sort(String::compareTo);
        return String.join("\n", signatures);
    }
}
