/*
 * Entry point that ties Forge lifecycle events to DropIndexManager. Common setup installs
 * LootSimulationLogFilter and registers the network channel. Server start loads the cached index
 * and then schedules a scan. The end of each server tick calls tick. Logins and per-player
 * datapack syncs send the index to that player, while a sync for all players schedules a rescan.
 * The /ixvelia command, gated by m_6761_(2), offers rescan and stats.
 */
package ixvelia;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(IxveLiaMod.MOD_ID)
public final class IxveLiaMod {

    public static final String MOD_ID = "ixvelia";
    public static final Logger LOGGER = LogUtils.getLogger();

    public IxveLiaMod(FMLJavaModLoadingContext context) {
        context.getModEventBus().addListener(this::onCommonSetup);
        MinecraftForge.EVENT_BUS.register(this);
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // The work goes through enqueueWork rather than running directly inside the setup handler.
        event.enqueueWork(() -> {
            LootSimulationLogFilter.install();
            DropSyncNetwork.register();
        });
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // The cache is loaded before the scan is scheduled.
        DropIndexManager.primeIndexFromCache(event.getServer());
        DropIndexManager.scheduleScan(event.getServer(), false, 400);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            DropIndexManager.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DropIndexManager.syncIndexTo(player);
        }
    }

    @SubscribeEvent
    public void onDatapackSync(OnDatapackSyncEvent event) {
        ServerPlayer player = event.getPlayer();
        // A null player means the sync covers the whole player list, so a rescan is scheduled
        // instead of a single send.
        if (player == null) {
            DropIndexManager.scheduleScan(event.getPlayerList().m_7873_(), true, 40);
        } else {
            DropIndexManager.syncIndexTo(player);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ixvelia")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("rescan").executes(context -> {
                    boolean started = DropIndexManager.startScan(context.getSource().m_81377_(), true);
                    context.getSource().m_288197_(() -> Component.m_237115_(started
                            ? "ixvelia.commands.scan_started"
                            : "ixvelia.commands.scan_running"), true);
                    // The command returns 1 when a scan started and 0 when one was already
                    // running. stats returns the recipe count.
                    return started ? 1 : 0;
                }))
                .then(Commands.m_82127_("stats").executes(context -> {
                    context.getSource().m_288197_(DropIndexManager::statusComponent, false);
                    return RecipeCache.countRecipes();
                })));
    }
}
