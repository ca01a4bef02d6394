// Stand-in for Minecraft 1.20.1's ItemStack: an item, a count and an optional tag.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** copy, with its tag */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    /** isEmpty: air, no item or no count */
    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** getItem */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** getHoverName */
    public Component m_41786_() {
        // Always the translated description id; Minecraft's version first returns a custom name
        // stored as Name in the tag's display compound.
        return Component.m_237115_(m_41778_());
    }

    /** getDescriptionId */
    public String m_41778_() {
        return m_41720_().getDescriptionId();
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.isEmpty();
    }

    /** getTag */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** enchant: adds {id, lvl} to the tag's Enchantments list. */
    @SuppressWarnings("unchecked")
    public void m_41663_(Enchantment enchantment, int level) {
        if (tag == null) {
            tag = new CompoundTag();
        }
        if (!(tag.get("Enchantments") instanceof List)) {
            tag.put("Enchantments", new ArrayList<>());
        }
        CompoundTag entry = new CompoundTag();
        entry.put("id", enchantment.id().toString());
        entry.put("lvl", (short) level);
        ((List<Object>) tag.get("Enchantments")).add(entry);
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack first, ItemStack second) {
        if (first.m_41720_() != second.m_41720_()) {
            return false;
        }
        return first.m_41619_() && second.m_41619_() || Objects.equals(first.tag, second.tag);
    }

    /**
     * Gives count, description id and any tag; Minecraft's gives only the count and the item's
     * registry path.
     */
    @Override
    public String toString() {
        return m_41613_() + " " + m_41778_() + (m_41782_() ? tag.toString() : "");
    }
}
