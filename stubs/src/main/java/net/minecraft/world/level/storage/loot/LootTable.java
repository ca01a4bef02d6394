// Stand-in for Minecraft 1.20.1's LootTable: a loot table kept as its vanilla JSON and rolled by
// walking it (pools, item and alternatives entries, the block-loot conditions and functions).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

public final class LootTable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final JsonObject json;

    private LootTable(JsonObject json) {
        this.json = json;
    }

    /** The table in data/&lt;ns&gt;/loot_tables/&lt;path&gt;.json; an empty one when missing or unreadable. */
    static LootTable read(ResourceManager resources, ResourceLocation id) {
        Optional<Resource> resource = resources.m_213713_(ResourceLocation.m_135820_(id.m_135827_() + ":loot_tables/" + id.m_135815_() + ".json"));
        if (resource.isPresent()) {
            try (Reader reader = resource.get().m_215508_()) {
                return new LootTable(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception exception) {
                LOGGER.error("Couldn't parse loot table {}", id, exception);
            }
        }
        return new LootTable(new JsonObject());
    }

    /** getRandomItems: empty stacks are dropped, counts above 64 split into stacks of at most 64. */
    public List<ItemStack> m_287195_(LootParams params) {
        List<ItemStack> drops = new ArrayList<>();
        Consumer<ItemStack> output = decorate(json.get("functions"), stack -> {
            // Splits at a fixed 64; Minecraft splits at the item's own maximum stack size.
            for (int left = stack.m_41613_(); left > 0; left -= 64) {
                ItemStack part = stack.m_41777_();
                part.m_41764_(Math.min(64, left));
                drops.add(part);
            }
        }, params);
        for (JsonElement element : array(json, "pools")) {
            JsonObject pool = element.getAsJsonObject();
            if (all(pool.get("conditions"), params)) {
                Consumer<ItemStack> poolOutput = decorate(pool.get("functions"), output, params);
                // A pool's bonus_rolls is ignored; Minecraft adds it times the luck parameter,
                // floored, to the rolls.
                for (int rolls = intOf(pool.get("rolls"), random(params)); rolls > 0; rolls--) {
                    roll(pool, poolOutput, params);
                }
            }
        }
        return drops;
    }

    /** One roll: a weighted choice among the entries whose conditions pass. */
    private static void roll(JsonObject pool, Consumer<ItemStack> output, LootParams params) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement entry : array(pool, "entries")) {
            expand(entry.getAsJsonObject(), entries, params);
        }
        entries.removeIf(entry -> weight(entry) <= 0);
        int pick = entries.size() > 1 ? random(params).nextInt(entries.stream().mapToInt(LootTable::weight).sum()) : 0;
        for (JsonObject entry : entries) {
            pick -= weight(entry);
            if (pick < 0) {
                Item item = ForgeRegistries.ITEMS.getValue(id(entry.get("name")));
                if (item == null) {
                    warn("item " + entry.get("name"));
                } else {
                    decorate(entry.get("functions"), output, params).accept(new ItemStack(item, 1));
                }
                return;
            }
        }
    }

    /** Adds the item entry, or the first child of alternatives that applies; false when none does. */
    private static boolean expand(JsonObject entry, List<JsonObject> output, LootParams params) {
        if (!all(entry.get("conditions"), params)) {
            return false;
        }
        String type = type(entry, "type");
        if (type.equals("minecraft:item")) {
            output.add(entry);
            return true;
        }
        // Only item and alternatives entries are followed; others, minecraft:empty among them, are
        // logged and dropped, so an empty entry's weight no longer counts in the choice.
        if (!type.equals("minecraft:alternatives")) {
            warn("entry type " + type);
            return false;
        }
        for (JsonElement child : array(entry, "children")) {
            if (expand(child.getAsJsonObject(), output, params)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quality is ignored; Minecraft's weight is the weight plus quality times luck, floored and at
     * least 0.
     */
    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    /** The output wrapped so the functions whose conditions pass change each stack first. */
    private static Consumer<ItemStack> decorate(JsonElement functions, Consumer<ItemStack> output, LootParams params) {
        if (functions == null) {
            return output;
        }
        return stack -> {
            for (JsonElement function : functions.getAsJsonArray()) {
                if (all(function.getAsJsonObject().get("conditions"), params)) {
                    apply(function.getAsJsonObject(), stack, params);
                }
            }
            output.accept(stack);
        };
    }

    private static void apply(JsonObject function, ItemStack stack, LootParams params) {
        Random random = random(params);
        int count = stack.m_41613_();
        switch (type(function, "function")) {
            case "minecraft:set_count" -> {
                int base = function.has("add") && function.get("add").getAsBoolean() ? count : 0;
                // Clamps at 64, where Minecraft clamps at the item's maximum stack size.
                stack.m_41764_(Math.max(0, Math.min(64, base + intOf(function.get("count"), random))));
            }
            case "minecraft:apply_bonus" -> {
                // With no tool parameter the formula still runs at level 0, so
                // binomial_with_bonus_count rolls its extra rounds; Minecraft leaves the stack
                // unchanged when there is no tool.
                int level = level(param(params, LootContextParams.f_81463_), function.get("enchantment"));
                JsonObject parameters = function.has("parameters") ? function.getAsJsonObject("parameters") : new JsonObject();
                switch (type(function, "formula")) {
                    case "minecraft:ore_drops" -> count *= level > 0 ? Math.max(0, random.nextInt(level + 2) - 1) + 1 : 1;
                    case "minecraft:binomial_with_bonus_count" -> {
                        float probability = parameters.get("probability").getAsFloat();
                        for (int i = level + parameters.get("extra").getAsInt(); i > 0; i--) {
                            count += random.nextFloat() < probability ? 1 : 0;
                        }
                    }
                    case "minecraft:uniform_bonus_count" -> count += level > 0 ? random.nextInt(parameters.get("bonusMultiplier").getAsInt() * level + 1) : 0;
                    default -> warn("apply_bonus formula " + type(function, "formula"));
                }
                stack.m_41764_(count);
            }
            case "minecraft:explosion_decay" -> {
                Float radius = param(params, LootContextParams.f_81464_);
                if (radius != null) {
                    int kept = 0;
                    for (int i = 0; i < count; i++) {
                        kept += random.nextFloat() <= 1.0F / radius ? 1 : 0;
                    }
                    stack.m_41764_(kept);
                }
            }
            case "minecraft:copy_nbt" -> {
                // Throws when the parameter is absent, where Minecraft skips; the function's
                // source and each op's merge strategy are ignored, and paths split on dots only,
                // without Minecraft's list indexes.
                CompoundTag source = params.getParameter(LootContextParams.f_81462_);
                for (JsonElement op : array(function, "ops")) {
                    Object value = source;
                    for (String key : op.getAsJsonObject().get("source").getAsString().split("\\.")) {
                        value = value instanceof CompoundTag tag ? tag.get(key) : null;
                    }
                    if (value != null) {
                        put(stack, op.getAsJsonObject().get("target").getAsString(), value);
                    }
                }
            }
            // Sets no name and only demands the parameter, throwing when it is absent; Minecraft
            // copies a custom name from the source onto the stack.
            case "minecraft:copy_name" -> params.getParameter(LootContextParams.f_81462_);
            default -> warn("function " + type(function, "function"));
        }
    }

    /** Puts a copy of the value in the stack's tag at the dotted path, making the compounds on the way. */
    private static void put(ItemStack stack, String path, Object value) {
        if (stack.m_41783_() == null) {
            stack.m_41751_(new CompoundTag());
        }
        CompoundTag tag = stack.m_41783_();
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(tag.get(keys[i]) instanceof CompoundTag)) {
                tag.put(keys[i], new CompoundTag());
            }
            tag = (CompoundTag) tag.get(keys[i]);
        }
        CompoundTag holder = new CompoundTag();
        holder.put("value", value);
        tag.put(keys[keys.length - 1], holder.copy().get("value"));
    }

    private static boolean all(JsonElement conditions, LootParams params) {
        for (JsonElement condition : conditions == null ? new JsonArray() : conditions.getAsJsonArray()) {
            if (!test(condition.getAsJsonObject(), params)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(JsonObject condition, LootParams params) {
        Random random = random(params);
        ItemStack tool = param(params, LootContextParams.f_81463_);
        BlockState state = param(params, LootContextParams.f_81461_);
        Float radius = param(params, LootContextParams.f_81464_);
        String type = type(condition, "condition");
        return switch (type) {
            case "minecraft:inverted" -> !test(condition.getAsJsonObject("term"), params);
            case "minecraft:any_of", "minecraft:alternative" -> {
                for (JsonElement term : array(condition, "terms")) {
                    if (test(term.getAsJsonObject(), params)) {
                        yield true;
                    }
                }
                yield false;
            }
            case "minecraft:random_chance" -> random.nextFloat() < condition.get("chance").getAsFloat();
            case "minecraft:survives_explosion" -> radius == null || random.nextFloat() <= 1.0F / radius;
            case "minecraft:table_bonus" -> {
                JsonArray chances = condition.getAsJsonArray("chances");
                int level = level(tool, condition.get("enchantment"));
                yield random.nextFloat() < chances.get(Math.min(level, chances.size() - 1)).getAsFloat();
            }
            // Only the predicate's items and enchantments are checked; its tag, count, durability,
            // nbt and other fields are ignored, so such a predicate can pass here where Minecraft
            // fails it.
            case "minecraft:match_tool" -> tool != null && matchesTool(condition.has("predicate") ? condition.getAsJsonObject("predicate") : new JsonObject(), tool);
            case "minecraft:block_state_property" -> state != null && matchesState(condition, state);
            default -> warn("condition " + type);
        };
    }

    /** The item predicate's "items" (ids) and "enchantments" ({"enchantment", "levels"}) parts. */
    private static boolean matchesTool(JsonObject predicate, ItemStack tool) {
        if (predicate.has("items")) {
            boolean listed = false;
            for (JsonElement item : predicate.getAsJsonArray("items")) {
                listed |= id(item).equals(ForgeRegistries.ITEMS.getKey(tool.m_41720_()));
            }
            if (!listed) {
                return false;
            }
        }
        for (JsonElement element : array(predicate, "enchantments")) {
            int level = level(tool, element.getAsJsonObject().get("enchantment"));
            if (level <= 0 || !inRange(level, element.getAsJsonObject().get("levels"))) {
                return false;
            }
        }
        return true;
    }

    /** Bounds: none for any, a number for exactly it, or {"min", "max"} each optional. */
    private static boolean inRange(int value, JsonElement bounds) {
        if (bounds == null || bounds.isJsonPrimitive()) {
            return bounds == null || value == bounds.getAsInt();
        }
        JsonObject range = bounds.getAsJsonObject();
        return (!range.has("min") || value >= range.get("min").getAsInt()) && (!range.has("max") || value <= range.get("max").getAsInt());
    }

    /** The block must be the "block" named, and each of its "properties" have the value named. */
    private static boolean matchesState(JsonObject condition, BlockState state) {
        if (condition.has("block") && !id(condition.get("block")).equals(ForgeRegistries.BLOCKS.getKey(state.getBlock()))) {
            return false;
        }
        if (condition.has("properties")) {
            for (Map.Entry<String, JsonElement> property : condition.getAsJsonObject("properties").entrySet()) {
                // Values are compared as exact names; a {"min", "max"} range, which Minecraft
                // accepts, cannot be read as a string here.
                if (!property.getValue().getAsString().equals(state.valueName(property.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The tool's level of the enchantment, from its tag's "Enchantments" list of {id, lvl}; 0 without. */
    private static int level(ItemStack tool, JsonElement enchantment) {
        if (tool != null && tool.m_41783_() != null && tool.m_41783_().get("Enchantments") instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof CompoundTag entry && entry.get("id") instanceof String id && entry.get("lvl") instanceof Number level
                        && id(enchantment).equals(ResourceLocation.m_135820_(id))) {
                    return Math.max(0, Math.min(255, level.intValue()));
                }
            }
        }
        return 0;
    }

    /** A number provider as an integer: a number or constant rounded, or uniform {"min", "max"} inclusive. */
    private static int intOf(JsonElement value, Random random) {
        if (value.isJsonPrimitive()) {
            return Math.round(value.getAsFloat());
        }
        JsonObject provider = value.getAsJsonObject();
        String type = provider.has("type") ? type(provider, "type") : "minecraft:uniform";
        if (type.equals("minecraft:constant")) {
            return Math.round(provider.get("value").getAsFloat());
        }
        // Other providers, binomial among them, yield 0 after a warning; Minecraft rolls binomial
        // as n trials of chance p.
        if (!type.equals("minecraft:uniform")) {
            warn("number provider " + type);
            return 0;
        }
        int min = intOf(provider.get("min"), random);
        int max = intOf(provider.get("max"), random);
        return min >= max ? min : min + random.nextInt(max - min + 1);
    }

    /** The namespaced id under the key ("set_count" is "minecraft:set_count"), "" when absent. */
    private static String type(JsonObject object, String key) {
        if (!object.has(key)) {
            return "";
        }
        ResourceLocation id = id(object.get(key));
        return id == null ? object.get(key).getAsString() : id.toString();
    }

    private static ResourceLocation id(JsonElement element) {
        return ResourceLocation.m_135820_(element.getAsString());
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static <T> T param(LootParams params, LootContextParam<T> param) {
        return params.hasParam(param) ? params.getParameter(param) : null;
    }

    private static Random random(LootParams params) {
        return params.getLevel().getRandom();
    }

    /** Logs an unsupported part; it is skipped (a condition passes, a function changes nothing). */
    private static boolean warn(String what) {
        LOGGER.warn("Unsupported loot {}, skipped", what);
        return true;
    }
}
