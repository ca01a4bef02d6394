// Stand-in for Forge 47's ForgeRegistries, filled from the stand-in content on first use.
package net.minecraftforge.registries;

import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>();
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>();

    static {
        Bootstrap.load(BLOCKS, ITEMS);
    }

    private ForgeRegistries() {
    }
}
