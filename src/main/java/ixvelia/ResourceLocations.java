/*
 * Builds ResourceLocation values from strings, turning an unparseable id into an
 * IllegalArgumentException rather than a null result.
 */
package ixvelia;

import net.minecraft.resources.ResourceLocation;

public final class ResourceLocations {
    private ResourceLocations() {
    }

    public static ResourceLocation create(String namespace, String path) {
        // Joins the parts with a colon, so ("minecraft", "stone") parses "minecraft:stone".
        return create(namespace + ":" + path);
    }

    public static ResourceLocation create(String value) {
        ResourceLocation location = ResourceLocation.m_135820_(value);
        if (location == null) {
            throw new IllegalArgumentException("Invalid resource location: " + value);
        }
        return location;
    }
}
