// Stand-in for Minecraft 1.20.1's LootContextParams: the parameters block loot reads.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    /** ORIGIN */
    public static final LootContextParam<Vec3> f_81460_ = create("origin");
    /** BLOCK_STATE */
    public static final LootContextParam<BlockState> f_81461_ = create("block_state");
    /** TOOL */
    public static final LootContextParam<ItemStack> f_81463_ = create("tool");
    /** BLOCK_ENTITY, stood in for by the block entity's saved data */
    public static final LootContextParam<CompoundTag> f_81462_ = create("block_entity");
    /** EXPLOSION_RADIUS */
    public static final LootContextParam<Float> f_81464_ = create("explosion_radius");

    private LootContextParams() {
    }

    private static <T> LootContextParam<T> create(String name) {
        return new LootContextParam<>(ResourceLocation.m_135820_(name));
    }
}
