// Stand-in for Minecraft 1.20.1's Item: a registered item type.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    /** getDefaultInstance */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** "item.minecraft.flint", from the registry key. */
    public String getDescriptionId() {
        return "item." + ForgeRegistries.ITEMS.getKey(this).toString().replace(':', '.');
    }
}
