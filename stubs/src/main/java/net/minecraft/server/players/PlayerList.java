// Stand-in for Minecraft 1.20.1's PlayerList: the players on the server, their joining and leaving,
// and the datapack sync that Forge announces with OnDatapackSyncEvent.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayerCount */
    public int m_11309_() {
        return players.size();
    }

    /** getServer */
    public MinecraftServer m_7873_() {
        return server;
    }

    /** placeNewPlayer: joins, syncs the datapacks to the player, then announces the login. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** After a reload: syncs the datapacks to every player. */
    public void reloadResources() {
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }
}
