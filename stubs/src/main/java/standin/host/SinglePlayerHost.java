// The stand-in host: does Forge's and Minecraft's part of single player, and no more. It loads the
// mods it finds beside META-INF/mods.toml as Forge would, starts an integrated server on a world
// folder that ticks 20 times a second on the "Server thread", lets one local player join (the
// client's work runs on the "Render thread", with JEI), and reads typed lines from the terminal.
package standin.host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import standin.Classpath;
import standin.jei.JeiHost;

public final class SinglePlayerHost {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern TOML_VALUE = Pattern.compile("^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");
    private static JeiHost jei;
    /** Set by main: the server and client work on their own threads; otherwise the caller's thread does it at once. */
    private static volatile boolean threaded;

    public final MinecraftServer server;
    public final ServerPlayer player = new ServerPlayer(new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"));
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack playerSource;

    /** Starts the integrated server on the world folder; loads the mods first, once a JVM. */
    public SinglePlayerHost(Path world, int opLevel) {
        loadMods();
        server = new MinecraftServer(world);
        playerSource = new CommandSourceStack(player, server, opLevel);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        LOGGER.info("Starting integrated server on world {}", world.toAbsolutePath());
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Boots the content, reads each mods.toml into ModList, constructs the @Mod classes, runs common setup and constructs the @JeiPlugin classes. */
    public static synchronized JeiHost loadMods() {
        if (jei != null) {
            return jei;
        }
        ForgeRegistries.BLOCKS.iterator();
        List<IModPlugin> plugins = new ArrayList<>();
        try {
            for (URL modsToml : Collections.list(Classpath.loader().getResources("META-INF/mods.toml"))) {
                String modId = null;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        Matcher value = TOML_VALUE.matcher(line);
                        if (!value.find()) {
                            continue;
                        }
                        if (value.group(1).equals("modId")) {
                            modId = value.group(2);
                        } else if (modId != null) {
                            ModList.get().add(modId, value.group(2));
                        }
                    }
                }
                for (Class<?> type : classesBeside(modsToml)) {
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null) {
                        LOGGER.info("Loading mod {} version {}", mod.value(), ModList.get().getModContainerById(mod.value()).map(c -> c.getModInfo().getVersion()).orElse(null));
                        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
                        type.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
                        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
                        context.getModEventBus().post(setup);
                        setup.runEnqueuedWork();
                    }
                    if (type.isAnnotationPresent(JeiPlugin.class)) {
                        plugins.add((IModPlugin) type.getConstructor().newInstance());
                    }
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load mods", exception);
        }
        jei = new JeiHost(plugins);
        return jei;
    }

    /** The classes in the folder or jar that holds the mods.toml, as Forge scans a mod file. */
    private static List<Class<?>> classesBeside(URL modsToml) throws Exception {
        Set<String> names = Classpath.below(new URL(modsToml.toString().replace("META-INF/mods.toml", "")), "");
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.contains("-")) {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Classpath.loader()));
            }
        }
        return classes;
    }

    /** The local player joins; the client then handles what it was sent and JEI starts. */
    public void join() {
        onServer(() -> server.m_6846_().placeNewPlayer(player));
        onClient(() -> jei.start());
    }

    /** The local player leaves the world: JEI's runtime goes away. */
    public void leave() {
        onServer(() -> server.m_6846_().remove(player));
        onClient(() -> jei.stop());
    }

    /** As /reload: re-reads the datapacks, then syncs them to every player. */
    public void reload() {
        onServer(() -> {
            server.reloadResources();
            server.m_6846_().reloadResources();
        });
    }

    /** Runs a chat command as the local player; its feedback goes to the chat, its error is returned. */
    public String command(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return onServer(() -> {
            try {
                dispatcher.execute(command, playerSource);
                return "";
            } catch (CommandSyntaxException exception) {
                return exception.getMessage();
            }
        });
    }

    public JeiHost jei() {
        return jei;
    }

    private <T> T onServer(Supplier<T> work) {
        if (!threaded) {
            return work.get();
        }
        return CompletableFuture.supplyAsync(work, server::execute).join();
    }

    private void onServer(Runnable work) {
        onServer(() -> {
            work.run();
            return null;
        });
    }

    private static <T> T onClient(Supplier<T> work) {
        if (!threaded) {
            Minecraft.m_91087_().runAllTasks();
            return work.get();
        }
        return CompletableFuture.supplyAsync(work, Minecraft.m_91087_()::execute).join();
    }

    private static void onClient(Runnable work) {
        onClient(() -> {
            work.run();
            return null;
        });
    }

    /** One tick of both sides, for callers that drive the host without its threads. */
    public void tick() {
        server.tickServer();
        Minecraft.m_91087_().runAllTasks();
    }

    /** Arguments: --world DIR (default run/world), --op-level N (default 4). */
    public static void main(String[] args) throws IOException {
        Path world = Paths.get("run", "world");
        int opLevel = 4;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--world")) {
                world = Paths.get(args[i + 1]);
            } else if (args[i].equals("--op-level")) {
                opLevel = Integer.parseInt(args[i + 1]);
            }
        }
        threaded = true;
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
        ScheduledExecutorService renderThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Render thread"));
        renderThread.scheduleAtFixedRate(() -> {
            try {
                Minecraft.m_91087_().runAllTasks();
            } catch (RuntimeException exception) {
                LOGGER.error("Exception running the client's work", exception);
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
        Path worldFolder = world;
        int level = opLevel;
        SinglePlayerHost host = CompletableFuture.supplyAsync(() -> new SinglePlayerHost(worldFolder, level), serverThread).join();
        serverThread.scheduleAtFixedRate(() -> {
            try {
                host.server.tickServer();
            } catch (RuntimeException exception) {
                LOGGER.error("Exception ticking the server", exception);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        host.join();
        System.out.println("Type a command (ixvelia stats, ixvelia rescan), reload, rejoin, jei, jei N or stop.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            String typed = line.trim();
            if (typed.isEmpty()) {
                continue;
            }
            String[] words = typed.split("\\s+");
            try {
                if (typed.equals("reload")) {
                    host.reload();
                } else if (typed.equals("rejoin")) {
                    host.leave();
                    host.join();
                } else if (words[0].equals("jei")) {
                    System.out.println(onClient(() -> words.length > 1 ? jei.page(Integer.parseInt(words[1])) : jei.view()));
                } else {
                    String error = host.command(typed);
                    if (!error.isEmpty()) {
                        System.out.println(error);
                    }
                }
            } catch (RuntimeException exception) {
                System.out.println("Failed: " + exception.getMessage());
            }
        }
        LOGGER.info("Stopping server");
        serverThread.shutdown();
        renderThread.shutdown();
        System.exit(0);
    }
}
