// Stand-in for Minecraft 1.20.1's Bootstrap: registers the stand-in content's blocks and items
// from standin/content.json on the classpath.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.registries.IForgeRegistry;

import standin.Classpath;

public final class Bootstrap {
    private Bootstrap() {
    }

    /**
     * Each block has "properties" (name to "bool", [min, max] or a list of names), "default"
     * values, "tags", "loot_table" (false for none; else blocks/&lt;id&gt;) and "item" (false for
     * none; else its own id or the one named).
     */
    public static void load(IForgeRegistry<Block> blocks, IForgeRegistry<Item> items) {
        // Reads blocks and items from a JSON file on the classpath, unlike Minecraft's Bootstrap,
        // which registers vanilla content from code.
        JsonObject content = JsonParser.parseReader(new InputStreamReader(Classpath.open("standin/content.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        List<ResourceLocation> plainItems = new ArrayList<>();
        content.getAsJsonArray("items").forEach(item -> plainItems.add(ResourceLocation.m_135820_(item.getAsString())));
        for (Map.Entry<String, JsonElement> entry : content.getAsJsonObject("blocks").entrySet()) {
            ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
            JsonObject spec = entry.getValue().getAsJsonObject();
            List<Property<?>> properties = new ArrayList<>();
            if (spec.has("properties")) {
                spec.getAsJsonObject("properties").entrySet().forEach(property -> properties.add(property(property.getKey(), property.getValue())));
            }
            Map<String, String> defaults = new HashMap<>();
            if (spec.has("default")) {
                spec.getAsJsonObject("default").entrySet().forEach(value -> defaults.put(value.getKey(), value.getValue().getAsString()));
            }
            for (Property<?> property : properties) {
                defaults.putIfAbsent(property.m_61708_(), property.m_6908_().get(0).toString());
            }
            Set<ResourceLocation> tags = new HashSet<>();
            if (spec.has("tags")) {
                spec.getAsJsonArray("tags").forEach(tag -> tags.add(ResourceLocation.m_135820_(tag.getAsString())));
            }
            boolean hasLoot = !spec.has("loot_table") || spec.get("loot_table").getAsBoolean();
            ResourceLocation lootTable = hasLoot ? ResourceLocation.m_135820_(id.m_135827_() + ":blocks/" + id.m_135815_()) : BuiltInLootTables.f_78712_;
            Block block = new Block(properties, defaults, tags, lootTable);
            blocks.register(id, block);
            JsonElement item = spec.get("item");
            if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isBoolean()) {
                BlockItem blockItem = new BlockItem(block);
                items.register(item == null ? id : ResourceLocation.m_135820_(item.getAsString()), blockItem);
                block.setItem(blockItem);
            }
        }
        plainItems.forEach(id -> items.register(id, new Item()));
    }

    private static Property<?> property(String name, JsonElement values) {
        if (values.isJsonPrimitive()) {
            // Boolean values are listed false first here, so a boolean with no default is false;
            // Minecraft's BooleanProperty lists true first.
            return new Property<>(name, List.of(false, true));
        }
        JsonArray array = values.getAsJsonArray();
        if (array.get(0).getAsJsonPrimitive().isNumber()) {
            return new Property<>(name, IntStream.rangeClosed(array.get(0).getAsInt(), array.get(1).getAsInt()).boxed().toList());
        }
        List<String> names = new ArrayList<>();
        array.forEach(value -> names.add(value.getAsString()));
        return new Property<>(name, names);
    }
}
