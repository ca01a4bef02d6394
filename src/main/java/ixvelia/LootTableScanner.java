/*
 * Reads a loot table's JSON from the server's resources and walks the whole tree twice: once to
 * collect the registered items named by item entries, and once to see whether any string under a
 * source, target, type or function key mentions a block entity. Both public queries go through one
 * cached analysis per table id. The cache belongs to one server instance and is emptied when a
 * different server asks.
 */
package ixvelia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

final class LootTableScanner {

    /**
     * Keyed by loot table id and cleared when another server asks, so each server gets its own analysis.
     */
    private static final ConcurrentHashMap<ResourceLocation, Analysis> CACHE = new ConcurrentHashMap<>();
    /**
     * Compared by reference to decide whether the cached analyses still apply.
     */
    private static volatile MinecraftServer cacheServer;

    private LootTableScanner() {
    }

    static boolean hasBlockEntityDependency(MinecraftServer server, ResourceLocation lootTable) {
        return getAnalysis(server, lootTable).hasBlockEntity();
    }

    static Set<Item> getItems(MinecraftServer server, ResourceLocation lootTable) {
        return getAnalysis(server, lootTable).items();
    }

    private static Analysis getAnalysis(MinecraftServer server, ResourceLocation lootTable) {
        // Null arguments return EMPTY without touching the cache.
        if (server == null || lootTable == null) {
            return Analysis.EMPTY;
        }

        if (cacheServer != server) {
            CACHE.clear();
            cacheServer = server;
        }
        // The result is stored even when it is EMPTY, so a missing or unreadable table is not read
        // again for the same server.
        return CACHE.computeIfAbsent(lootTable, ignored -> analyze(server, lootTable));
    }

    private static Analysis analyze(MinecraftServer server, ResourceLocation lootTable) {
        // For loot table minecraft:blocks/stone this reads minecraft:loot_tables/blocks/stone.json.
        ResourceLocation path = ResourceLocations.create(lootTable.m_135827_(), "loot_tables/" + lootTable.m_135815_() + ".json");
        Optional<Resource> resource = server.m_177941_().m_213713_(path);
        // A table with no resource file yields no items and no block-entity flag.
        if (resource.isEmpty()) {
            return Analysis.EMPTY;
        }

        Set<Item> items = new LinkedHashSet<>();
        boolean blockEntity = false;
        // A read or parse failure is swallowed; items collected before it are kept, and
        // blockEntity stays false if the failure comes before it is computed.
        try (Reader reader = resource.get().m_215508_()) {
            JsonElement root = JsonParser.parseReader(reader);
            collectItems(root, items);
            blockEntity = referencesBlockEntity(root);
        } catch (Throwable ignored) {
        }
        // Stores an unmodifiable copy, so callers cannot alter the cached set.
        return new Analysis(Set.copyOf(items), blockEntity);
    }

    /**
     * Depth-first walk: each object is tested as an entry and then every value is visited, so
     * entries nested at any depth are found; duplicate items collapse in the set.
     */
    private static void collectItems(JsonElement element, Set<Item> items) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectItems(child, items);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();
        addItemFromEntry(object, items);
        for (String key : object.keySet()) {
            collectItems(object.get(key), items);
        }
    }

    /**
     * Returns on the first match, so the rest of the tree is not searched.
     */
    private static boolean referencesBlockEntity(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (referencesBlockEntity(child)) {
                    return true;
                }
            }
            return false;
        }
        if (!element.isJsonObject()) {
            return false;
        }

        JsonObject object = element.getAsJsonObject();
        for (String key : object.keySet()) {
            JsonElement value = object.get(key);
            String keyLower = key.toLowerCase(Locale.ROOT);
            // Only string values under those four keys are tested, and key and value are compared
            // in lower case; for example "Source": "Block_Entity" lowercases to match.
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String stringValue = value.getAsString().toLowerCase(Locale.ROOT);
                if ((keyLower.equals("source")
                        || keyLower.equals("target")
                        || keyLower.equals("type")
                        || keyLower.equals("function"))
                        && isBlockEntityRef(stringValue)) {
                    return true;
                }
            }
            if (referencesBlockEntity(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain substring tests, so a value such as "minecraft:copy_block_entity_data" or one
     * containing "retextured" counts.
     */
    private static boolean isBlockEntityRef(String value) {
        return value.contains("block_entity")
                || value.contains("tile_entity")
                || value.contains("tileentity")
                || value.contains("blockentity")
                || value.contains("retextur");
    }

    private static void addItemFromEntry(JsonObject object, Set<Item> items) {
        if (!object.has("name") || !object.get("name").isJsonPrimitive()) {
            return;
        }

        // A missing or non-primitive type becomes "", which the test below rejects;
        // "minecraft:item" and "item" pass, while "minecraft:tag" does not.
        String type = object.has("type") && object.get("type").isJsonPrimitive()
                ? object.get("type").getAsString()
                : "";
        if (!type.endsWith(":item") && !type.equals("item")) {
            return;
        }

        ResourceLocation item = ResourceLocation.m_135820_(object.get("name").getAsString());
        // Names that do not parse come back null here and are skipped.
        if (item == null) {
            return;
        }
        Item registeredItem = ForgeRegistries.ITEMS.getValue(item);
        // Only non-null registry results are added.
        if (registeredItem != null) {
            items.add(registeredItem);
        }
    }

    record Analysis(Set<Item> items, boolean hasBlockEntity) {
        static final Analysis EMPTY = new Analysis(Set.of(), false);
    }
}
