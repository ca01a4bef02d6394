// Stand-in for Minecraft 1.20.1's ResourceLocation: a namespaced id such as "minecraft:stone".
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** tryParse: null when the text is no valid id; "stone" means "minecraft:stone". */
    public static ResourceLocation m_135820_(String text) {
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        if (namespace.isEmpty()) {
            namespace = "minecraft";
        }
        if (!namespace.chars().allMatch(c -> isPathChar(c) && c != '/') || !path.chars().allMatch(ResourceLocation::isPathChar)) {
            return null;
        }
        return new ResourceLocation(namespace, path);
    }

    private static boolean isPathChar(int c) {
        return c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public int compareTo(ResourceLocation other) {
        // Ids sort by their whole namespace:path text here; Minecraft's ResourceLocation compares
        // the path first and the namespace only on a tie.
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
