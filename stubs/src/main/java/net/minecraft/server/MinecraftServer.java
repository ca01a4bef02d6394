// Stand-in for Minecraft 1.20.1's integrated MinecraftServer: one world folder, its overworld, the
// data read from the world's datapacks and the classpath, the players, and the tick that runs
// queued tasks between Forge's START and END server tick events.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Path worldPath;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile ResourceManager resources;
    private volatile LootDataManager lootData;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        reloadResources();
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getLootData */
    public LootDataManager m_278653_() {
        return lootData;
    }

    /** getResourceManager */
    public ResourceManager m_177941_() {
        return resources;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** Re-reads the world's datapacks and the data, as /reload does before its sync. */
    public void reloadResources() {
        resources = new ResourceManager(worldPath.resolve("datapacks"));
        lootData = new LootDataManager(resources);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }
}
