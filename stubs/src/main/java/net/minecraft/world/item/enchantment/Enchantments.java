// Stand-in for Minecraft 1.20.1's Enchantments: the two the mod names.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    /** SILK_TOUCH */
    public static final Enchantment f_44985_ = new Enchantment(ResourceLocation.m_135820_("minecraft:silk_touch"));
    /** BLOCK_FORTUNE */
    public static final Enchantment f_44987_ = new Enchantment(ResourceLocation.m_135820_("minecraft:fortune"));

    private Enchantments() {
    }
}
