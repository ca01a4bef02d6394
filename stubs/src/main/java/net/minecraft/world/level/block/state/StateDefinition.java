// Stand-in for Minecraft 1.20.1's StateDefinition: a block's properties (by name) and every
// combination of their values, the first property varying slowest.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private final List<Property<?>> properties;
    private final List<BlockState> states = new ArrayList<>();

    /**
     * Properties are taken unchecked, unlike Minecraft's builder, which rejects a duplicate or
     * badly formed name and a property with fewer than two values.
     */
    public StateDefinition(Block owner, List<Property<?>> properties) {
        List<Property<?>> sorted = new ArrayList<>(properties);
        sorted.sort(Comparator.comparing(Property::m_61708_));
        this.properties = List.copyOf(sorted);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : this.properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        combinations.forEach(values -> states.add(new BlockState(owner, values)));
    }

    /** getPossibleStates */
    public List<BlockState> m_61056_() {
        return states;
    }

    /** getProperties */
    public List<Property<?>> m_61092_() {
        return properties;
    }

    /** The state whose named properties have the given value names, the others their first value. */
    public BlockState find(Map<String, String> valueNames) {
        for (BlockState state : states) {
            if (state.matches(valueNames)) {
                return state;
            }
        }
        throw new IllegalArgumentException("No state with " + valueNames);
    }
}
