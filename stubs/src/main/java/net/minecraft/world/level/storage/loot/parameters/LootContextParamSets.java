// Stand-in for Minecraft 1.20.1's LootContextParamSets: the set the mod names.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    /** BLOCK: requires BLOCK_STATE, ORIGIN and TOOL */
    public static final LootContextParamSet f_81421_ = new LootContextParamSet(
            Set.of(LootContextParams.f_81461_, LootContextParams.f_81460_, LootContextParams.f_81463_),
            Set.of(LootContextParams.f_81461_, LootContextParams.f_81460_, LootContextParams.f_81463_,
                    LootContextParams.f_81462_, LootContextParams.f_81464_));

    private LootContextParamSets() {
    }
}
