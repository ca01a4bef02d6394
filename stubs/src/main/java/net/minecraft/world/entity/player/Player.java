// Stand-in for Minecraft 1.20.1's Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class Player {
    private final GameProfile profile;

    public Player(GameProfile profile) {
        this.profile = profile;
    }

    /** getUUID */
    public UUID m_20148_() {
        // A profile with a null id gives null here; Minecraft derives an offline UUID from the
        // name.
        return profile.id();
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }
}
