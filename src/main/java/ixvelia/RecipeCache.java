package ixvelia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the complete and partial recipe lists. Readers always get immutable snapshot copies.
 */
public final class RecipeCache
{
    private static final CopyOnWriteArrayList<DropRecord> recipes = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<DropRecord> partialRecipes = new CopyOnWriteArrayList<>();

    private RecipeCache()
    {
    }

    public static void setRecipes(List<DropRecord> newRecipes)
    {
        // Clearing and refilling are separate steps, so a concurrent reader can briefly see an
        // empty or partly filled list.
        recipes.clear();
        recipes.addAll(newRecipes);
    }

    public static void setPartialRecipes(List<DropRecord> newRecipes)
    {
        partialRecipes.clear();
        partialRecipes.addAll(newRecipes);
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
