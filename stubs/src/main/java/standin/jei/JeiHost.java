// Part of the stand-ins: a small JEI host that runs JEI plugins and shows their categories and
// recipe pages as text, as a player would see JEI's screen.
package standin.jei;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.mojang.logging.LogUtils;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import standin.Classpath;

/**
 * Runs the given JEI plugins through category registration, recipe registration and runtime
 * hand-out, then renders what they registered as text. Categories and recipes gathered in start
 * are shared state that view and page read and that stop clears. Each recipe shown is laid out by
 * calling the category's setRecipe on a fresh Layout, which records slots and stacks, and then
 * drawn onto a fresh GuiGraphics whose recorded texts form the output.
 */
public final class JeiHost {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final IFocusGroup NO_FOCUS = new IFocusGroup() {
    };

    private final List<IModPlugin> plugins;
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    /** Visible recipes per type, in insertion order. */
    private final Map<RecipeType<?>, List<Object>> recipes = new HashMap<>();
    private final Recipes recipeAccess = new Recipes();
    private boolean running;

    public JeiHost(List<IModPlugin> plugins) {
        this.plugins = List.copyOf(plugins);
    }

    /** Registers categories, then recipes, then hands out the runtime, as JEI does on joining a world. */
    public void start() {
        if (running) {
            stop();
        }
        IGuiHelper guiHelper = JeiHost::createDrawable;
        IJeiHelpers helpers = () -> guiHelper;
        each(plugin -> plugin.registerCategories(new IRecipeCategoryRegistration() {
            @Override
            public void addRecipeCategories(IRecipeCategory<?>... added) {
                categories.addAll(List.of(added));
            }

            @Override
            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }
        }));
        // Only the category and recipe phases run before the runtime is handed out; JEI also calls
        // its other registration hooks, such as subtypes, catalysts and GUI handlers, which this
        // host never calls.
        each(plugin -> plugin.registerRecipes(recipeAccess));
        running = true;
        each(plugin -> plugin.onRuntimeAvailable(() -> recipeAccess));
    }

    /** Tells every plugin the runtime is gone and drops categories and recipes; does nothing if not started. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        each(IModPlugin::onRuntimeUnavailable);
        categories.clear();
        recipes.clear();
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> visibleRecipes(RecipeType<T> type) {
        return Collections.unmodifiableList(new ArrayList<>((List<T>) recipes.getOrDefault(type, List.of())));
    }

    /** Every category: title, size, icon, then its visible recipes numbered from 1. */
    public String view() {
        if (categories.isEmpty()) {
            return "No JEI recipe categories" + (running ? "\n" : " (JEI not started)\n");
        }
        StringBuilder out = new StringBuilder();
        categories.forEach(category -> describe(category, out));
        return out.toString();
    }

    /** Page number (from 1) of the first category holding visible recipes, else of the first category. */
    public String page(int number) {
        IRecipeCategory<?> category = categories.stream().filter(c -> !visibleRecipes(c.getRecipeType()).isEmpty())
                .findFirst().orElse(categories.isEmpty() ? null : categories.get(0));
        return category == null ? "No JEI recipe categories\n" : page(category, number);
    }

    private <T> void describe(IRecipeCategory<T> category, StringBuilder out) {
        List<T> list = visibleRecipes(category.getRecipeType());
        IDrawable icon = category.getIcon();
        out.append("Category \"").append(category.getTitle().getString()).append("\" (").append(category.getRecipeType().uid())
                .append(") ").append(category.getWidth()).append('x').append(category.getHeight())
                .append(", icon ").append(icon == null ? "none" : icon).append(", ").append(list.size()).append(list.size() == 1 ? " recipe\n" : " recipes\n");
        for (int i = 0; i < list.size(); i++) {
            Layout layout = layout(category, list.get(i));
            GuiGraphics graphics = new GuiGraphics();
            category.draw(list.get(i), layout, graphics, -1, -1);
            out.append("  ").append(i + 1).append(". ").append(layout.first(false, false)).append(" -> ")
                    .append(layout.first(true, true)).append(": ").append(String.join(" | ", graphics.texts())).append('\n');
        }
    }

    private <T> String page(IRecipeCategory<T> category, int number) {
        List<T> list = visibleRecipes(category.getRecipeType());
        String title = category.getTitle().getString();
        if (number < 1 || number > list.size()) {
            return "Page " + number + " is out of range: \"" + title + "\" has " + list.size() + " pages\n";
        }
        T recipe = list.get(number - 1);
        Layout layout = layout(category, recipe);
        int mouseX = category.getWidth() / 2;
        int mouseY = category.getHeight() / 2;
        GuiGraphics graphics = new GuiGraphics();
        category.draw(recipe, layout, graphics, mouseX, mouseY);
        StringBuilder out = new StringBuilder("\"" + title + "\" page " + number + " of " + list.size() + "\n");
        layout.slots.forEach(slot -> out.append(slot).append('\n'));
        graphics.drawn().forEach(line -> out.append(line).append('\n'));
        if (graphics.m_280168_().depth() != 0) {
            out.append("pose stack left ").append(graphics.m_280168_().depth()).append(" push(es) deep\n");
        }
        List<Component> tooltip = category.getTooltipStrings(recipe, layout, mouseX, mouseY);
        out.append("tooltip at ").append(mouseX).append(',').append(mouseY).append(tooltip.isEmpty() ? ": none\n" : ":\n");
        tooltip.forEach(line -> out.append("  ").append(line.getString()).append('\n'));
        return out.append("registry name ").append(category.getRegistryName(recipe)).append('\n').toString();
    }

    private static <T> Layout layout(IRecipeCategory<T> category, T recipe) {
        Layout layout = new Layout();
        category.setRecipe(layout, recipe, NO_FOCUS);
        return layout;
    }

    /** Calls each plugin; like JEI, an error from one plugin is logged and the others still run. */
    private void each(Consumer<IModPlugin> call) {
        for (IModPlugin plugin : plugins) {
            try {
                call.accept(plugin);
            } catch (RuntimeException | LinkageError error) {
                LOGGER.error("Caught an error from JEI plugin {}", plugin.getClass().getName(), error);
            }
        }
    }

    private static IDrawable createDrawable(ResourceLocation texture, int u, int v, int width, int height) {
        String name = "assets/" + texture.m_135827_() + "/" + texture.m_135815_();
        boolean found = Classpath.loader().getResource(name) != null;
        if (!found) {
            LOGGER.error("Missing texture {}", name);
        }
        return new Texture(texture, u, v, width, height, found);
    }

    private record Texture(ResourceLocation texture, int u, int v, int width, int height, boolean found) implements IDrawable {
        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return "texture " + texture + " region " + u + "," + v + " " + width + "x" + height + (found ? "" : " (missing)");
        }
    }

    /** Recipe registration and runtime recipe manager alike: adding appends, hiding removes by identity. */
    private final class Recipes implements IRecipeRegistration, IRecipeManager {
        @Override
        public <T> void addRecipes(RecipeType<T> type, List<T> added) {
            recipes.computeIfAbsent(type, key -> new ArrayList<>()).addAll(added);
        }

        @Override
        public <T> void hideRecipes(RecipeType<T> type, Collection<T> hidden) {
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            gone.addAll(hidden);
            // Hiding here removes the recipe from the list for good, whereas JEI keeps hidden
            // recipes registered and lets unhideRecipes show them again.
            recipes.getOrDefault(type, new ArrayList<>()).removeIf(gone::contains);
        }
    }

    /** Records the slots setRecipe lays out; also serves as the slots view handed to the category. */
    private static final class Layout implements IRecipeLayoutBuilder, IRecipeSlotsView {
        private final List<Slot> slots = new ArrayList<>();

        @Override
        public IRecipeSlotBuilder addInputSlot(int x, int y) {
            return add(new Slot(false, x, y));
        }

        @Override
        public IRecipeSlotBuilder addOutputSlot(int x, int y) {
            return add(new Slot(true, x, y));
        }

        private Slot add(Slot slot) {
            slots.add(slot);
            return slot;
        }

        /** The first stack of the first input or output slot: its name, with the count if asked. */
        String first(boolean output, boolean count) {
            return slots.stream().filter(slot -> slot.output == output && !slot.stacks.isEmpty()).findFirst()
                    .map(slot -> count ? stack(slot.stacks.get(0)) : slot.stacks.get(0).m_41786_().getString()).orElse("(nothing)");
        }
    }

    private static final class Slot implements IRecipeSlotBuilder {
        private final boolean output;
        private final int x;
        private final int y;
        private String background = "no";
        private final List<ItemStack> stacks = new ArrayList<>();

        Slot(boolean output, int x, int y) {
            this.output = output;
            this.x = x;
            this.y = y;
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            background = "standard";
            return this;
        }

        @Override
        public IRecipeSlotBuilder setOutputSlotBackground() {
            background = "output";
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack itemStack) {
            stacks.add(itemStack);
            return this;
        }

        @Override
        public String toString() {
            List<String> names = stacks.stream().map(JeiHost::stack).toList();
            return (output ? "output" : "input") + " slot at " + x + "," + y + " (" + background + " background): "
                    + (names.isEmpty() ? "(nothing)" : String.join(", ", names));
        }
    }

    private static String stack(ItemStack stack) {
        return stack.m_41786_().getString() + " x" + stack.m_41613_();
    }
}
