// Stand-in for Minecraft 1.20.1's BlockTags: the tags the mod names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** MINEABLE_WITH_PICKAXE */
    public static final TagKey<Block> f_144282_ = create("mineable/pickaxe");
    /** MINEABLE_WITH_AXE */
    public static final TagKey<Block> f_144280_ = create("mineable/axe");
    /** MINEABLE_WITH_SHOVEL */
    public static final TagKey<Block> f_144283_ = create("mineable/shovel");
    /** MINEABLE_WITH_HOE */
    public static final TagKey<Block> f_144281_ = create("mineable/hoe");
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves");

    private BlockTags() {
    }

    /**
     * Keys hold only a location; Minecraft's TagKey also holds the block registry key.
     */
    private static TagKey<Block> create(String path) {
        return new TagKey<>(ResourceLocation.m_135820_(path));
    }
}
