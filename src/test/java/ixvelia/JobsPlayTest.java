/*
 * Plays one world through a shared SinglePlayerHost in @Order sequence: a player joins, the first
 * scan runs, JEI lists the results, and then come commands and a datapack reload. Before the host
 * starts, @BeforeAll writes a datapack loot table that makes every glass pane state drop one
 * stick, which order 4 relies on. scanned() lets each test start from a joined player and a ready
 * index, whatever ran before. Order 8 starts a rescan and runs it to the end, so later tests again
 * find an idle index.
 */
package ixvelia;

import static ixvelia.JobsSupport.is;
import static ixvelia.JobsSupport.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.host.SinglePlayerHost;

/** One world played through the host: a player joins, the first scan runs, JEI shows it; then commands and a reload. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsPlayTest {
    @TempDir
    static Path world;
    static SinglePlayerHost host;
    /**
     * Records that the player is in, so scanned() joins only once. The tests that leave also join
     * again before they end.
     */
    static boolean joined;

    @BeforeAll
    static void start() throws Exception {
        // One pool, one roll, one stick item: the same result for every pane state.
        Path pane = world.resolve("datapacks/jobs/data/minecraft/loot_tables/blocks/glass_pane.json");
        Files.createDirectories(pane.getParent());
        Files.writeString(pane, "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1.0,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:stick\"}]}]}");
        host = new SinglePlayerHost(world, 4);
    }

    /** The player has joined and the first scan has finished. */
    static SinglePlayerHost scanned() throws InterruptedException {
        if (!joined) {
            host.join();
            joined = true;
        }
        // The scan runs only while no index exists; later calls return at once.
        if (!DropIndexManager.isIndexReady()) {
            JobsSupport.runScan(host);
        }
        return host;
    }

    static List<DropRecord> jei() {
        return host.jei().visibleRecipes(BlockDropsCategory.RECIPE_TYPE);
    }

    /**
     * A fresh dispatcher filled through RegisterCommandsEvent, so the mod's commands can be run
     * with a chosen permission level instead of the host's own.
     */
    static CommandDispatcher<CommandSourceStack> dispatcher() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    @Test
    @Order(1)
    void job8SyncTellsOfTheScheduledScanThenSendsTheIndexOnceAJoin() throws InterruptedException {
        host.join();
        joined = true;
        // On the first join the index is not built yet, so the player is told a scan is scheduled
        // and receives no recipes.
        assertTrue(host.player.chat.stream().anyMatch(line -> line.contains("scheduled its first drop scan")), host.player.chat.toString());
        assertTrue(RecipeCache.getPartialRecipes().isEmpty());

        scanned();
        assertFalse(RecipeCache.getRecipes().isEmpty());
        // After the scan, the client's partial recipes equal the server's, which shows the index
        // was sent.
        assertEquals(keys(RecipeCache.getRecipes()), keys(RecipeCache.getPartialRecipes()));

        // After leaving and joining again, the log must show exactly one "Receiving JEI Drops
        // index" line for that join.
        List<String> log = JobsSupport.captureLog();
        host.leave();
        host.join();
        assertEquals(1, log.stream().filter(line -> line.startsWith("Receiving JEI Drops index")).count(), log.toString());
    }

    @Test
    @Order(2)
    void job3ScanSavesTheCompleteCacheAndJeiListsItsRecords() throws InterruptedException {
        scanned();
        // The saved file matches the in-memory index.
        assertEquals(keys(RecipeCache.getRecipes()), keys(DropCacheStore.loadCache(host.server)));
        List<DropRecord> jei = jei();
        assertEquals(RecipeCache.countRecipes(), jei.size());
        // Scenario names are checked with contains because grouped records join several tools.
        // Stone to stone is absent, and fortune raises the coal count above 1.
        assertTrue(jei.stream().anyMatch(r -> is(r, "stone", "cobblestone") && r.getScenarioName().contains("hand / no tool")));
        assertTrue(jei.stream().noneMatch(r -> is(r, "stone", "stone")));
        assertTrue(jei.stream().anyMatch(r -> is(r, "coal_ore", "coal") && r.getScenarioName().contains("fortune") && r.getMaxCount() > 1));
        assertTrue(jei.stream().noneMatch(r -> r.getBlockId().m_135815_().matches("air|bedrock|water")));
    }

    @Test
    @Order(3)
    void job5BeeNestListsHoneycombAsPossibleOnly() throws InterruptedException {
        scanned();
        // Every bee nest record is honeycomb with scenario "possible", 0 samples and chance text
        // "Possible".
        List<DropRecord> beeNest = RecipeCache.getRecipes().stream().filter(r -> r.getBlockId().m_135815_().equals("bee_nest")).toList();
        assertFalse(beeNest.isEmpty());
        assertTrue(beeNest.stream().allMatch(r -> is(r, "bee_nest", "honeycomb") && r.getScenarioName().equals("possible")
                && r.getSamples() == 0 && r.chanceText().equals("Possible")), keys(beeNest).toString());
    }

    @Test
    @Order(4)
    void job6GroupingCollapsesVariantsSharesToolsAndDropsSelfDrops() throws InterruptedException {
        // A fresh raw scan is compared with its grouping. Several pane states each give stick, yet
        // the grouping holds one pane record under COLLAPSED_MARKER.
        List<DropRecord> raw = DropScanner.scanAll(scanned().server);
        List<DropRecord> grouped = DropGrouping.group(raw);
        assertTrue(raw.stream().filter(r -> is(r, "glass_pane", "stick")).count() > 1);
        List<DropRecord> panes = grouped.stream().filter(r -> is(r, "glass_pane", "stick")).toList();
        assertEquals(1, panes.size());
        assertEquals(DropGrouping.COLLAPSED_MARKER, panes.get(0).getStateName());
        assertTrue(grouped.stream().anyMatch(r -> is(r, "stone", "cobblestone")
                && r.getScenarioName().startsWith("hand / no tool + ") && r.getScenarioName().contains(" + pickaxe + fortune I pickaxe")),
                keys(grouped).toString());
        // The raw scan already has no stone-to-stone or cobblestone-to-cobblestone records.
        assertTrue(raw.stream().noneMatch(r -> is(r, "cobblestone", "cobblestone") || is(r, "stone", "stone")));
    }

    @Test
    @Order(5)
    void job12JeiPluginSortsReplacesAndRestoresTheCachedRecords() throws InterruptedException {
        scanned();
        // JEI must list records by drop name, compared case-insensitively.
        List<String> names = jei().stream().map(r -> r.getDropStack().m_41786_().getString()).toList();
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names);

        // Pushing three records makes JEI show exactly those three. Leaving empties JEI, and
        // joining again restores the full partial list.
        List<DropRecord> few = RecipeCache.getPartialRecipes().subList(0, 3);
        IxveLiaPlugin.updateRecipes(few);
        assertEquals(3, jei().size());
        assertTrue(jei().stream().allMatch(few::contains));

        host.leave();
        assertTrue(jei().isEmpty());
        host.join();
        assertEquals(RecipeCache.countPartialRecipes(), jei().size());
    }

    @Test
    @Order(6)
    void job13JeiPageDrawsAFortuneRecord() throws InterruptedException {
        scanned();
        // The category header shows its title, uid and size 176x74.
        assertTrue(host.jei().view().contains("\"Block Drops\" (ixvelia:block_drops) 176x74"));
        List<DropRecord> jei = jei();
        // The page is 1-based. The loop stops at the first coal ore record with fortune III and
        // has no upper bound, so it runs past the list if none exists.
        int page = 1;
        while (!(is(jei.get(page - 1), "coal_ore", "coal") && jei.get(page - 1).getScenarioName().contains("fortune III"))) {
            page++;
        }
        String text = host.jei().page(page);
        // Fragments of that page: the input slot at 6,28 and output slot at 152,28, the tool item
        // at 28,5 scale 0.90, the Emerald at 47,4 scale 0.50, and "III" at 47,14 scale 0.45. The
        // page also shows the text lines, the detail lines and the registry name prefix.
        for (String line : List.of("input slot at 6,28 (standard background): Coal Ore x1", "output slot at 152,28 (output background): Coal x",
                "item Netherite Pickaxe at 28,5 scale 0.90", "item Emerald at 47,4 scale 0.50", "text \"III\" at 47,14 scale 0.45",
                "text \"Pickaxe\" at 66,6", "text \"Coal Ore\" at 28,42", "  Drop: Coal\n", "  Source: Coal Ore (minecraft:coal_ore)\n",
                "  Loot table: minecraft:blocks/coal_ore\n", "registry name ixvelia:drop/minecraft/coal_ore/")) {
            assertTrue(text.contains(line), line + " in\n" + text);
        }
    }

    @Test
    @Order(7)
    void job11StatsRepliesWithTheStatusAndReturnsTheRecipeCount() throws Exception {
        scanned();
        // The command's reply goes to chat, not to its return text; the last chat line holds the
        // status.
        assertEquals("", host.command("ixvelia stats"));
        assertEquals("JEI Drops: idle; ready=true; indexedRecipes=" + RecipeCache.countRecipes(), host.player.chat.get(host.player.chat.size() - 1));
        // Run through the dispatcher at permission level 2, the command returns the recipe count,
        // which is above zero.
        int result = dispatcher().execute("ixvelia stats", new CommandSourceStack(host.player, host.server, 2));
        assertEquals(RecipeCache.countRecipes(), result);
        assertTrue(result > 0);
    }

    @Test
    @Order(8)
    void job10RescanStartsForOperatorsOnly() throws InterruptedException {
        scanned();
        // A leading slash is accepted. A second rescan while one is running is refused with a chat
        // message.
        assertEquals("", host.command("/ixvelia rescan"));
        assertEquals("Block drops scan started.", host.player.chat.get(host.player.chat.size() - 1));
        assertEquals("", host.command("ixvelia rescan"));
        assertEquals("A block drops scan is already running.", host.player.chat.get(host.player.chat.size() - 1));
        // At permission level 0 the command is not available, so parsing fails with "Unknown or
        // incomplete command".
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class,
                () -> dispatcher().execute("ixvelia rescan", new CommandSourceStack(host.player, host.server, 0)));
        assertTrue(refused.getMessage().startsWith("Unknown or incomplete command"));
        // Finishes the rescan started above so that later tests see an idle index.
        JobsSupport.runScan(host);
    }

    @Test
    @Order(9)
    void job9ReloadRescansWithTheChangedDatapackTable() throws Exception {
        scanned();
        // Replaces the gravel table with one that always drops an apple.
        Path table = world.resolve("datapacks/jobs/data/minecraft/loot_tables/blocks/gravel.json");
        Files.createDirectories(table.getParent());
        Files.writeString(table, "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1.0,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:apple\"}]}]}");
        host.reload();
        // A reload forces a scan after only 40 ticks. Afterwards gravel shows apple at 100% and no
        // flint.
        assertTrue(DropIndexManager.describeStatus().startsWith("scheduled; force=true; startsInTicks=40;"), DropIndexManager.describeStatus());
        JobsSupport.runScan(host);
        assertTrue(jei().stream().anyMatch(r -> is(r, "gravel", "apple") && r.chanceText().equals("100%")));
        assertTrue(jei().stream().noneMatch(r -> is(r, "gravel", "flint")));
    }
}
