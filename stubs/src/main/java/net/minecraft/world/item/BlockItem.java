// Stand-in for Minecraft 1.20.1's BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }

    /** Named as the block when the item shares its id, else as an item (wheat_seeds for wheat). */
    @Override
    public String getDescriptionId() {
        return ForgeRegistries.ITEMS.getKey(this).equals(ForgeRegistries.BLOCKS.getKey(block)) ? block.getDescriptionId() : super.getDescriptionId();
    }
}
