/*
 * Saves scanned drop records and scan progress to one pretty-printed JSON file under
 * serverconfig/ixvelia, and reads them back. All three public save methods go through writeCache.
 * It builds a header (version, mod identity, completion flag, counters, resume cursor), serialises
 * every record, and replaces the file through a temporary sibling. loadCache returns records only
 * from a file that matches CACHE_VERSION, this mod's id and its current version, and is not marked
 * incomplete. loadPartialCache checks the same header but accepts only a file marked incomplete,
 * and it also returns the counters and cursor. Failures while reading, parsing or writing are
 * logged and become an empty or null result rather than an exception.
 */
package ixvelia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class DropCacheStore
{
    /**
     * Written as "version" and compared exactly on load. Both loaders silently ignore a file with
     * any other value, so changing this number invalidates every existing cache file.
     */
    private static final int CACHE_VERSION = 2;

    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();

    private DropCacheStore()
    {
    }

    /**
     * Resolves serverconfig/ixvelia/blockdrops-cache.json against the path the server returns for
     * LevelResource.f_78182_. Saves and loads all use this one path, so a partial save overwrites
     * a complete cache and the reverse.
     */
    public static Path getCachePath(MinecraftServer server)
    {
        return server.m_129843_(LevelResource.f_78182_)
            .resolve("serverconfig")
            .resolve("ixvelia")
            .resolve("blockdrops-cache.json");
    }

    /**
     * Saves a finished cache with no progress data: complete true, status "complete", every
     * counter and cursor 0, and the signature "unknown".
     */
    public static void saveCache(MinecraftServer server, List<DropRecord> recipes)
    {
        writeCache(server, recipes, true, 0, 0, 0, 0, 0, 0, 0, 0, "complete", 0, 0, 0, "unknown");
    }

    /**
     * Records real counters, cursor and signature, but the file is still marked complete with
     * status "complete", so loadPartialCache returns null for it.
     */
    public static void saveCacheWithCounts(MinecraftServer server, List<DropRecord> recipes,
                                           int processedBlocks, int totalBlocks,
                                           int processedStates, int totalStates,
                                           int processedScenarios, int totalPlannedScenarios,
                                           int failures, int suppressedSelfDrops,
                                           int cursorTargetIndex, int cursorStateIndex,
                                           int cursorScenarioIndex, String scanSignature)
    {
        writeCache(server, recipes, true, processedBlocks, totalBlocks,
            processedStates, totalStates, processedScenarios, totalPlannedScenarios,
            failures, suppressedSelfDrops, "complete",
            cursorTargetIndex, cursorStateIndex, cursorScenarioIndex, scanSignature);
    }

    /**
     * The only public save that lets the caller choose complete and status, so it is the way to
     * write a resumable cache. With complete=false, loadCache ignores the file and
     * loadPartialCache accepts it.
     */
    public static void saveCacheDetailed(MinecraftServer server, List<DropRecord> recipes,
                                         boolean complete,
                                         int processedBlocks, int totalBlocks,
                                         int processedStates, int totalStates,
                                         int processedScenarios, int totalPlannedScenarios,
                                         int failures, int suppressedSelfDrops,
                                         String status,
                                         int cursorTargetIndex, int cursorStateIndex,
                                         int cursorScenarioIndex, String scanSignature)
    {
        writeCache(server, recipes, complete, processedBlocks, totalBlocks,
            processedStates, totalStates, processedScenarios, totalPlannedScenarios,
            failures, suppressedSelfDrops, status,
            cursorTargetIndex, cursorStateIndex, cursorScenarioIndex, scanSignature);
    }

    /**
     * Builds the whole JSON tree in memory before touching disk, so a failure while serialising a
     * record leaves the existing cache file as it was. Every exception is caught and logged, so
     * callers cannot tell from the call whether the save succeeded.
     */
    private static void writeCache(MinecraftServer server, List<DropRecord> recipes, boolean complete,
                                   int processedBlocks, int totalBlocks,
                                   int processedStates, int totalStates,
                                   int processedScenarios, int totalPlannedScenarios,
                                   int failures, int suppressedSelfDrops,
                                   String status,
                                   int cursorTargetIndex, int cursorStateIndex,
                                   int cursorScenarioIndex, String scanSignature)
    {
        Path cachePath = getCachePath(server);
        // The temporary file sits beside the target, e.g. blockdrops-cache.json.tmp, so the later
        // move stays inside one directory.
        Path tmpPath = cachePath.resolveSibling(cachePath.getFileName() + ".tmp");

        try
        {
            // Creates the serverconfig/ixvelia folders on the first save.
            Files.createDirectories(cachePath.getParent());

            JsonObject root = new JsonObject();
            root.addProperty("version", CACHE_VERSION);
            root.addProperty("modId", "ixvelia");
            root.addProperty("modVersion", getModVersion());
            root.addProperty("generatedAt", Instant.now().toString());
            root.addProperty("complete", complete);
            root.addProperty("status", status);
            // A null signature is stored as "unknown", while loadPartialCache reads a missing key
            // as "", so the two defaults differ.
            root.addProperty("scanSignature", scanSignature == null ? "unknown" : scanSignature);
            // "count" is the size before loading filters anything. On load, records with an empty
            // stack are dropped, so the loaded list can be shorter.
            root.addProperty("count", recipes.size());
            root.addProperty("processedBlocks", processedBlocks);
            root.addProperty("totalBlocks", totalBlocks);
            root.addProperty("processedStates", processedStates);
            root.addProperty("totalStates", totalStates);
            root.addProperty("processedScenarios", processedScenarios);
            root.addProperty("totalPlannedScenarios", totalPlannedScenarios);
            root.addProperty("failures", failures);
            root.addProperty("suppressedSelfDrops", suppressedSelfDrops);
            // The three cursor indexes are stored as given and returned unchanged by
            // loadPartialCache. Nothing here checks them against the totals.
            root.addProperty("cursorTargetIndex", cursorTargetIndex);
            root.addProperty("cursorStateIndex", cursorStateIndex);
            root.addProperty("cursorScenarioIndex", cursorScenarioIndex);

            JsonArray array = new JsonArray();

            for (DropRecord recipe : recipes)
            {
                array.add(recipeToJson(recipe));
            }

            root.add("recipes", array);

            // try-with-resources closes the writer before the move, so the temporary file is
            // complete when it replaces the target.
            try (Writer writer = Files.newBufferedWriter(tmpPath, StandardCharsets.UTF_8))
            {
                GSON.toJson(root, writer);
            }

            try
            {
                // An atomic replace is tried first so a reader sees either the old file or the new
                // one, never a half-written file.
                Files.move(tmpPath, cachePath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            }
            catch (IOException ignored)
            {
                // Used when the file system rejects the atomic move. If this plain replacing move
                // also fails, the outer catch logs the error.
                Files.move(tmpPath, cachePath, StandardCopyOption.REPLACE_EXISTING);
            }

            // Adds "partial " to the message when complete is false. The count shown is the list
            // size before any load-time filtering.
            IxveLiaMod.LOGGER.info(
                "Saved JEI Drops {}cache: {} recipes, {} exact self-drops suppressed, blocks {}/{} -> {}",
                complete ? "" : "partial ",
                recipes.size(),
                suppressedSelfDrops,
                processedBlocks,
                totalBlocks,
                cachePath
            );
        }
        catch (Exception exception)
        {
            IxveLiaMod.LOGGER.warn("Failed to save JEI Drops cache at {}", cachePath, exception);
        }
        finally
        {
            try
            {
                // Runs on success and on failure. After a successful move the temporary file is
                // gone; after a failed write or move this removes the leftover. A failed delete is
                // ignored.
                Files.deleteIfExists(tmpPath);
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Returns the records of a finished cache. It returns an empty list when the file is missing,
     * unreadable, of another CACHE_VERSION, from another mod id or version, marked incomplete, or
     * malformed anywhere, and callers cannot tell these cases apart.
     */
    public static List<DropRecord> loadCache(MinecraftServer server)
    {
        Path cachePath = getCachePath(server);

        if (!Files.isRegularFile(cachePath))
        {
            return List.of();
        }

        try (Reader reader = Files.newBufferedReader(cachePath, StandardCharsets.UTF_8))
        {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);

            // A non-numeric version makes getAsInt throw; the catch below then logs a warning and
            // returns an empty list.
            if (root == null || !root.has("version") || root.get("version").getAsInt() != CACHE_VERSION)
            {
                return List.of();
            }

            if (!isValidHeader(root))
            {
                IxveLiaMod.LOGGER.info(
                    "Ignoring JEI Drops cache from different mod version: fileModVersion={}, currentModVersion={} <- {}",
                    getStringOrDefault(root, "modVersion", "<missing>"),
                    getModVersion(),
                    cachePath
                );
                return List.of();
            }

            // A file with no "complete" key counts as complete here but is rejected by
            // loadPartialCache. For example, a header-valid file without the key loads fully here
            // and gives null there.
            if (root.has("complete") && !root.get("complete").getAsBoolean())
            {
                IxveLiaMod.LOGGER.info(
                    "Ignoring incomplete JEI Drops cache for normal load at {}: status={}, recipes={}, blocks={}/{}. It may still be resumable.",
                    cachePath,
                    getStringOrDefault(root, "status", "unknown"),
                    getIntOrDefault(root, "count", -1),
                    getIntOrDefault(root, "processedBlocks", -1),
                    getIntOrDefault(root, "totalBlocks", -1)
                );
                return List.of();
            }

            // A single malformed record throws out of parseRecipes, and the catch below then
            // discards the whole cache rather than skipping that record.
            List<DropRecord> records = parseRecipes(root);
            IxveLiaMod.LOGGER.info("Loaded JEI Drops cache: {} recipes <- {}", records.size(), cachePath);
            return records;
        }
        catch (Exception exception)
        {
            IxveLiaMod.LOGGER.warn("Failed to load JEI Drops cache at {}", cachePath, exception);
            return List.of();
        }
    }

    /**
     * Returns a resumable snapshot only for a header-valid file with complete explicitly false. It
     * returns null in every other case: missing file, complete cache, or any parse error. Records
     * pass through the same empty-stack filter as loadCache.
     */
    public static PartialCache loadPartialCache(MinecraftServer server)
    {
        Path cachePath = getCachePath(server);

        if (!Files.isRegularFile(cachePath))
        {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(cachePath, StandardCharsets.UTF_8))
        {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);

            if (root == null || !root.has("version") || root.get("version").getAsInt() != CACHE_VERSION)
            {
                return null;
            }

            if (!isValidHeader(root))
            {
                IxveLiaMod.LOGGER.info(
                    "Ignoring JEI Drops partial cache from different mod version: fileModVersion={}, currentModVersion={} <- {}",
                    getStringOrDefault(root, "modVersion", "<missing>"),
                    getModVersion(),
                    cachePath
                );
                return null;
            }

            if (!root.has("complete") || root.get("complete").getAsBoolean())
            {
                return null;
            }

            List<DropRecord> records = parseRecipes(root);

            // Missing processed counts, failures and suppressed counts default to 0, while totals
            // and cursor indexes default to -1. This lets a caller tell an absent total or cursor
            // from a stored zero.
            PartialCache cache = new PartialCache(
                records,
                getIntOrDefault(root, "processedBlocks", 0),
                getIntOrDefault(root, "totalBlocks", 0),
                getIntOrDefault(root, "processedStates", 0),
                getIntOrDefault(root, "totalStates", -1),
                getIntOrDefault(root, "processedScenarios", 0),
                getIntOrDefault(root, "totalPlannedScenarios", -1),
                getIntOrDefault(root, "failures", 0),
                getIntOrDefault(root, "suppressedSelfDrops", 0),
                getIntOrDefault(root, "cursorTargetIndex", -1),
                getIntOrDefault(root, "cursorStateIndex", -1),
                getIntOrDefault(root, "cursorScenarioIndex", -1),
                getStringOrDefault(root, "scanSignature", "")
            );

            IxveLiaMod.LOGGER.info(
                "Loaded resumable JEI Drops partial cache candidate: {} recipes, blocks={}/{}, states={}/{}, scenarios={}/{}, cursor={}/{}/{}, signature={} <- {}",
                records.size(),
                cache.getProcessedBlocks(),
                cache.getTotalBlocks(),
                cache.getProcessedStates(),
                cache.getTotalStates(),
                cache.getProcessedScenarios(),
                cache.getTotalPlannedScenarios(),
                cache.getCursorTargetIndex(),
                cache.getCursorStateIndex(),
                cache.getCursorScenarioIndex(),
                cache.getScanSignature(),
                cachePath
            );

            return cache;
        }
        catch (Exception exception)
        {
            IxveLiaMod.LOGGER.warn("Failed to load JEI Drops partial cache at {}", cachePath, exception);
            return null;
        }
    }

    /**
     * Accepts a file only if its modId is exactly "ixvelia" and its modVersion string equals the
     * running mod's version. A missing modId reads as "" and fails. If the version lookup returned
     * "unknown" both when saving and now, the two still match.
     */
    private static boolean isValidHeader(JsonObject root)
    {
        if (root == null)
        {
            return false;
        }

        if (!"ixvelia".equals(getStringOrDefault(root, "modId", "")))
        {
            return false;
        }

        return getModVersion().equals(getStringOrDefault(root, "modVersion", ""));
    }

    /**
     * Looks up this mod's container by id and returns its version as text. It returns "unknown"
     * when the container is absent or the lookup throws anything, so it never throws itself.
     */
    private static String getModVersion()
    {
        try
        {
            return ModList.get()
                .getModContainerById("ixvelia")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
        }
        catch (Throwable throwable)
        {
            return "unknown";
        }
    }

    /**
     * Returns an empty list when there is no "recipes" key. A non-array value, a non-object
     * element or any failure in recipeFromJson throws instead, and the caller's catch then drops
     * the whole file.
     */
    private static List<DropRecord> parseRecipes(JsonObject root) throws CommandSyntaxException
    {
        JsonArray array = root.getAsJsonArray("recipes");

        if (array == null)
        {
            return List.of();
        }

        List<DropRecord> records = new ArrayList<>(array.size());

        for (JsonElement element : array)
        {
            DropRecord record = recipeFromJson(element.getAsJsonObject());

            // Skips a record when either of its stacks is empty.
            if (!record.getDropStack().m_41619_() && !record.getSourceStack().m_41619_())
            {
                records.add(record);
            }
        }

        return records;
    }

    /**
     * Key names here must match the ones read in recipeFromJson. The drop stack is stored as
     * "outputStack" and the hit count as "hitSamples".
     */
    private static JsonObject recipeToJson(DropRecord recipe)
    {
        JsonObject object = new JsonObject();

        object.addProperty("sourceBlock", recipe.getBlockId().toString());
        object.addProperty("lootTable", recipe.getLootTable().toString());
        object.add("sourceStack", stackToJson(recipe.getSourceStack()));
        object.add("outputStack", stackToJson(recipe.getDropStack()));
        object.addProperty("blockState", recipe.getStateName());
        object.addProperty("scenario", recipe.getScenarioName());
        object.addProperty("samples", recipe.getSamples());
        object.addProperty("hitSamples", recipe.getHits());
        object.addProperty("minCount", recipe.getMinCount());
        object.addProperty("maxCount", recipe.getMaxCount());
        object.addProperty("averageCount", recipe.getAverageCount());

        return object;
    }

    /**
     * Every key is required: a missing key makes get return null and the next call throw, which
     * aborts the whole load. A tag string that TagParser cannot read throws
     * CommandSyntaxException.
     */
    private static DropRecord recipeFromJson(JsonObject object) throws CommandSyntaxException
    {
        return new DropRecord(
            ResourceLocations.create(object.get("sourceBlock").getAsString()),
            ResourceLocations.create(object.get("lootTable").getAsString()),
            stackFromJson(object.getAsJsonObject("sourceStack")),
            stackFromJson(object.getAsJsonObject("outputStack")),
            object.get("blockState").getAsString(),
            object.get("scenario").getAsString(),
            object.get("samples").getAsInt(),
            object.get("hitSamples").getAsInt(),
            object.get("minCount").getAsInt(),
            object.get("maxCount").getAsInt(),
            object.get("averageCount").getAsDouble()
        );
    }

    /**
     * Stores the registry id, the count and, only when m_41782_ returns true, the string form of
     * m_41783_ as "tag". An item with no registry key is written as "minecraft:air".
     */
    private static JsonObject stackToJson(ItemStack stack)
    {
        JsonObject object = new JsonObject();

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());

        object.addProperty("id", id == null ? "minecraft:air" : id.toString());
        object.addProperty("count", stack.m_41613_());

        if (stack.m_41782_())
        {
            object.addProperty("tag", stack.m_41783_().toString());
        }

        return object;
    }

    /**
     * Reverses stackToJson. An id that the registry maps to null yields ItemStack.f_41583_ instead
     * of an exception. A stored tag is parsed back with TagParser and applied through m_41751_.
     */
    private static ItemStack stackFromJson(JsonObject object) throws CommandSyntaxException
    {
        ResourceLocation id = ResourceLocations.create(object.get("id").getAsString());
        Item item = ForgeRegistries.ITEMS.getValue(id);

        if (item == null)
        {
            return ItemStack.f_41583_;
        }

        ItemStack stack = new ItemStack(item, object.get("count").getAsInt());

        if (object.has("tag"))
        {
            stack.m_41751_(TagParser.m_129359_(object.get("tag").getAsString()));
        }

        return stack;
    }

    /**
     * Uses the fallback only for a missing key or JSON null; a present non-numeric value still
     * throws. For example, "totalStates": null gives -1 in loadPartialCache.
     */
    private static int getIntOrDefault(JsonObject object, String key, int fallback)
    {
        return object.has(key) && !object.get(key).isJsonNull()
            ? object.get(key).getAsInt()
            : fallback;
    }

    /**
     * Same missing-or-null rule as getIntOrDefault, returning the element's string form.
     */
    private static String getStringOrDefault(JsonObject object, String key, String fallback)
    {
        return object.has(key) && !object.get(key).isJsonNull()
            ? object.get(key).getAsString()
            : fallback;
    }

    /**
     * Snapshot returned by loadPartialCache: the records that survived filtering plus the stored
     * counters, cursor and signature. The get-prefixed methods return the same values as the
     * record's generated accessors.
     */
    public record PartialCache(List<DropRecord> recipes,
        int processedBlocks, int totalBlocks,
        int processedStates, int totalStates,
        int processedScenarios, int totalPlannedScenarios,
        int failures, int suppressedSelfDrops,
        int cursorTargetIndex, int cursorStateIndex, int cursorScenarioIndex,
        String scanSignature)
    {
        public List<DropRecord> getRecipes()
        {
            return this.recipes;
        }

        public int getProcessedBlocks()
        {
            return this.processedBlocks;
        }

        public int getTotalBlocks()
        {
            return this.totalBlocks;
        }

        public int getProcessedStates()
        {
            return this.processedStates;
        }

        public int getTotalStates()
        {
            return this.totalStates;
        }

        public int getProcessedScenarios()
        {
            return this.processedScenarios;
        }

        public int getTotalPlannedScenarios()
        {
            return this.totalPlannedScenarios;
        }

        public int getFailures()
        {
            return this.failures;
        }

        public int getSuppressedSelfDrops()
        {
            return this.suppressedSelfDrops;
        }

        public int getCursorTargetIndex()
        {
            return this.cursorTargetIndex;
        }

        public int getCursorStateIndex()
        {
            return this.cursorStateIndex;
        }

        public int getCursorScenarioIndex()
        {
            return this.cursorScenarioIndex;
        }

        public String getScanSignature()
        {
            return this.scanSignature;
        }
    }
}
