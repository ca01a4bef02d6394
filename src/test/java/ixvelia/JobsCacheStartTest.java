/*
 * Starts a SinglePlayerHost on a world whose cache file was written beforehand and checks whether
 * DropIndexManager uses that file. Order 1 changes the file's mod version and expects no index, no
 * recipes and a scan scheduled 400 ticks out. Order 2 keeps the file valid and expects its records
 * loaded, shown in JEI after a join, and still no scan after 450 ticks. Each test has its own
 * @TempDir world.
 */
package ixvelia;

import static ixvelia.JobsSupport.keys;
import static ixvelia.JobsSupport.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.host.SinglePlayerHost;

/** Starting a world that already holds a cache. In order: a cache that is ignored leaves the index unready, then one that is used. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsCacheStartTest {
    /**
     * Gravel gives flint in 1 of 4 samples; stone gives cobblestone every time.
     */
    static final List<DropRecord> CACHED = List.of(record("stone", "cobblestone", "hand / no tool", 4, 4, 1, 1, 1.0),
            record("gravel", "flint", "hand / no tool", 4, 1, 1, 1, 0.25));

    /**
     * Mods are loaded first, then saveCache writes the file through a plain MinecraftServer on the
     * world folder before any host starts.
     */
    static void writeCache(Path world) {
        SinglePlayerHost.loadMods();
        DropCacheStore.saveCache(new MinecraftServer(world), CACHED);
    }

    @Test
    @Order(1)
    void job2CacheOfAnotherVersionIsIgnoredAndAScanScheduled(@TempDir Path world) throws Exception {
        writeCache(world);
        Path file = world.resolve("serverconfig/ixvelia/blockdrops-cache.json");
        // The replace matches the exact text `"modVersion": "1.0.0"`, including the space after
        // the colon. It only takes effect if the store writes the field in that layout.
        Files.writeString(file, Files.readString(file).replace("\"modVersion\": \"1.0.0\"", "\"modVersion\": \"0.9.0\""));
        new SinglePlayerHost(world, 4);
        assertFalse(DropIndexManager.isIndexReady());
        assertEquals(0, RecipeCache.countRecipes());
        // The status string is passed as the failure message so a mismatch shows what was
        // scheduled.
        assertTrue(DropIndexManager.describeStatus().startsWith("scheduled; force=false; startsInTicks=400;"), DropIndexManager.describeStatus());
    }

    @Test
    @Order(2)
    void job2CompleteCacheOfThisVersionIsLoadedWithoutAScan(@TempDir Path world) {
        writeCache(world);
        SinglePlayerHost host = new SinglePlayerHost(world, 4);
        assertTrue(DropIndexManager.isIndexReady());
        assertEquals(keys(CACHED), keys(RecipeCache.getRecipes()));
        host.join();
        // Both cached records reach the JEI list once the player joins.
        assertEquals(2, host.jei().visibleRecipes(BlockDropsCategory.RECIPE_TYPE).size());
        // 450 ticks is past the 400-tick delay seen in order 1, so any scan scheduled at start
        // would have begun by now.
        for (int i = 0; i < 450; i++) {
            host.tick();
        }
        assertFalse(DropIndexManager.isScanActive());
        // The file still holds exactly the cached records.
        assertEquals(keys(CACHED), keys(DropCacheStore.loadCache(host.server)));
    }
}
