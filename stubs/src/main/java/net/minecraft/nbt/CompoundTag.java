// Stand-in for Minecraft 1.20.1's CompoundTag: named values (strings, numbers, lists, compounds)
// whose toString is the SNBT text that TagParser reads back.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CompoundTag {
    /**
     * Keys keep insertion order here and values are plain Java objects; Minecraft's CompoundTag
     * holds Tag objects in a hash map.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /** Values are String, Byte, Short, Integer, Long, Float, Double, CompoundTag or a List of these. */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof CompoundTag tag) {
            return tag.copy();
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(element -> copy.add(copyValue(element)));
            return copy;
        }
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && values.equals(tag.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(key.matches("[A-Za-z0-9._+-]+") ? key : quote(key)).append(':').append(write(value));
        });
        return builder.append('}').toString();
    }

    static String write(Object value) {
        if (value instanceof String text) {
            return quote(text);
        }
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            list.forEach(element -> parts.add(write(element)));
            return "[" + String.join(",", parts) + "]";
        }
        String suffix = value instanceof Byte ? "b" : value instanceof Short ? "s" : value instanceof Long ? "L"
                : value instanceof Float ? "f" : value instanceof Double ? "d" : "";
        return value + suffix;
    }

    private static String quote(String text) {
        // Strings always get double quotes here; Minecraft switches to single quotes when the text
        // holds a double quote but no single one.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
