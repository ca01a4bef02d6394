// Stand-in for Minecraft 1.20.1's Block: its states, tags, loot table and item, from the stand-in content.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class Block {
    private final StateDefinition stateDefinition;
    private final BlockState defaultState;
    private final Set<ResourceLocation> tags;
    private final ResourceLocation lootTable;
    private Item item;

    /** defaults: property name to value name, for values other than each property's first. */
    public Block(List<Property<?>> properties, Map<String, String> defaults, Set<ResourceLocation> tags, ResourceLocation lootTable) {
        this.stateDefinition = new StateDefinition(this, properties);
        this.defaultState = stateDefinition.find(defaults);
        this.tags = Set.copyOf(tags);
        this.lootTable = lootTable;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** getStateDefinition */
    public StateDefinition m_49965_() {
        return stateDefinition;
    }

    /** getLootTable */
    public ResourceLocation m_60589_() {
        return lootTable;
    }

    /** asItem: AIR when the block has none */
    public Item m_5456_() {
        return item == null ? Items.f_41852_ : item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public boolean hasTag(ResourceLocation tag) {
        return tags.contains(tag);
    }

    public String getDescriptionId() {
        return "block." + ForgeRegistries.BLOCKS.getKey(this).toString().replace(':', '.');
    }

    @Override
    public String toString() {
        return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}";
    }
}
