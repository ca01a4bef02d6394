// Stand-in for Minecraft 1.20.1's chat Component: a literal text or a translatable key.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public final class Component {
    private final String text;
    private final boolean translatable;

    private Component(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    /** literal */
    public static Component m_237113_(String text) {
        return new Component(text, false);
    }

    /** translatable */
    public static Component m_237115_(String key) {
        return new Component(key, true);
    }

    /** The text a player reads: a translatable resolves through the en_us language files. */
    public String getString() {
        return translatable ? Language.getInstance().getOrDefault(text) : text;
    }

    @Override
    public String toString() {
        return getString();
    }
}
