// Stand-in for Minecraft 1.20.1's ServerPlayer: a player on the server, whose system messages go
// to the local client's chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public class ServerPlayer extends Player {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** What the player's chat has shown. */
    public final List<String> chat = new CopyOnWriteArrayList<>();

    public ServerPlayer(GameProfile profile) {
        super(profile);
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        chat.add(message.getString());
        LOGGER.info("[CHAT] {}", message.getString());
    }
}
