// Stand-in for Minecraft 1.20.1's Property: a named block-state property and its possible values
// (integers, booleans, or names such as a facing).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    /** getName */
    public String m_61708_() {
        return name;
    }

    /** getPossibleValues */
    public List<T> m_6908_() {
        return values;
    }
}
