// Stand-in for Forge 47's IForgeRegistry: registered values in registration order, by key.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    void register(ResourceLocation key, V value);

    ResourceLocation getKey(V value);

    /** null when nothing is registered under the key */
    V getValue(ResourceLocation key);
}
