/*
 * Checks the mod's network jobs on a fresh MinecraftServer whose players have Netty
 * EmbeddedChannels: the per-tick cap on custom payloads, with the excess queued and flushed at
 * later ticks; excluded namespaces; the throttle summary log; the handlers and water marks it puts
 * on a channel; the compression level; error handling; large-packet logs; and dropping the queue
 * when the server stops. After each test the server is stopped and both configs are reloaded,
 * since tests change their fields directly. packets reads the first counter of server.wire() for a
 * player, and idsOnWire reads the payload ids off the channel itself.
 */
package com.garvaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.flush.FlushConsolidationHandler;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2749;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NetworkJobsTest {
    private final MinecraftServer server = new MinecraftServer();

    @AfterEach
    void stopAndReloadConfigs() {
        server.stop();
        Config.load();
        PacketOptimizerConfig.load();
    }

    private long packets(String name) {
        return server.wire().get(name)[0];
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** The ids of the custom payloads on the player's wire, all sent below the compression threshold. */
    private List<String> idsOnWire(String name) {
        EmbeddedChannel channel = server.channel(name);
        // Runs tasks queued on the channel's event loop so that what they write is in the outbound
        // queue before it is read.
        channel.runPendingTasks();
        List<String> ids = new ArrayList<>();
        for (ByteBuf packet = channel.readOutbound(); packet != null; packet = channel.readOutbound()) {
            // Skips four leading bytes, then reads a one-byte length and that many UTF-8 bytes as
            // the id; the buffer from readOutbound is the caller's to release.
            ids.add(packet.skipBytes(4).readCharSequence(packet.readByte(), StandardCharsets.UTF_8).toString());
            packet.release();
        }
        return ids;
    }

    @Test
    void customPayloadsOverTheCapGoOutAtTheNextTick() {
        server.join("alice", 0, 64, 0);
        server.payload("alice", "mymod:data", 80, 64);
        // 80 payloads against the default cap of 50: 50 go out now and 30 wait in the queue.
        assertEquals(50, packets("alice"));
        server.tick();
        // The 30 queued go out at the next tick.
        assertEquals(30, packets("alice"));
    }

    @Test
    void backlogLowersTheCapAndRaisesTheFlushBudget() {
        server.join("alice", 0, 64, 0);
        server.payload("alice", "mymod:data", 300, 64);
        assertEquals(50, packets("alice"));
        server.tick();
        // Of the 250 queued, this tick flushed 120, three times the default budget of 40, leaving
        // 130.
        assertEquals(120, packets("alice"));
        // 130 still queued: 50 × (1 − 130 / 500 × 0.8) = 39.6
        server.payload("alice", "mymod:data", 50, 64);
        // The cap of 39.6 is rounded down, so 39 of the 50 go out and 11 are queued.
        assertEquals(39, packets("alice"));
    }

    @Test
    void excludedNamespacesPassAndAFullQueueDropsItsOldest() {
        server.join("alice", 0, 64, 0);
        server.payload("alice", "cobblemon:battle", 80, 64);
        // cobblemon is excluded by default, so all 80 pass at once.
        assertEquals(80, packets("alice"));

        for (int i = 0; i < 560; i++) {
            server.payload("alice", "mymod:p" + i, 1, 0);
        }
        // 50 of the 560 go out; 510 would be queued, so the oldest 10, p50 to p59, are dropped to
        // keep 500.
        assertEquals(50, idsOnWire("alice").size());
        ticks(5);
        List<String> drained = idsOnWire("alice");
        assertEquals(500, drained.size());
        // The drain keeps queue order: oldest left first, p60, newest last, p559.
        assertEquals("mymod:p60", drained.get(0));
        assertEquals("mymod:p559", drained.get(499));
    }

    @Test
    void throttleSummaryIsLoggedEvery200Ticks() {
        server.join("alice", 0, 64, 0);
        server.payload("alice", "mymod:data", 80, 64);
        assertFalse(Logs.during(() -> ticks(199)).contains("throttled"));
        // The 30 held back by the cap are reported once the count of ticks reaches 200.
        assertTrue(Logs.during(server::tick).contains("GarvaZa: 30 packets throttled in last 10s"));
    }

    @Test
    void activeChannelIsGuardedConsolidatedAndFlushedEachTick() {
        server.join("alice", 0, 64, 0);
        EmbeddedChannel channel = server.channel("alice");
        List<String> names = channel.pipeline().names();
        assertEquals("garvaza_flush_consolidator", names.get(0));
        // The guard sits directly before Minecraft's packet_handler.
        assertEquals(names.indexOf("packet_handler") - 1, names.indexOf("garvaza_guard"));
        // Water marks of 64 KiB low and 256 KiB high.
        assertEquals(65536, channel.config().getWriteBufferLowWaterMark());
        assertEquals(262144, channel.config().getWriteBufferHighWaterMark());

        channel.write(new class_2749());
        // A write with no flush puts nothing on the wire; the tick's flush sends it.
        assertEquals(0, packets("alice"));
        server.tick();
        assertEquals(1, packets("alice"));
    }

    @Test
    void flushConsolidatorIsReplacedEvery200TicksByPlayerCount() throws ReflectiveOperationException {
        Config.get().adaptiveFlushMaxPlayers = 2;
        server.join("alice", 0, 64, 0);
        ChannelHandler before = server.channel("alice").pipeline().get("garvaza_flush_consolidator");
        ticks(200);
        ChannelHandler after = server.channel("alice").pipeline().get("garvaza_flush_consolidator");
        assertNotSame(before, after);
        // Netty's FlushConsolidationHandler has no getter for this threshold, so it is read by
        // reflection.
        Field threshold = FlushConsolidationHandler.class.getDeclaredField("explicitFlushAfterFlushes");
        threshold.setAccessible(true);
        // 5 + 15 × 1 / 2 players = 12.5
        assertEquals(12, threshold.get(after));
    }

    @Test
    void compressionLevelFromTheConfigIsUsed() {
        PacketOptimizerConfig.get().compressionLevel = 1;
        server.join("fast", 0, 64, 0);
        // The level is taken when a player joins, so each player keeps the level set just before
        // joining.
        PacketOptimizerConfig.get().compressionLevel = 9;
        server.join("small", 0, 64, 0);
        server.payload("fast", "mymod:data", 1, 5000);
        server.payload("small", "mymod:data", 1, 5000);
        Map<String, long[]> wire = server.wire();
        // The second counter, read as wire bytes, is smaller for the player compressed at level 9
        // than for the one at level 1.
        assertTrue(wire.get("small")[1] < wire.get("fast")[1]);
    }

    @Test
    void modPacketErrorsAreSuppressedOthersDisconnectAndEarlyConnectionsClose() {
        server.join("alice", 0, 64, 0);
        // An encoding failure of a custom payload is reported as handled, and the player stays
        // connected.
        assertTrue(server.error("alice", "Failed to encode packet 'clientbound/minecraft:custom_payload'"));
        assertFalse(server.error("alice", "Connection reset"));
        // Any other error disconnects the player, leaving the world with no players.
        assertTrue(server.world.method_18456().isEmpty());

        server.login("bob");
        // A connection still logging in is not kept either; the error is not handled.
        assertFalse(server.error("bob", "Connection reset"));
    }

    @Test
    void largePacketsAreLoggedByTheirThresholds() {
        server.join("alice", 0, 64, 0);
        // 1,000,000 bytes is below the warning threshold, so nothing is logged.
        assertEquals("", Logs.during(() -> server.payload("alice", "mymod:data", 1, 1_000_000)));
        assertTrue(Logs.during(() -> server.payload("alice", "mymod:data", 1, 1_200_000))
                .contains("WARN garvaza - [PacketMonitor] Large packet: class_2658 (1171 KB)"));
        assertTrue(Logs.during(() -> server.payload("alice", "mymod:data", 1, 2_200_000))
                .contains("ERROR garvaza - [PacketMonitor] HUGE packet: class_2658 (2148 KB)"));
    }

    @Test
    void stoppingDropsQueuedPackets() {
        server.join("alice", 0, 64, 0);
        server.payload("alice", "mymod:data", 80, 64);
        assertEquals(50, packets("alice"));
        server.stop();
        server.tick();
        // Stopping drops the 30 queued payloads, so the next tick sends none.
        assertEquals(0, packets("alice"));
    }
}
