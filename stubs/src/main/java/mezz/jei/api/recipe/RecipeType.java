// Stand-in for JEI 15's RecipeType: a recipe type id and the class of its recipes.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        ResourceLocation uid = ResourceLocation.m_135820_(namespace + ":" + path);
        if (uid == null) {
            throw new IllegalArgumentException("Invalid recipe type id " + namespace + ":" + path);
        }
        return new RecipeType<>(uid, recipeClass);
    }
}
