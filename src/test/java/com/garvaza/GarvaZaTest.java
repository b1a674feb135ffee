/*
 * Checks that starting a server loads the mod and writes both default config files,
 * config/garvaza.json read by Config and config/packetoptimizer.properties read by
 * PacketOptimizerConfig, and how each file is read back. Both files are deleted before and after
 * every test, so each starts from defaults and leaves none behind.
 */
package com.garvaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GarvaZaTest {
    private static final Path GARVAZA_JSON = Path.of("config", "garvaza.json");
    private static final Path PROPERTIES = Path.of("config", "packetoptimizer.properties");

    @BeforeEach
    @AfterEach
    void removeConfigs() throws IOException {
        Files.deleteIfExists(GARVAZA_JSON);
        Files.deleteIfExists(PROPERTIES);
    }

    @Test
    void serverStartLoadsTheModWithDefaultConfigs() throws IOException {
        // Creating the server inside Logs.during captures what the mod logs as it starts, along
        // with the default files it writes.
        String log = Logs.during(MinecraftServer::new);

        assertTrue(log.contains("GarvaZa loaded - max 50 custom packets/tick per connection"), log);
        assertTrue(Files.readString(GARVAZA_JSON).contains("\"maxCustomPacketsPerTick\": 50"));
        assertTrue(Files.readString(PROPERTIES).contains("compression-tuning.level=1"));
    }

    @Test
    void garvazaJsonIsReadWithDefaultsForWhatItLacks() throws IOException {
        Files.createDirectories(GARVAZA_JSON.getParent());
        Files.writeString(GARVAZA_JSON, "{\"maxCustomPacketsPerTick\": 7, \"excludedNamespaces\": [\"mymod\"]}");
        Config.load();
        assertEquals(7, Config.get().maxCustomPacketsPerTick);
        // 40 is the default for a key the file leaves out.
        assertEquals(40, Config.get().flushBudgetPerTick);
        assertEquals(Set.of("mymod"), Config.get().getExcludedNamespacesSet());

        Files.writeString(GARVAZA_JSON, "");
        Config.load();
        // An empty file gives every default, the previous 7 included.
        assertEquals(50, Config.get().maxCustomPacketsPerTick);
        // cobblemon is the default excluded namespace, used when the file names none.
        assertEquals(Set.of("cobblemon"), Config.get().getExcludedNamespacesSet());

        Files.writeString(GARVAZA_JSON, "{\"maxCustomPacketsPerTick\": 7,");
        Config.load();
        // Truncated JSON also falls back to the defaults instead of keeping the 7 read before.
        assertEquals(50, Config.get().maxCustomPacketsPerTick);
    }

    @Test
    void packetOptimizerPropertiesAreWrittenWhenMissingThenRead() throws IOException {
        PacketOptimizerConfig.load();
        // The first load finds no file and writes one that starts with this header line.
        assertTrue(Files.readString(PROPERTIES).startsWith("#PacketOptimizer Configuration"));

        Files.writeString(PROPERTIES, "compression-tuning.level=9\nnbt-stripper.custom-strip-tags=a, b\n");
        PacketOptimizerConfig.load();
        assertEquals(9, PacketOptimizerConfig.get().compressionLevel);
        // The list is split on commas without trimming, so "a, b" keeps the space in " b".
        assertEquals(List.of("a", " b"), PacketOptimizerConfig.get().customStripTags);
        // A key missing from the file takes its default of 16.
        assertEquals(16, PacketOptimizerConfig.get().lazyEntityDistance);
    }
}
