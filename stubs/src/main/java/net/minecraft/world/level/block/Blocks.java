// Stand-in for Minecraft 1.20.1's Blocks: the constant the mod names.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_("air"));

    private Blocks() {
    }
}
