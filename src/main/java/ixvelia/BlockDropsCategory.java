/*
 * Defines a JEI recipe category for block drops: each DropRecord pairs a source block, a
 * harvesting scenario name and one drop. setRecipe puts the source stack in a slot on the left and
 * the drop in a slot on the right. draw then fills the middle with a tool icon and an enchantment
 * icon, which it picks by looking for words in the lower-cased scenario name, and adds a tool
 * label, the recipe summary, the source name and a compact state line. getTooltipStrings shows
 * fuller text when the mouse is over the middle area. Both views parse the block-state string's
 * bracketed key=value list, and isHiddenStateField decides which fields the compact card drops, so
 * the tooltip can list exactly those fields.
 */
package ixvelia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public final class BlockDropsCategory implements IRecipeCategory<DropRecord> {
    /**
     * The key is ixvelia:block_drops, bound to DropRecord; getRecipeType hands out this same
     * constant.
     */
    public static final RecipeType<DropRecord> RECIPE_TYPE = RecipeType.create("ixvelia", "block_drops", DropRecord.class);

    private static final int WIDTH = 176;
    private static final int HEIGHT = 74;
    private static final int INPUT_X = 6;
    /**
     * Works out to 176 - 24 = 152, so the output slot sits near the right edge, and both slots
     * share y 28.
     */
    private static final int OUTPUT_X = WIDTH - 24;
    private static final int INPUT_SLOT_Y = 28;
    private static final int OUTPUT_SLOT_Y = 28;
    private static final int ICON_OFFSET_Y = 5;
    /**
     * Works out to x 47 and y 4, so the small enchantment icon sits just right of the tool icon
     * drawn at x 28, y 5.
     */
    private static final int ENCHANT_X = INPUT_X + 41;
    private static final int ENCHANT_Y = ICON_OFFSET_Y - 1;
    private static final int TEXT_X = 66;
    private static final int TEXT_Y = INPUT_SLOT_Y;
    private static final int DETAIL_WIDTH = 148;
    private static final int MARGIN = 10;

    private final Component title = Component.m_237115_("ixvelia.jei.block_drops");
    private final IDrawable icon;

    public BlockDropsCategory(IGuiHelper helper) {
        // Takes a 16 by 16 region from the top-left corner of the tab texture.
        this.icon = helper.createDrawable(ResourceLocations.create("ixvelia", "textures/gui/ixvelia_jei_tab.png"), 0, 0, 16, 16);
    }

    @Override
    public RecipeType<DropRecord> getRecipeType() {
        return RECIPE_TYPE;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Nullable
    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, DropRecord recipe, IFocusGroup focuses) {
        // The input slot is at (6, 28) and the output slot is at (152, 28); draw's text runs in
        // the space between them.
        builder.addInputSlot(INPUT_X, INPUT_SLOT_Y)
                .setStandardSlotBackground()
                .addItemStack(recipe.getSourceStack());
        builder.addOutputSlot(OUTPUT_X, OUTPUT_SLOT_Y)
                .setOutputSlotBackground()
                .addItemStack(recipe.getDropStack());
    }

    @Override
    public void draw(DropRecord recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics, double mouseX, double mouseY) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The top two labels get 82 pixels and the lower detail lines get 148 - 28 = 120;
        // drawTruncatedText cuts off anything wider with "...".
        int sectionWidth = 82;
        int detailWidth = DETAIL_WIDTH - 28;
        String scenario = recipe.getScenarioName();

        drawToolAndEnchant(guiGraphics, font, scenario);

        drawTruncatedText(guiGraphics, font, toolName(scenario), TEXT_X, 6, sectionWidth, 0xFF303030);
        // The summary goes at y 28 - 10 = 18, between the tool label at y 6 and the source name at
        // y 42.
        drawTruncatedText(guiGraphics, font, recipe.summary(), TEXT_X, INPUT_SLOT_Y - 10, sectionWidth, 0xFF4A4A4A);

        // The source name is drawn at x 28 (INPUT_X + 22), y 42, under the input slot.
        String sourceName = recipe.getSourceStack().m_41786_().getString();
        String compactState = summarizeState(recipe.getStateName());
        drawTruncatedText(guiGraphics, font, sourceName, INPUT_X + 22, OUTPUT_SLOT_Y + 14, detailWidth, 0xFF6A6A6A);

        // summarizeState returns "Default" when it has nothing worth showing, and in that case the
        // state line at y 52 is left out.
        if (!compactState.equals("Default")) {
            drawTruncatedText(guiGraphics, font, "State: " + compactState, INPUT_X + 22, OUTPUT_SLOT_Y + 24, detailWidth, 0xFF6A6A6A);
        }
    }

    @Override
    public List<Component> getTooltipStrings(DropRecord recipe, IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) {
        // Only x 26 to 150 and y 2 to 70 count. That range lies between the input slot at x 6 and
        // the output slot at x 152, so hovering a slot never adds this text on top of the slot's
        // own tooltip.
        if (!isOverDropsArea(mouseX, mouseY)) {
            return List.of();
        }

        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.m_237113_("Scenario: " + prettyName(recipe.getScenarioName())));
        tooltip.add(Component.m_237113_("Drop: " + recipe.getDropStack().m_41786_().getString()));
        tooltip.add(Component.m_237113_("Chance: " + recipe.chanceText() + ", amount x" + recipe.countText() + ", avg " + recipe.averageText()));
        tooltip.add(Component.m_237113_("Source: " + recipe.getSourceStack().m_41786_().getString() + " (" + recipe.getBlockId() + ")"));

        // The collapsed marker from DropGrouping stands in for several states, so there are no
        // fields to parse and the detail and raw lines are skipped.
        if (isCollapsedState(recipe.getStateName())) {
            tooltip.add(Component.m_237113_("State: Multiple equivalent attachment states collapsed"));
        } else {
            tooltip.add(Component.m_237113_("State: " + describeState(recipe.getStateName())));
            String compactFields = compactStateFields(recipe.getStateName());
            if (!compactFields.isBlank()) {
                tooltip.add(Component.m_237113_("Compact card hides state fields: " + compactFields));
            }
            // describeState reformats keys and values, so for example [lit=true] becomes "Lit:
            // Yes". In most cases the raw string differs from that, so it is shown as well.
            if (!describeState(recipe.getStateName()).equals(recipe.getStateName())) {
                tooltip.add(Component.m_237113_("Raw state: " + recipe.getStateName()));
            }
        }

        tooltip.add(Component.m_237113_("Loot table: " + recipe.getLootTable()));
        return tooltip;
    }

    @Nullable
    @Override
    public ResourceLocation getRegistryName(DropRecord recipe) {
        // The path is built from the block id's m_135827_ and m_135815_ parts, then the hex hash
        // of the scenario name, then the hex hash of the drop. For example, a scenario named "a"
        // has hashCode 97, which gives the segment "61".
        return ResourceLocations.create("ixvelia",
                "drop/" + recipe.getBlockId().m_135827_() + "/" + recipe.getBlockId().m_135815_() + "/"
                        + Integer.toHexString(recipe.getScenarioName().hashCode()) + "/" + Integer.toHexString(recipe.getDropStack().m_41778_().hashCode()));
    }

    private static boolean isOverDropsArea(double mouseX, double mouseY) {
        return mouseX >= 26 && mouseX <= 150
                && mouseY >= 2 && mouseY <= 70;
    }

    private static void drawToolAndEnchant(GuiGraphics guiGraphics, Font font, String scenario) {
        // An empty stack means no tool word matched, and then no tool icon is drawn.
        ItemStack toolStack = toolItemFor(scenario);
        if (!toolStack.m_41619_()) {
            drawScaledItem(guiGraphics, toolStack, 28, ICON_OFFSET_Y, 0.9F);
        }

        String normalized = scenario == null ? "" : scenario.toLowerCase(Locale.ROOT);
        // Silk is tested before fortune, so a scenario name that contains both gets only the silk
        // icon and no level text.
        if (normalized.contains("silk")) {
            drawScaledItem(guiGraphics, new ItemStack(Items.f_42690_), ENCHANT_X, ENCHANT_Y, 0.5F);
        } else if (normalized.contains("fortune")) {
            drawScaledItem(guiGraphics, new ItemStack(Items.f_42616_), ENCHANT_X, ENCHANT_Y, 0.5F);
            String level = fortuneLevel(scenario);
            if (!level.isBlank()) {
                // The level text goes at y 14 at a scale of 0.45, under the enchantment icon at
                // (47, 4).
                drawScaledText(guiGraphics, font, level, ENCHANT_X, 14, 0.45F, 0xFF2F5F2F);
            }
        }
    }

    private static void drawScaledItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y, float scale) {
        if (stack.m_41619_()) {
            return;
        }

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(x, y, 200.0F);
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
        guiGraphics.m_280480_(stack, 0, 0);
        guiGraphics.m_280168_().m_85849_();
    }

    private static void drawScaledText(GuiGraphics guiGraphics, Font font, String text, int x, int y, float scale, int color) {
        if (text == null || text.isBlank()) {
            return;
        }

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(x, y, 210.0F);
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
        guiGraphics.m_280056_(font, text, 0, 0, color, false);
        guiGraphics.m_280168_().m_85849_();
    }

    private static ItemStack toolItemFor(String scenario) {
        String normalized = scenario == null ? "" : scenario.toLowerCase(Locale.ROOT);
        // "pickaxe" must be tested before "axe", because "pickaxe" contains "axe" and would
        // otherwise turn up an axe.
        if (normalized.contains("pickaxe")) {
            return new ItemStack(Items.f_42395_);
        }
        if (normalized.contains("shears")) {
            return new ItemStack(Items.f_42574_);
        }
        if (normalized.contains("shovel")) {
            return new ItemStack(Items.f_42394_);
        }
        if (normalized.contains("hoe")) {
            return new ItemStack(Items.f_42397_);
        }
        if (normalized.contains("axe")) {
            return new ItemStack(Items.f_42396_);
        }
        // Returns the shared empty stack, which drawToolAndEnchant checks before drawing.
        return ItemStack.f_41583_;
    }

    /**
     * Uses the same match order as toolItemFor, so the label always agrees with the icon. If no
     * tool word is found, the scenario name itself is shown through prettyName, or "Default" when
     * it is null or blank.
     */
    private static String toolName(String scenario) {
        String normalized = scenario == null ? "" : scenario.toLowerCase(Locale.ROOT);
        if (normalized.contains("pickaxe")) {
            return "Pickaxe";
        }
        if (normalized.contains("shovel")) {
            return "Shovel";
        }
        if (normalized.contains("shears")) {
            return "Shears";
        }
        if (normalized.contains("hoe")) {
            return "Hoe";
        }
        if (normalized.contains("axe")) {
            return "Axe";
        }
        return prettyName(scenario);
    }

    /**
     * Expects input that is already lower-cased, and falls back to "Tool" where toolName falls
     * back to the scenario name.
     */
    private static String simpleToolName(String normalized) {
        if (normalized.contains("pickaxe")) {
            return "Pickaxe";
        }
        if (normalized.contains("shovel")) {
            return "Shovel";
        }
        if (normalized.contains("shears")) {
            return "Shears";
        }
        if (normalized.contains("hoe")) {
            return "Hoe";
        }
        if (normalized.contains("axe")) {
            return "Axe";
        }
        return "Tool";
    }

    private static String fortuneLevel(String scenario) {
        String normalized = scenario == null ? "" : scenario.toLowerCase(Locale.ROOT);
        // Tests run from longest to shortest, because " iii" also contains " ii" and " i". For
        // example, "Fortune II Pickaxe" matches " ii" and gives "II".
        if (normalized.contains(" iii")) {
            return "III";
        }
        if (normalized.contains(" ii")) {
            return "II";
        }
        if (normalized.contains(" i")) {
            return "I";
        }
        return "";
    }

    private static void drawTruncatedText(GuiGraphics guiGraphics, Font font, String text, int x, int y, int width, int color) {
        String trimmed = truncateToWidth(font, text, width);
        guiGraphics.m_280056_(font, trimmed, x, y, color, false);
    }

    /**
     * Returns text unchanged when it fits. Otherwise it grows a prefix one character at a time
     * while the prefix plus that character plus the width of "..." stays within width, then adds
     * "..." to the end. If even "..." alone is too wide, the result is just "...". Null gives an
     * empty string.
     */
    private static String truncateToWidth(Font font, String text, int width) {
        if (text == null) {
            return "";
        }
        if (font.m_92895_(text) <= width) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = font.m_92895_(ellipsis);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (font.m_92895_(builder.toString() + ch) + ellipsisWidth > width) {
                break;
            }
            builder.append(ch);
        }
        return builder + ellipsis;
    }

    /**
     * Fills lines greedily word by word and returns at most two lines; words after the second line
     * are dropped. A single word wider than width goes on its own line, truncated.
     */
    private static List<String> wrapText(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }

        String[] words = text.trim().split("\\s+");
        StringBuilder currentLine = new StringBuilder();
        for (String word : words) {
            // The candidate is the current line plus a space plus the next word; if it fits, it
            // replaces the current line.
            String candidate = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (font.m_92895_(candidate) <= width) {
                currentLine.setLength(0);
                currentLine.append(candidate);
                continue;
            }

            if (currentLine.length() == 0) {
                lines.add(truncateToWidth(font, word, width));
            } else {
                lines.add(currentLine.toString());
                currentLine.setLength(0);
                currentLine.append(word);
            }

            if (lines.size() >= 2) {
                break;
            }
        }

        if (lines.size() < 2 && currentLine.length() > 0) {
            lines.add(truncateToWidth(font, currentLine.toString(), width));
        }

        if (lines.size() > 2) {
            return List.of(lines.get(0), truncateToWidth(font, lines.get(1), width));
        }

        return lines;
    }

    private static String prettyName(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Default";
        }

        String spaced = raw.replace('_', ' ').trim();
        String[] parts = spaced.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String word = parts[i];
            if (word.equals("/")) {
                builder.append("/");
            } else if (isRomanNumeral(word)) {
                builder.append(word.toUpperCase(Locale.ROOT));
            } else if (!word.isEmpty()) {
                builder.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    builder.append(word.substring(1).toLowerCase(Locale.ROOT));
                }
            }

            if (i + 1 < parts.length) {
                builder.append(' ');
            }
        }

        return builder.toString();
    }

    /**
     * Only I, II, III, IV and V count, in any case, so a lone word "v" or "i" is also printed in
     * upper case.
     */
    private static boolean isRomanNumeral(String word) {
        String upper = word.toUpperCase(Locale.ROOT);
        return upper.equals("I") || upper.equals("II") || upper.equals("III") || upper.equals("IV") || upper.equals("V");
    }

    private static boolean isCollapsedState(String state) {
        return DropGrouping.COLLAPSED_MARKER.equals(state);
    }

    /**
     * Used by the compact card. After the hidden fields are removed, any joined text that still
     * mentions distance, facing, type:, age:, treasure, mossy or color is shown as "Default"
     * anyway. For example, [distance=7,persistent=false,waterlogged=false] leaves no entries and
     * gives "Default", while [north=true,south=false] gives "North: Yes".
     */
    private static String summarizeState(String state) {
        if (isCollapsedState(state)) {
            return "Default";
        }
        List<String> entries = parseStateEntries(state, true);
        if (entries.isEmpty()) {
            return "Default";
        }
        String joined = String.join(" \u2022 ", entries);
        String normalized = joined.toLowerCase(Locale.ROOT);
        if (normalized.contains("distance") || normalized.contains("facing") || normalized.contains("type:") || normalized.contains("age:") || normalized.contains("treasure")
                || normalized.contains("mossy")
                || normalized.contains("color:") || normalized.contains("colour:")) {
            return "Default";
        }
        return joined;
    }

    /**
     * Lists every field with no filtering, joined by bullets; a string with no bracketed fields
     * gives "Default".
     */
    private static String describeState(String state) {
        if (isCollapsedState(state)) {
            return "Multiple equivalent attachment states collapsed";
        }
        List<String> entries = parseStateEntries(state, false);
        if (entries.isEmpty()) {
            return "Default";
        }
        return String.join(" \u2022 ", entries);
    }

    private static String compactStateFields(String state) {
        List<String> fields = extractCompactFields(state);
        if (fields.isEmpty()) {
            return "";
        }
        return String.join(", ", fields);
    }

    /**
     * Uses the same bracket parsing as parseStateEntries, but collects the display names of hidden
     * fields instead of dropping them. A part without '=' gets an empty value, so a bare side key
     * is not counted but a bare "waterlogged" is.
     */
    private static List<String> extractCompactFields(String state) {
        List<String> fields = new ArrayList<>();
        if (isCollapsedState(state) || state == null || state.isBlank()) {
            return fields;
        }

        // Only the text between the first '[' and the last ']' is read; a string with a missing
        // bracket, or with the brackets in the wrong order, gives no fields.
        int start = state.indexOf('[');
        int end = state.lastIndexOf(']');
        if (start < 0 || end <= start) {
            return fields;
        }

        String inner = state.substring(start + 1, end).trim();
        if (inner.isEmpty()) {
            return fields;
        }

        for (String part : inner.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int equals = trimmed.indexOf('=');
            String key = equals < 0 ? trimmed : trimmed.substring(0, equals).trim();
            String value = equals < 0 ? "" : trimmed.substring(equals + 1).trim();
            if (isHiddenStateField(key, value)) {
                fields.add(stateKeyName(key));
            }
        }
        return fields;
    }

    /**
     * Splits the bracketed text on commas. A part without '=' is title-cased as it stands; any
     * other part becomes "Key: Value". When compact is true, fields that isHiddenStateField
     * matches are skipped.
     */
    private static List<String> parseStateEntries(String state, boolean compact) {
        List<String> entries = new ArrayList<>();
        if (state == null || state.isBlank()) {
            return entries;
        }

        int start = state.indexOf('[');
        int end = state.lastIndexOf(']');
        if (start < 0 || end <= start) {
            return entries;
        }

        String inner = state.substring(start + 1, end).trim();
        if (inner.isEmpty()) {
            return entries;
        }

        for (String part : inner.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }

            int equals = trimmed.indexOf('=');
            if (equals < 0) {
                entries.add(toTitleWords(trimmed.replace('_', ' ')));
                continue;
            }

            String key = trimmed.substring(0, equals).trim();
            String value = trimmed.substring(equals + 1).trim();

            if (compact && isHiddenStateField(key, value)) {
                continue;
            }

            entries.add(stateKeyName(key) + ": " + stateValueName(value));
        }

        return entries;
    }

    // State fields that the compact card leaves out; side connections only when unset.
    private static boolean isHiddenStateField(String key, String value) {
        String normalizedKey = key == null ? "" : key.toLowerCase(Locale.ROOT);
        String normalizedValue = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return switch (normalizedKey) {
            case "waterlogged", "powered", "lit", "open", "snowy", "occupied", "triggered", "unstable",
                    "inverted", "hanging", "attached", "disarmed", "in_wall", "extended", "drag",
                    "signal_fire", "conditional", "enabled", "locked", "short", "bottom", "has_book",
                    "has_bottle_0", "has_bottle_1", "has_bottle_2" -> true;
            // A side connection is hidden only when its value is "false", so
            // [north=true,east=false] keeps only North on the compact card.
            case "north", "south", "east", "west", "up", "down" -> normalizedValue.equals("false");
            // Any key that is not listed above is hidden when it contains one of these words or
            // equals one of these names. For example, "horizontal_facing" is caught by the
            // contains "facing" test.
            default -> normalizedKey.contains("distance")
                    || normalizedKey.contains("facing")
                    || normalizedKey.contains("color")
                    || normalizedKey.contains("colour")
                    || normalizedKey.contains("treasure")
                    || normalizedKey.contains("mossy")
                    || normalizedKey.equals("level")
                    || normalizedKey.equals("age")
                    || normalizedKey.equals("type")
                    || normalizedKey.equals("persistent")
                    || normalizedKey.equals("distance")
                    || normalizedKey.equals("berries")
                    || normalizedKey.equals("eye")
                    || normalizedKey.equals("mode")
                    || normalizedKey.equals("stage")
                    || normalizedKey.equals("growth")
                    || normalizedKey.equals("rotation")
                    || normalizedKey.equals("variant")
                    || normalizedKey.equals("moisture")
                    || normalizedKey.equals("part")
                    || normalizedKey.equals("shape")
                    || normalizedKey.equals("axis")
                    || normalizedKey.equals("half")
                    || normalizedKey.equals("snow_layers")
                    || normalizedKey.equals("layers")
                    || normalizedKey.equals("horizontal_facing")
                    || normalizedKey.equals("dye_color")
                    || normalizedKey.equals("delay")
                    || normalizedKey.equals("charges");
        };
    }

    /**
     * Known keys get fixed labels, such as "distance" giving "Distance from Log". Any other key is
     * title-cased with underscores turned into spaces, so "has_book" gives "Has Book".
     */
    private static String stateKeyName(String key) {
        return switch (key == null ? "" : key.toLowerCase(Locale.ROOT)) {
            case "distance" -> "Distance from Log";
            case "persistent" -> "Persistent";
            case "waterlogged" -> "Waterlogged";
            case "lit" -> "Lit";
            case "powered" -> "Powered";
            case "open" -> "Open";
            case "facing", "horizontal_facing" -> "Facing";
            case "type" -> "Type";
            case "age" -> "Age";
            case "stage" -> "Stage";
            case "growth" -> "Growth";
            case "level" -> "Level";
            case "treasure" -> "Treasure";
            case "mossy" -> "Mossy";
            case "color", "colour", "dye_color" -> "Color";
            case "variant" -> "Variant";
            case "shape" -> "Shape";
            case "half" -> "Half";
            case "axis" -> "Axis";
            case "part" -> "Part";
            case "mode" -> "Mode";
            case "rotation" -> "Rotation";
            default -> toTitleWords((key == null ? "" : key).replace('_', ' '));
        };
    }

    /**
     * "true" and "false", in any case, become "Yes" and "No". Other values are title-cased, so
     * "north_east" gives "North East" and "7" stays "7".
     */
    private static String stateValueName(String value) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (normalized.equals("true")) {
            return "Yes";
        }
        if (normalized.equals("false")) {
            return "No";
        }
        return toTitleWords((value == null ? "" : value).replace('_', ' '));
    }

    private static String toTitleWords(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }

        String[] words = raw.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.isEmpty()) {
                continue;
            }

            if (isRomanNumeral(word)) {
                builder.append(word.toUpperCase(Locale.ROOT));
            } else if (word.chars().allMatch(Character::isDigit)) {
                builder.append(word);
            } else {
                builder.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    builder.append(word.substring(1).toLowerCase(Locale.ROOT));
                }
            }

            if (i + 1 < words.length) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
