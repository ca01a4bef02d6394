/*
 * Checks the rules DropCacheStore applies when it reads its cache file back. loadCache returns
 * records only for a complete file whose format version, mod id and mod version match.
 * loadPartialCache returns progress only for an incomplete file that matches the same way. Stacks
 * that carry enchantments must also come back unchanged. Each rejection case saves a valid file,
 * rewrites one JSON field through edit, and then expects the matching loader to refuse it. Every
 * test gets a fresh world folder from the @TempDir field.
 */
package ixvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheRulesTest {
    @TempDir
    Path world;

    @BeforeAll
    static void modVersion() {
        // Runs once before all tests. It registers the mod under version "1.0.0", which is the
        // version a saved file must carry to load, so "0.9.0" and "1.0.1" below count as other
        // versions.
        ModList.get().add("ixvelia", "1.0.0");
    }

    /**
     * Every record is the same except for its drop stack: 16 samples, 12 hits, a count from 1 to 3
     * and an average of 1.5.
     */
    private static DropRecord record(ItemStack drop) {
        return new DropRecord(ResourceLocation.m_135820_("stone"), ResourceLocation.m_135820_("blocks/stone"),
                new ItemStack(Items.f_42395_), drop, "minecraft:stone[x=1]", "fortune III pickaxe", 16, 12, 1, 3, 1.5);
    }

    /**
     * Reads the file at the store's own cache path, parses it as a JSON object, lets change alter
     * the root, and writes it back. The file must already exist and hold an object, so this only
     * runs after a save.
     */
    private static void edit(MinecraftServer server, Consumer<JsonObject> change) throws Exception {
        Path path = DropCacheStore.getCachePath(server);
        JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        change.accept(root);
        Files.writeString(path, root.toString());
    }

    @Test
    void loadCacheAcceptsOnlyCompleteFilesOfThisModAndVersion() throws Exception {
        MinecraftServer server = new MinecraftServer(world);
        // The fresh world has no file yet, and loadCache answers with an empty list rather than
        // failing.
        assertTrue(DropCacheStore.loadCache(server).isEmpty());
        List<DropRecord> records = List.of(record(new ItemStack(Items.f_42616_)));
        // Each change alters one header field, so each failed load pins down one condition:
        // another format version, another mod id, an older mod version, or complete set to false.
        List<Consumer<JsonObject>> rejected = List.of(
                root -> root.addProperty("version", 3),
                root -> root.addProperty("modId", "other"),
                root -> root.addProperty("modVersion", "0.9.0"),
                root -> root.addProperty("complete", false));
        for (Consumer<JsonObject> change : rejected) {
            // The file is saved again on every round because the previous edit broke it. The
            // size-1 check proves that the rejection comes from the edit alone.
            DropCacheStore.saveCache(server, records);
            assertEquals(1, DropCacheStore.loadCache(server).size());
            edit(server, change);
            assertTrue(DropCacheStore.loadCache(server).isEmpty());
        }
        // Truncated JSON must be read as no cache, not thrown as a parse error.
        Files.writeString(DropCacheStore.getCachePath(server), "{\"version\": 2, \"modId\": ");
        assertTrue(DropCacheStore.loadCache(server).isEmpty());
    }

    @Test
    void loadPartialCacheAcceptsOnlyIncompleteFilesOfThisModAndVersion() throws Exception {
        MinecraftServer server = new MinecraftServer(world);
        // Unlike loadCache, the partial loader signals "nothing usable" with null.
        assertNull(DropCacheStore.loadPartialCache(server));
        List<DropRecord> records = List.of(record(new ItemStack(Items.f_42616_)));
        // Both complete=true and a missing "complete" field are refused, so only an explicit false
        // counts as partial.
        List<Consumer<JsonObject>> rejected = List.of(
                root -> root.addProperty("version", 1),
                root -> root.addProperty("modId", "other"),
                root -> root.addProperty("modVersion", "1.0.1"),
                root -> root.addProperty("complete", true),
                root -> root.remove("complete"));
        for (Consumer<JsonObject> change : rejected) {
            // After the records and complete=false, the numbers map in order to the fields read on
            // the next line: processedBlocks 3, totalBlocks 9, processedStates 4, totalStates 20,
            // processedScenarios 30, totalPlannedScenarios 90, failures 1, suppressedSelfDrops 2.
            // Then come the status "running" and the cursor at 3, 1, 2. The signature is "abc".
            DropCacheStore.saveCacheDetailed(server, records, false, 3, 9, 4, 20, 30, 90, 1, 2, "running", 3, 1, 2, "abc");
            DropCacheStore.PartialCache partial = DropCacheStore.loadPartialCache(server);
            assertNotNull(partial);
            assertEquals(List.of(3, 9, 4, 20, 30, 90, 1, 2, 3, 1, 2), List.of(partial.processedBlocks(), partial.totalBlocks(),
                    partial.processedStates(), partial.totalStates(), partial.processedScenarios(), partial.totalPlannedScenarios(),
                    partial.failures(), partial.suppressedSelfDrops(), partial.cursorTargetIndex(), partial.cursorStateIndex(),
                    partial.cursorScenarioIndex()));
            assertEquals("abc", partial.scanSignature());
            // The saved records come back through recipes(), one here.
            assertEquals(1, partial.recipes().size());
            edit(server, change);
            assertNull(DropCacheStore.loadPartialCache(server));
        }
        // Text that is not JSON at all gives null as well.
        Files.writeString(DropCacheStore.getCachePath(server), "not json {");
        assertNull(DropCacheStore.loadPartialCache(server));
    }

    @Test
    void taggedStacksSurviveSaveAndLoad() {
        MinecraftServer server = new MinecraftServer(world);
        // A count of 2 and the two m_41663_ calls give the drop more than an item id to keep; all
        // of it must survive the file.
        ItemStack pickaxe = new ItemStack(Items.f_42395_, 2);
        pickaxe.m_41663_(Enchantments.f_44987_, 3);
        pickaxe.m_41663_(Enchantments.f_44985_, 1);
        DropCacheStore.saveCache(server, List.of(record(pickaxe)));
        List<DropRecord> loaded = DropCacheStore.loadCache(server);
        assertEquals(1, loaded.size());
        DropRecord back = loaded.get(0);
        // Comparing both with m_150942_ and with toString catches a loss in either the stack's
        // data or its count.
        assertTrue(ItemStack.m_150942_(pickaxe, back.getDropStack()));
        assertEquals(pickaxe.toString(), back.getDropStack().toString());
        // Joining the four texts with "|" checks them in one assertion. The loot table comes back
        // as "minecraft:blocks/stone" even though record passed only "blocks/stone".
        assertEquals(record(pickaxe).summary() + "|" + record(pickaxe).getStateName() + "|fortune III pickaxe|minecraft:blocks/stone",
                back.summary() + "|" + back.getStateName() + "|" + back.getScenarioName() + "|" + back.getLootTable());
    }
}
