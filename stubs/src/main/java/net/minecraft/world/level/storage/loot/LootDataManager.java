// Stand-in for Minecraft 1.20.1's LootDataManager: loot tables read from the server's data.
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class LootDataManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, LootTable> tables = new ConcurrentHashMap<>();

    public LootDataManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** getLootTable: the table in data/&lt;ns&gt;/loot_tables/&lt;path&gt;.json, or the empty table. */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.computeIfAbsent(id, key -> LootTable.read(resources, key));
    }
}
