/*
 * Tests how BlockDropsCategory presents a DropRecord: where its tooltip appears, how the block
 * state reads in the tooltip and on the card, and which enchantment icon and numeral the card
 * draws for a scenario. Tests build records that differ only in their state string and scenario
 * name. They then read back what was drawn through the texts() and drawn() lists of GuiGraphics.
 */
package ixvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CategoryRulesTest {
    /**
     * The texture factory passed to the constructor returns null; none of these tests look at a
     * background.
     */
    private final BlockDropsCategory category = new BlockDropsCategory((texture, u, v, width, height) -> null);

    private static DropRecord rec(String state, String scenario) {
        return new DropRecord(ResourceLocation.m_135820_("stone"), ResourceLocation.m_135820_("blocks/stone"),
                new ItemStack(Items.f_42395_), new ItemStack(Items.f_42616_), state, scenario, 4, 2, 1, 1, 0.5);
    }

    private List<String> tooltip(String state, double x, double y) {
        // The scenario is always "pickaxe" and the second argument is null. Each Component is
        // turned into its plain string for comparison.
        return category.getTooltipStrings(rec(state, "pickaxe"), null, x, y).stream().map(Component::getString).toList();
    }

    /**
     * Keeps only the state-related tooltip lines, so changes to the other lines do not affect
     * these assertions.
     */
    private static List<String> stateLines(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("State") || l.startsWith("Raw") || l.startsWith("Compact")).toList();
    }

    private GuiGraphics draw(String state, String scenario) {
        GuiGraphics graphics = new GuiGraphics();
        category.draw(rec(state, scenario), null, graphics, 0, 0);
        return graphics;
    }

    @Test
    void tooltipOnlyInsideTheInclusiveMiddleBox() {
        // All four corners give a tooltip, so the box spans x 26 to 150 and y 2 to 70 with its
        // edges included.
        for (double[] at : new double[][] {{26, 2}, {150, 70}, {26, 70}, {150, 2}}) {
            assertFalse(tooltip("", at[0], at[1]).isEmpty());
        }
        // Moving a tenth past any edge gives an empty list.
        for (double[] at : new double[][] {{25.9, 30}, {150.1, 30}, {80, 1.9}, {80, 70.1}}) {
            assertTrue(tooltip("", at[0], at[1]).isEmpty());
        }
    }

    @Test
    void tooltipStateLines() {
        // A collapsed record gets a single State line, with no compact or raw line.
        assertEquals(List.of("State: Multiple equivalent attachment states collapsed"),
                stateLines(tooltip(DropGrouping.COLLAPSED_MARKER, 80, 30)));
        String leaves = "minecraft:oak_leaves[distance=7,persistent=false,waterlogged=false]";
        // Each property gets a label, and booleans read Yes or No; the parts are joined with a
        // bullet. All three fields are hidden on the card and are named in the compact line,
        // followed by the raw state.
        assertEquals(List.of("State: Distance from Log: 7 \u2022 Persistent: No \u2022 Waterlogged: No",
                "Compact card hides state fields: Distance from Log, Persistent, Waterlogged",
                "Raw state: " + leaves), stateLines(tooltip(leaves, 80, 30)));
        // Here only North is hidden, so the compact line names just that field.
        assertEquals(List.of("State: East: Yes \u2022 North: No", "Compact card hides state fields: North",
                "Raw state: minecraft:glass_pane[east=true,north=false]"),
                stateLines(tooltip("minecraft:glass_pane[east=true,north=false]", 80, 30)));
        // A state name of "Default" yields only its State line.
        assertEquals(List.of("State: Default"), stateLines(tooltip("Default", 80, 30)));
    }

    @Test
    void cardStateLineOnlyWhenAVisibleFieldSurvives() {
        // On the card only the fields that survive appear, so the pane shows "State: East: Yes".
        assertTrue(draw("minecraft:glass_pane[east=true,north=false]", "pickaxe").texts().contains("State: East: Yes"));
        // None of these draws any State line: a single property, two hidden ones, the collapsed
        // marker, or a state with no properties. The state is passed as the failure message.
        for (String hidden : List.of("minecraft:wheat[age=7]", "minecraft:oak_leaves[distance=7,persistent=false]",
                DropGrouping.COLLAPSED_MARKER, "minecraft:stone")) {
            assertTrue(draw(hidden, "pickaxe").texts().stream().noneMatch(t -> t.startsWith("State")), hidden);
        }
    }

    @Test
    void enchantIconsAndFortuneNumeral() {
        // A fortune scenario draws an Emerald item plus the level's Roman numeral as text; each
        // level is checked as an exact text entry.
        GuiGraphics fortune = draw("", "fortune III pickaxe");
        assertTrue(fortune.drawn().stream().anyMatch(d -> d.startsWith("item Emerald")));
        assertTrue(fortune.texts().contains("III"));
        assertTrue(draw("", "fortune II pickaxe").texts().contains("II"));
        assertTrue(draw("", "fortune I hoe").texts().contains("I"));

        // Silk touch draws an Enchanted Book and no Emerald; a scenario without an enchantment
        // draws neither.
        GuiGraphics silk = draw("", "silk touch pickaxe");
        assertTrue(silk.drawn().stream().anyMatch(d -> d.startsWith("item Enchanted Book")));
        assertTrue(silk.drawn().stream().noneMatch(d -> d.startsWith("item Emerald")));
        GuiGraphics plain = draw("", "hand / no tool");
        assertTrue(plain.drawn().stream().noneMatch(d -> d.startsWith("item Emerald") || d.startsWith("item Enchanted Book")));
    }
}
