/*
 * Settings for the optimizer modules, held in one lazily created instance and stored as a flat
 * key-value properties file. load always replaces the instance with a fresh default object first.
 * If the file exists, it then overwrites each field from its key, using the default text when a
 * key is missing; if the file is absent, it writes the defaults out through save. save writes
 * every field back under the same keys, so a load after a save returns the same values.
 * LazyEntityTracker reads lazyEntityBatchSize through get.
 */
package com.garvaza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Config for the optimizer modules.
 * Reads/writes config/packetoptimizer.properties.
 */
public class PacketOptimizerConfig {

    private static final Path CONFIG_PATH = Path.of("config", "packetoptimizer.properties");
    private static PacketOptimizerConfig INSTANCE;

    // NbtStripper
    public boolean nbtStripperEnabled = true;
    /**
     * Stored as one comma-joined value; an empty list is written as an empty string, which load
     * reads as blank and leaves the list empty.
     */
    public List<String> customStripTags = new ArrayList<>();

    // ChunkOptimizer
    public boolean chunkOptimizerEnabled = true;

    // LazyEntityLoader
    public boolean lazyEntityLoaderEnabled = true;
    public int lazyEntityDistance = 16;
    /**
     * Entries that LazyEntityTracker.onTick processes per queue per tick; the count is raised for
     * backlogs only when it is below 20.
     */
    public int lazyEntityBatchSize = 10;

    // EntityUpdateThrottler — reduces update frequency for distant entities
    public boolean entityUpdateThrottleEnabled = true;
    /** Distance beyond which updates are throttled (blocks) */
    public double entityUpdateThrottleDistance = 48.0;
    /** Update interval for entities beyond throttle distance (ticks) */
    public int entityUpdateThrottleInterval = 3;

    // CompressionTuning
    public boolean compressionTuningEnabled = true;
    public int compressionLevel = 1; // 1 = fastest, 9 = smallest

    // PacketMonitor
    public boolean packetMonitorEnabled = true;
    public int packetMonitorWarnKB = 1024;
    public int packetMonitorErrorKB = 2048;

    public static PacketOptimizerConfig get() {
        if (INSTANCE == null) {
            load();
        }
        return INSTANCE;
    }

    public static void load() {
        // Because the instance is replaced before parsing, a bad value stops the load partway. For
        // batch-size=ten, Integer.parseInt throws: fields set before it keep their file values,
        // the rest keep defaults, and the exception is only logged, with the file left as it is.
        INSTANCE = new PacketOptimizerConfig();
        try {
            if (Files.exists(CONFIG_PATH)) {
                Properties props = new Properties();
                try (InputStream is = Files.newInputStream(CONFIG_PATH)) {
                    props.load(is);
                }
                // Boolean.parseBoolean gives true only for the word true in any letter case, so a
                // value such as yes or 1 turns the module off.
                INSTANCE.nbtStripperEnabled = Boolean.parseBoolean(
                    props.getProperty("nbt-stripper.enabled", "true"));
                String tags = props.getProperty("nbt-stripper.custom-strip-tags", "");
                if (!tags.isBlank()) {
                    // split neither trims nor drops inner empties: "a, b" gives the tags a and a
                    // space-prefixed b, and "a,,b" gives an empty middle tag, while trailing
                    // commas are dropped.
                    INSTANCE.customStripTags = new ArrayList<>(Arrays.asList(tags.split(",")));
                }
                INSTANCE.chunkOptimizerEnabled = Boolean.parseBoolean(
                    props.getProperty("chunk-optimizer.enabled", "true"));
                INSTANCE.lazyEntityLoaderEnabled = Boolean.parseBoolean(
                    props.getProperty("lazy-entity-loader.enabled", "true"));
                INSTANCE.lazyEntityDistance = Integer.parseInt(
                    props.getProperty("lazy-entity-loader.distance", "16"));
                INSTANCE.lazyEntityBatchSize = Integer.parseInt(
                    props.getProperty("lazy-entity-loader.batch-size", "10"));
                INSTANCE.entityUpdateThrottleEnabled = Boolean.parseBoolean(
                    props.getProperty("entity-update-throttle.enabled", "true"));
                // Parsed as a double, so both 48 and 48.5 load.
                INSTANCE.entityUpdateThrottleDistance = Double.parseDouble(
                    props.getProperty("entity-update-throttle.distance", "48.0"));
                INSTANCE.entityUpdateThrottleInterval = Integer.parseInt(
                    props.getProperty("entity-update-throttle.interval", "3"));
                INSTANCE.compressionTuningEnabled = Boolean.parseBoolean(
                    props.getProperty("compression-tuning.enabled", "true"));
                INSTANCE.compressionLevel = Integer.parseInt(
                    props.getProperty("compression-tuning.level", "1"));
                INSTANCE.packetMonitorEnabled = Boolean.parseBoolean(
                    props.getProperty("packet-monitor.enabled", "true"));
                INSTANCE.packetMonitorWarnKB = Integer.parseInt(
                    props.getProperty("packet-monitor.warn-threshold-kb", "1024"));
                INSTANCE.packetMonitorErrorKB = Integer.parseInt(
                    props.getProperty("packet-monitor.error-threshold-kb", "2048"));
                GarvaZa.LOGGER.info("PacketOptimizer config loaded from {}", CONFIG_PATH);
            } else {
                // save writes from the fresh instance's defaults, so a new server gets a file
                // listing every key.
                INSTANCE.save();
                GarvaZa.LOGGER.info("PacketOptimizer config created at {}", CONFIG_PATH);
            }
        } catch (Exception e) {
            GarvaZa.LOGGER.error("Failed to load PacketOptimizer config", e);
        }
    }

    public void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Properties props = new Properties();
            props.setProperty("nbt-stripper.enabled", String.valueOf(nbtStripperEnabled));
            props.setProperty("nbt-stripper.custom-strip-tags", String.join(",", customStripTags));
            props.setProperty("chunk-optimizer.enabled", String.valueOf(chunkOptimizerEnabled));
            props.setProperty("lazy-entity-loader.enabled", String.valueOf(lazyEntityLoaderEnabled));
            props.setProperty("lazy-entity-loader.distance", String.valueOf(lazyEntityDistance));
            props.setProperty("lazy-entity-loader.batch-size", String.valueOf(lazyEntityBatchSize));
            props.setProperty("entity-update-throttle.enabled", String.valueOf(entityUpdateThrottleEnabled));
            props.setProperty("entity-update-throttle.distance", String.valueOf(entityUpdateThrottleDistance));
            props.setProperty("entity-update-throttle.interval", String.valueOf(entityUpdateThrottleInterval));
            props.setProperty("compression-tuning.enabled", String.valueOf(compressionTuningEnabled));
            props.setProperty("compression-tuning.level", String.valueOf(compressionLevel));
            props.setProperty("packet-monitor.enabled", String.valueOf(packetMonitorEnabled));
            props.setProperty("packet-monitor.warn-threshold-kb", String.valueOf(packetMonitorWarnKB));
            props.setProperty("packet-monitor.error-threshold-kb", String.valueOf(packetMonitorErrorKB));
            // newOutputStream creates the file or truncates an existing one, so each save rewrites
            // it whole.
            try (OutputStream os = Files.newOutputStream(CONFIG_PATH)) {
                // store writes the header as # comment lines, turning each newline inside it into
                // a new comment line, then writes every key=value pair with special characters
                // escaped.
                props.store(os, "PacketOptimizer Configuration\n" +
                    "nbt-stripper: Strips server-only NBT tags from Entity.writeNbt()\n" +
                    "chunk-optimizer: Strips unnecessary NBT from block entities in chunk data\n" +
                    "lazy-entity-loader: Batches distant entity tracking\n" +
                    "entity-update-throttle: Reduces update frequency for distant entities (boosts FPS)\n" +
                    "compression-tuning: Adjusts network compression level (1=fastest, 9=smallest)\n" +
                    "packet-monitor: Logs packets exceeding size thresholds");
            }
        } catch (IOException e) {
            // A failed save only logs; the values in memory are unchanged.
            GarvaZa.LOGGER.error("Failed to save PacketOptimizer config", e);
        }
    }
}
