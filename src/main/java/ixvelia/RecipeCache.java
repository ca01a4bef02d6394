/*
 * Holds two process-wide lists of drop records, one for a complete scan and one for partial
 * results, each replaced whole by its setter. The fields are volatile and the setters store
 * copies, so readers always see a whole list and later changes to the caller's list have no
 * effect.
 */
package ixvelia;

import java.util.List;

public final class RecipeCache
{
    private static volatile List<DropRecord> recipes = List.of();
    private static volatile List<DropRecord> partialRecipes = List.of();

    private RecipeCache()
    {
    }

    public static void setRecipes(List<DropRecord> newRecipes)
    {
        // List.copyOf throws NullPointerException for a null list or a null element, and the
        // previous list then stays in place.
        recipes = List.copyOf(newRecipes);
    }

    public static void setPartialRecipes(List<DropRecord> newRecipes)
    {
        partialRecipes = List.copyOf(newRecipes);
    }

    public static List<DropRecord> getRecipes()
    {
        return List.copyOf(recipes);
    }

    public static List<DropRecord> getPartialRecipes()
    {
        return List.copyOf(partialRecipes);
    }

    public static int countRecipes()
    {
        return recipes.size();
    }

    public static int countPartialRecipes()
    {
        return partialRecipes.size();
    }
}
