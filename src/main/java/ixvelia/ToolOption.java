/*
 * Lists the tools to try for a block, each as a display name, an item stack and a count. toolsFor
 * tests the block's default state against five block tags. If the last tag matches, it returns a
 * fixed list of seven hand and hoe options with large counts. Otherwise it returns three base
 * options plus any tools whose tag matches. dedupe keeps the first option of each name.
 * defaultTools returns ten options in a fixed order, without using tags.
 */
package ixvelia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record ToolOption(String name, ItemStack stack, int count) {
    private static final int DEFAULT_COUNT = 4;
    private static final int SILK_PICKAXE_COUNT = 2;
    /**
     * Used by the capped hand option, the capped hoe and every fortune hoe.
     */
    private static final int HOE_COUNT = 768;
    private static final int FORTUNE_COUNT = 4;

    public static List<ToolOption> defaultTools() {
        List<ToolOption> tools = new ArrayList<>();
        tools.add(handNoTool());
        tools.add(shears());
        tools.add(silkTouchPickaxe());
        tools.add(pickaxe());
        tools.add(fortunePickaxe(1));
        tools.add(fortunePickaxe(2));
        tools.add(fortunePickaxe(3));
        tools.add(axe());
        tools.add(shovel());
        tools.add(hoe());
        return tools;
    }

    public static List<ToolOption> toolsFor(Block block) {
        // Only the default state is tested, so tags that vary by state are not considered.
        BlockState state = block.m_49966_();
        List<ToolOption> tools = new ArrayList<>();

        boolean mineable = state.m_204336_(BlockTags.f_144282_);
        boolean mineableAxe = state.m_204336_(BlockTags.f_144280_);
        boolean mineableShovel = state.m_204336_(BlockTags.f_144283_);
        boolean mineableHoe = state.m_204336_(BlockTags.f_144281_);
        boolean cropLike = state.m_204336_(BlockTags.f_13035_);

        // This branch returns early, so the other four tag results are ignored for such blocks.
        if (cropLike) {
            tools.add(handNoToolCapped());
            tools.add(shears());
            tools.add(silkTouchHoe());
            tools.add(hoeCapped());
            tools.add(fortuneHoe(1));
            tools.add(fortuneHoe(2));
            tools.add(fortuneHoe(3));
            return dedupe(tools);
        }

        // The first three options are always included for non-crop blocks, whatever their tags.
        tools.add(handNoTool());
        tools.add(shears());
        tools.add(silkTouchPickaxe());

        if (mineable) {
            tools.add(pickaxe());
            tools.add(fortunePickaxe(1));
            tools.add(fortunePickaxe(2));
            tools.add(fortunePickaxe(3));
        }
        if (mineableAxe) {
            tools.add(axe());
        }
        if (mineableShovel) {
            tools.add(shovel());
        }
        if (mineableHoe) {
            tools.add(hoe());
        }
        return dedupe(tools);
    }

    /**
     * Compares by name only, so if two options share a name, the first one's stack and count are
     * kept; for example, an earlier "hoe" with count 4 would hide a later "hoe" with count 768.
     */
    private static List<ToolOption> dedupe(List<ToolOption> tools) {
        List<ToolOption> unique = new ArrayList<>();
        for (ToolOption tool : tools) {
            boolean exists = false;
            for (ToolOption known : unique) {
                if (known.name().equals(tool.name())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                unique.add(tool);
            }
        }
        return unique;
    }

    private static ToolOption handNoTool() {
        return new ToolOption("hand / no tool", ItemStack.f_41583_, DEFAULT_COUNT);
    }

    /**
     * Same name as handNoTool but a count of 768; only the crop-like list uses this one.
     */
    private static ToolOption handNoToolCapped() {
        return new ToolOption("hand / no tool", ItemStack.f_41583_, HOE_COUNT);
    }

    private static ToolOption shears() {
        return new ToolOption("shears", new ItemStack(Items.f_42574_), DEFAULT_COUNT);
    }

    private static ToolOption silkTouchPickaxe() {
        return new ToolOption("silk touch pickaxe", enchant(Items.f_42395_.m_7968_(), "silk", 1), SILK_PICKAXE_COUNT);
    }

    private static ToolOption silkTouchHoe() {
        return new ToolOption("silk touch hoe", enchant(Items.f_42397_.m_7968_(), "silk", 1), DEFAULT_COUNT);
    }

    private static ToolOption pickaxe() {
        return new ToolOption("pickaxe", new ItemStack(Items.f_42395_), DEFAULT_COUNT);
    }

    private static ToolOption fortunePickaxe(int level) {
        int count = level >= 3 ? 16 : 8;
        return new ToolOption("fortune " + romanNumeral(level) + " pickaxe", enchant(Items.f_42395_.m_7968_(), "fortune", level), count);
    }

    private static ToolOption fortuneHoe(int level) {
        return new ToolOption("fortune " + romanNumeral(level) + " hoe", enchant(Items.f_42397_.m_7968_(), "fortune", level), HOE_COUNT);
    }

    private static ToolOption axe() {
        return new ToolOption("axe", new ItemStack(Items.f_42396_), DEFAULT_COUNT);
    }

    private static ToolOption shovel() {
        return new ToolOption("shovel", new ItemStack(Items.f_42394_), DEFAULT_COUNT);
    }

    private static ToolOption hoe() {
        return new ToolOption("hoe", new ItemStack(Items.f_42397_), DEFAULT_COUNT);
    }

    private static ToolOption hoeCapped() {
        return new ToolOption("hoe", new ItemStack(Items.f_42397_), HOE_COUNT);
    }

    /**
     * Levels outside 1–3 fall back to digits; for example, level 4 gives "fortune 4 pickaxe".
     */
    private static String romanNumeral(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            default -> Integer.toString(level);
        };
    }

    /**
     * Enchants the given stack in place and returns it; any id other than "silk" or "fortune"
     * leaves it unenchanted.
     */
    private static ItemStack enchant(ItemStack stack, String id, int level) {
        if ("silk".equals(id)) {
            stack.m_41663_(Enchantments.f_44985_, level);
        } else if ("fortune".equals(id)) {
            stack.m_41663_(Enchantments.f_44987_, level);
        }
        return stack;
    }
}
