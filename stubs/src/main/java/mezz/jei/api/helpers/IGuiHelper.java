// Stand-in for JEI 15's IGuiHelper.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.resources.ResourceLocation;

public interface IGuiHelper {
    /** A drawable showing the width by height region at u, v of the texture. */
    IDrawable createDrawable(ResourceLocation texture, int u, int v, int width, int height);
}
