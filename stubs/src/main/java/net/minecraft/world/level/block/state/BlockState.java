// Stand-in for Minecraft 1.20.1's BlockState: one combination of a block's property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    /** is(TagKey) */
    public boolean m_204336_(TagKey<Block> tag) {
        // Reads the tag set fixed when the block was built; Minecraft's version checks tags bound
        // from the loaded datapacks, so a reload can change them.
        return owner.hasTag(tag.location());
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property.m_61708_() + " as it does not exist in " + owner);
        }
        return (T) values.get(property);
    }

    /** The value name of the named property, or null when the block has no such property. */
    public String valueName(String propertyName) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            if (entry.getKey().m_61708_().equals(propertyName)) {
                return entry.getValue().toString();
            }
        }
        return null;
    }

    boolean matches(Map<String, String> valueNames) {
        for (Map.Entry<String, String> entry : valueNames.entrySet()) {
            if (!entry.getValue().equals(valueName(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) {
            return owner.toString();
        }
        List<String> parts = new ArrayList<>();
        values.forEach((property, value) -> parts.add(property.m_61708_() + "=" + value));
        return owner + "[" + String.join(",", parts) + "]";
    }
}
