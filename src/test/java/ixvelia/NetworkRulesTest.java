/*
 * Exercises the drop-index sync through a single-player host: server-side calls send DropRecords,
 * and the client rebuilds them into RecipeCache's partial recipes. clientStates drains pending
 * client tasks before reading the state names back. The tests cover four things: splitting a
 * payload above DropSyncNetwork.MAX_PACKET_BYTES into chunks, the client dropping chunks that do
 * not fit the current header, skipping a repeat send of the same record count to one player, and
 * the permission level the ixvelia commands need. RecipeCache is static and shared, so each test
 * clears the partial recipes before a send it checks.
 */
package ixvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.SinglePlayerHost;

class NetworkRulesTest {
    @TempDir
    static Path world;
    static SinglePlayerHost host;

    @BeforeAll
    static void start() {
        host = new SinglePlayerHost(world, 4);
    }

    /**
     * Records differ only in state name, so tests identify what the client received by state names
     * alone.
     */
    private static DropRecord rec(String state) {
        return new DropRecord(ResourceLocation.m_135820_("stone"), ResourceLocation.m_135820_("blocks/stone"),
                new ItemStack(Items.f_42395_), new ItemStack(Items.f_42616_), state, "pickaxe", 4, 4, 1, 1, 1.0);
    }

    private static List<String> clientStates() {
        // Runs the client's queued tasks first so that packet handling scheduled there is applied
        // before the cache is read.
        Minecraft.m_91087_().runAllTasks();
        return RecipeCache.getPartialRecipes().stream().map(DropRecord::getStateName).toList();
    }

    private static ServerPlayer player(String name) {
        // A random UUID makes each call a distinct player, which the duplicate-send test depends
        // on.
        return new ServerPlayer(new GameProfile(UUID.randomUUID(), name));
    }

    @Test
    void payloadAboveTheLimitTravelsInChunks() {
        // Seed 7 makes the states repeatable: 40 states of 20 016 characters each, drawn from '!'
        // up to 'z', since the upper bound '{' is exclusive.
        Random random = new Random(7);
        List<DropRecord> records = new ArrayList<>();
        List<String> states = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            StringBuilder state = new StringBuilder("minecraft:stone[");
            random.ints(20_000, '!', '{').forEach(c -> state.append((char) c));
            states.add(state.toString());
            records.add(rec(state.toString()));
        }
        // Guards that the encoded payload really exceeds one packet, so the send below has to be
        // split.
        assertTrue(PayloadCodec.encodeEntries(records).length > DropSyncNetwork.MAX_PACKET_BYTES);
        RecipeCache.setPartialRecipes(List.of());
        DropSyncNetwork.sendDrops(player("big"), records);
        assertEquals(states, clientStates());
    }

    @Test
    void clientIgnoresChunksOfOtherSendsOrOutOfRangeAndBadHeaders() {
        byte[] payload = PayloadCodec.encodeEntries(List.of(rec("a"), rec("b")));
        byte[] first = Arrays.copyOfRange(payload, 0, 10);
        byte[] second = Arrays.copyOfRange(payload, 10, payload.length);
        RecipeCache.setPartialRecipes(List.of());

        // The header's second value is -1, so the header is expected to be refused and the chunk
        // carrying the whole payload under id 1000 to be dropped.
        ClientIndexCache.onHeader(new IndexHeaderPacket(1000, -1, 2, payload.length));
        ClientIndexCache.onChunk(new DropsSyncPacket(1000, 0, payload));
        assertEquals(List.of(), clientStates());

        ClientIndexCache.onHeader(new IndexHeaderPacket(1001, 2, 2, payload.length));
        // Chunks with another id, index -1 or index 2 are expected to be dropped; index 1 is kept
        // but nothing shows until index 0 also arrives, so arrival order does not matter.
        ClientIndexCache.onChunk(new DropsSyncPacket(999, 0, second));
        ClientIndexCache.onChunk(new DropsSyncPacket(1001, -1, second));
        ClientIndexCache.onChunk(new DropsSyncPacket(1001, 2, second));
        ClientIndexCache.onChunk(new DropsSyncPacket(1001, 1, second));
        assertEquals(List.of(), clientStates());
        ClientIndexCache.onChunk(new DropsSyncPacket(1001, 0, first));
        assertEquals(List.of("a", "b"), clientStates());
    }

    @Test
    void sameCountWithinThreeSecondsIsNotSentAgain() {
        ServerPlayer player = player("dup");
        RecipeCache.setRecipes(List.of(rec("a"), rec("b")));
        RecipeCache.setPartialRecipes(List.of());
        DropIndexManager.syncIndexTo(player);
        assertEquals(List.of("a", "b"), clientStates());

        RecipeCache.setPartialRecipes(List.of());
        RecipeCache.setRecipes(List.of(rec("c"), rec("d")));
        // Same player, same count of 2, within three seconds: no send is expected even though the
        // records changed, which the emptied partial list makes visible.
        DropIndexManager.syncIndexTo(player);
        assertEquals(List.of(), clientStates());
        // A different player still receives the new records.
        DropIndexManager.syncIndexTo(player("other"));
        assertEquals(List.of("c", "d"), clientStates());

        RecipeCache.setRecipes(List.of(rec("a"), rec("b"), rec("c")));
        // A count of 3 differs from the last send to this player, so it goes through.
        DropIndexManager.syncIndexTo(player);
        assertEquals(List.of("a", "b", "c"), clientStates());
    }

    @Test
    void commandNeedsPermissionLevelTwo() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerPlayer player = player("op");
        CommandSourceStack levelOne = new CommandSourceStack(player, host.server, 1);
        // At level 1 both subcommands are expected to fail as unknown, start no scan and send no
        // chat.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("ixvelia rescan", levelOne));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("ixvelia stats", levelOne));
        assertFalse(DropIndexManager.isScanActive());
        assertTrue(player.chat.isEmpty());

        RecipeCache.setRecipes(List.of(rec("a"), rec("b")));
        // At level 2, stats is expected to return the cached record count, 2 here, and send one
        // chat message.
        assertEquals(2, dispatcher.execute("ixvelia stats", new CommandSourceStack(player, host.server, 2)));
        assertEquals(1, player.chat.size());
    }
}
