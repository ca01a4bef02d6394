// Stand-in for Minecraft 1.20.1's GuiGraphics: records what is drawn, in order, one readable line each.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemStack;

public final class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** renderItem: an empty stack draws nothing. */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) {
            drawn.add("item " + stack.m_41786_().getString() + " at " + place(x, y));
        }
    }

    /** drawString: returns the x where the text ends, one further with a shadow. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        texts.add(text);
        drawn.add("text \"" + text + "\" at " + place(x, y) + String.format(Locale.ROOT, " colour %08x", color) + (shadow ? " shadow" : ""));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** Every drawing so far, e.g. {@code item Netherite Pickaxe at 28,5 scale 0.90}. */
    public List<String> drawn() {
        return List.copyOf(drawn);
    }

    /** The strings drawn so far, without position or colour. */
    public List<String> texts() {
        return List.copyOf(texts);
    }

    private String place(int x, int y) {
        String scale = number(pose.scaleX(), true) + (pose.scaleX() == pose.scaleY() ? "" : "x" + number(pose.scaleY(), true));
        return number(pose.mapX(x), false) + "," + number(pose.mapY(y), false) + " scale " + scale;
    }

    private static String number(float value, boolean decimals) {
        return !decimals && value == Math.rint(value) ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.2f", value);
    }
}
