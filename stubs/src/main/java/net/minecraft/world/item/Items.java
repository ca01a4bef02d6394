// Stand-in for Minecraft 1.20.1's Items: the item constants the mod names, from the stand-in content.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    /** AIR */
    public static final Item f_41852_ = get("air");
    /** SHEARS */
    public static final Item f_42574_ = get("shears");
    /** NETHERITE_SHOVEL */
    public static final Item f_42394_ = get("netherite_shovel");
    /** NETHERITE_PICKAXE */
    public static final Item f_42395_ = get("netherite_pickaxe");
    /** NETHERITE_AXE */
    public static final Item f_42396_ = get("netherite_axe");
    /** NETHERITE_HOE */
    public static final Item f_42397_ = get("netherite_hoe");
    /** ENCHANTED_BOOK */
    public static final Item f_42690_ = get("enchanted_book");
    /** EMERALD */
    public static final Item f_42616_ = get("emerald");

    private Items() {
    }

    private static Item get(String path) {
        return ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(path));
    }
}
