// Stand-in for Minecraft 1.20.1's BuiltInLootTables: the constant the mod names.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public final class BuiltInLootTables {
    /** EMPTY: the table of blocks that drop nothing */
    public static final ResourceLocation f_78712_ = ResourceLocation.m_135820_("minecraft:empty");

    private BuiltInLootTables() {
    }
}
