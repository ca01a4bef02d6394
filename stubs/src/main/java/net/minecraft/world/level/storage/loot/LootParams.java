// Stand-in for Minecraft 1.20.1's LootParams: the level and parameters a loot table is rolled with.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public final class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.params = Map.copyOf(params);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasParam(LootContextParam<?> param) {
        return params.containsKey(param);
    }

    /** The parameter's value; NoSuchElementException naming it when absent. */
    @SuppressWarnings("unchecked")
    public <T> T getParameter(LootContextParam<T> param) {
        if (!params.containsKey(param)) {
            throw new NoSuchElementException(param.name().toString());
        }
        return (T) params.get(param);
    }

    public static final class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** withParameter */
        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** create: throws when a parameter the set requires is missing or one it does not allow is given. */
        public LootParams m_287235_(LootContextParamSet set) {
            // Checks missing parameters before disallowed ones and names one at a time; Minecraft
            // checks disallowed ones first and names every offending parameter in its message.
            for (LootContextParam<?> param : set.required()) {
                if (!params.containsKey(param)) {
                    throw new IllegalArgumentException("Missing required parameters: " + param);
                }
            }
            for (LootContextParam<?> param : params.keySet()) {
                if (!set.allowed().contains(param)) {
                    throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + param);
                }
            }
            return new LootParams(level, params);
        }
    }
}
