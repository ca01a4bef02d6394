/*
 * Supplies drop records to JEI under BlockDropsCategory and can swap them while JEI runs.
 * registerRecipes loads what RecipeCache holds at registration time. updateRecipes later hides the
 * list currently shown and adds a new one, and it only acts while a runtime is held. The static
 * drops field tracks the shown list so the next update can hide it, and it is cleared when the
 * runtime goes away.
 */
package ixvelia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** JEI integration for Block Drop recipes. */
@JeiPlugin
@OnlyIn(Dist.CLIENT)
public final class IxveLiaPlugin implements IModPlugin {
    private static IJeiRuntime runtime;
    /**
     * The list JEI currently shows under this category. It starts empty until recipes are
     * registered.
     */
    private static List<DropRecord> drops = List.of();

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocations.create("ixvelia", "jei_plugin");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new BlockDropsCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        List<DropRecord> cachedDrops = sortDrops(RecipeCache.getPartialRecipes());
        drops = new ArrayList<>(cachedDrops);
        registration.addRecipes(BlockDropsCategory.RECIPE_TYPE, cachedDrops);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        List<DropRecord> cachedDrops = sortDrops(RecipeCache.getPartialRecipes());
        // Fills in from the cache only when registration registered nothing and the cache now has
        // records.
        if (!cachedDrops.isEmpty() && drops.isEmpty()) {
            updateRecipes(cachedDrops);
        }
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
        drops = List.of();
    }

    public static void updateRecipes(List<DropRecord> newDrops) {
        if (runtime == null) {
            return;
        }

        try {
            // The old list is hidden before the new one is added so both do not appear together.
            if (!drops.isEmpty()) {
                runtime.getRecipeManager().hideRecipes(BlockDropsCategory.RECIPE_TYPE, drops);
            }
            List<DropRecord> sortedDrops = sortDrops(newDrops);
            runtime.getRecipeManager().addRecipes(BlockDropsCategory.RECIPE_TYPE, sortedDrops);
            // Set only after addRecipes returns. If an exception is thrown, the field keeps the
            // previous list.
            drops = sortedDrops;
        } catch (Exception exception) {
            IxveLiaMod.LOGGER.error("Failed to update JEI Drops recipes at runtime", exception);
        }
    }

    /**
     * Orders by the drop stack's m_41786_ text, then its m_41778_ text, then tool rank, then the
     * source stack's m_41786_ text, block id and state name.
     */
    private static List<DropRecord> sortDrops(List<DropRecord> source) {
        List<DropRecord> sorted = new ArrayList<>(source);
        sorted.sort(Comparator.comparing((DropRecord drop) -> drop.getDropStack().m_41786_().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(drop -> drop.getDropStack().m_41778_(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(IxveLiaPlugin::toolOrder)
                .thenComparing(drop -> drop.getSourceStack().m_41786_().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(drop -> drop.getBlockId().toString())
                .thenComparing(DropRecord::getStateName));
        return sorted;
    }

    /**
     * Uses the same ranks as the grouping code's toolOrder. Here "fortune i " needs a following
     * word, so a name ending in "fortune i" falls through to 39. The scenario name must not be
     * null.
     */
    private static int toolOrder(DropRecord drop) {
        String tool = drop.getScenarioName().toLowerCase(Locale.ROOT);
        if (tool.contains("hand") || tool.contains("no tool")) {
            return 0;
        }
        if (tool.equals("shears")) {
            return 10;
        }
        if (tool.equals("pickaxe")) {
            return 11;
        }
        if (tool.equals("axe")) {
            return 12;
        }
        if (tool.equals("shovel")) {
            return 13;
        }
        if (tool.equals("hoe")) {
            return 14;
        }
        if (tool.contains("silk")) {
            return 20;
        }
        if (tool.contains("fortune i ")) {
            return 31;
        }
        if (tool.contains("fortune ii ")) {
            return 32;
        }
        if (tool.contains("fortune iii ")) {
            return 33;
        }
        if (tool.contains("fortune")) {
            return 39;
        }
        return 90;
    }
}
