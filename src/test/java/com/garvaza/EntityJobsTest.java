/*
 * Checks the mod's entity jobs on a fresh MinecraftServer: stripping server-only, custom and empty
 * tags from entity and chunk block-entity NBT, spawning far entities for a player in batches at
 * tick end, and ticking entities far from every player only at an interval. Tests change fields of
 * PacketOptimizerConfig.get() directly, so the after-each step stops the server and reloads that
 * config to keep those changes from reaching the next test. The helpers tick the server, find an
 * entity's tracker entry by name, summon on the x axis, and count the entries spawned for a
 * player.
 */
package com.garvaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.class_3231;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EntityJobsTest {
    /**
     * JUnit 5 makes one test instance per test method by default, so each test gets its own
     * server.
     */
    private final MinecraftServer server = new MinecraftServer();

    @AfterEach
    void stopAndReloadConfigs() {
        server.stop();
        PacketOptimizerConfig.load();
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private class_3231 entry(String name) {
        // Looks up the first entity with that name, then its entry; with no such entity the lookup
        // is done with a null key and gives null.
        return server.world.entries.get(server.world.entity(name));
    }

    private class_1297 summon(String name, double x) {
        // Every entity sits at y 64 and z 0, so its distance to a player joined at (0, 64, 0) is
        // just the absolute value of x.
        return server.summon(name, x, 64, 0, new class_2487());
    }

    /** How many of the world's entities were spawned for the player. */
    private long spawnedFor(class_3222 player) {
        // Every entry counts, players' own included, so another player's entry counts once it was
        // spawned for this player.
        return server.world.entries.values().stream().filter(entry -> entry.spawned.contains(player)).count();
    }

    private static class_2487 tags(String... keys) {
        class_2487 tags = new class_2487();
        for (String key : keys) {
            // Only the key "empty" gets an empty compound, the tag the stripper removes for being
            // empty; every other key gets the text "1".
            tags.put(key, key.equals("empty") ? new class_2487() : new class_2520.Text("1"));
        }
        return tags;
    }

    @Test
    void entityNbtLosesServerOnlyCustomAndEmptyTags() {
        // The leading space is the kind the properties file keeps after a comma; "custom" is still
        // stripped below, so the match ignores that space.
        PacketOptimizerConfig.get().customStripTags = List.of(" custom");
        server.summon("zombie", 0, 64, 0, tags("Bukkit.updateLevel", "Paper.Origin", "Paper.SpawnReason", "custom", "empty", "keep"));
        // The entity writes Pos and then the six given tags; the Bukkit and Paper tags, the custom
        // one and the empty compound go, leaving Pos and keep.
        assertEquals(Set.of("Pos", "keep"), server.nbt("zombie").method_10541());

        PacketOptimizerConfig.get().nbtStripperEnabled = false;
        // With the stripper off, all seven tags remain: Pos plus the six given.
        assertEquals(7, server.nbt("zombie").method_10541().size());
    }

    @Test
    void chunkBlockEntityNbtLosesServerOnlyCustomAndEmptyTags() {
        PacketOptimizerConfig.get().customStripTags = List.of("custom");
        class_2487 tags = tags("Bukkit.updateLevel", "keepPacked", "custom", "empty", "Items");
        // No Pos is added here, and keepPacked goes along with the Bukkit, custom and empty tags.
        assertEquals(Set.of("Items"), server.chunk(tags).method_10541());

        PacketOptimizerConfig.get().chunkOptimizerEnabled = false;
        // The same compound gives all five keys again, so the first call left the passed
        // compound's tags in place.
        assertEquals(5, server.chunk(tags).method_10541().size());
    }

    @Test
    void farEntitiesAreSpawnedInBatchesAtTickEnd() {
        // One pending far entity is spawned per tick end.
        PacketOptimizerConfig.get().lazyEntityBatchSize = 1;
        class_3222 alice = server.join("alice", 0, 64, 0);
        summon("near", 5);
        summon("edge", 16);
        summon("far1", 50);
        summon("far2", 60);
        server.tick();
        // Edge at x = 16 is spawned at once like near, so an entity exactly at the lazy distance
        // of 16 counts as near.
        assertEquals(Set.of(alice), entry("near").spawned);
        assertEquals(Set.of(alice), entry("edge").spawned);
        // near and edge, plus one of far1 and far2 from the first batch.
        assertEquals(3, spawnedFor(alice));
        server.tick();
        assertEquals(4, spawnedFor(alice));
    }

    @Test
    void bigBacklogGetsTheLargerBatch() {
        class_3222 alice = server.join("alice", 0, 64, 0);
        for (int i = 0; i < 45; i++) {
            summon("far" + i, 50);
        }
        server.tick();
        // All 45 are past the lazy distance, and the first tick end spawns 20 of them.
        assertEquals(20, spawnedFor(alice));
        server.tick();
        // Only 10 more follow for the 25 still pending.
        assertEquals(30, spawnedFor(alice));
    }

    @Test
    void pendingEntitiesOutOfRangeOrOfGonePlayersAreNeverSpawned() {
        PacketOptimizerConfig.get().lazyEntityBatchSize = 1;
        class_3222 alice = server.join("alice", 0, 64, 0);
        class_3222 bob = server.join("bob", 0, 64, 0);
        List<class_1297> far = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            far.add(summon("far" + i, 50));
        }
        server.tick();
        // After the first tick bob already has alice's entry and far0; from here on nothing more
        // is spawned for him.
        server.leave("bob");
        // 1000 is past the 128-block tracking range, so far3 leaves alice's range before its turn
        // in the queue.
        far.get(3).setPosition(1000, 64, 0);
        // Five ticks are more than enough for the two far entities still pending for alice at one
        // per tick.
        ticks(5);
        // Bob's own entry left with him: far0 to far2 remain for alice, and alice and far0 for bob.
        assertEquals(3, spawnedFor(alice));
        assertFalse(entry("far3").spawned.contains(alice));
        assertEquals(2, spawnedFor(bob));
    }

    @Test
    void entitiesFarFromEveryPlayerTickOnlyAtTheInterval() {
        server.join("alice", 0, 64, 0);
        summon("near", 10);
        summon("far", 100);
        ticks(9);
        assertEquals(9, entry("alice").ticksRun);
        assertEquals(9, entry("near").ticksRun);
        // Far from every player, "far" runs only at ages 3, 6 and 9.
        assertEquals(3, entry("far").ticksRun);
    }

    @Test
    void throttleFollowsTheDistanceOnlyAtThe40TickRecheck() {
        server.join("alice", 0, 64, 0);
        summon("walker", 10);
        server.tick();
        server.tp("walker", 100, 64, 0);
        // The distance is read again only at the recheck at age 40, so every tick up to age 40
        // runs even at x = 100, giving 40.
        ticks(39);
        assertEquals(40, entry("walker").ticksRun);
        // Age 41 to 49: 42, 45 and 48 are multiples of 3
        ticks(9);
        assertEquals(43, entry("walker").ticksRun);
    }
}
