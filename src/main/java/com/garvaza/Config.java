/*
 * Holds the throttling settings as public fields with defaults, kept in one lazily created
 * instance that Gson reads from and writes to a pretty-printed JSON file. load parses the file
 * when it exists; otherwise it creates a default instance and writes it out through save. get
 * calls load only on first use. getExcludedNamespacesSet turns the namespace list into a set,
 * built on its first call and then cached.
 */
package com.garvaza;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Config {
    private static final Path CONFIG_PATH = Path.of("config", "garvaza.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public int maxCustomPacketsPerTick = 50;
    public int flushBudgetPerTick = 40;
    public int maxQueueSize = 500;
    public boolean adaptiveThrottling = true;
    public boolean enableFlushConsolidation = true;
    public int flushConsolidationThreshold = 5;
    public boolean adaptiveFlushConsolidation = true;
    public int adaptiveFlushMaxPlayers = 50;
    public boolean logThrottling = true;
    public List<String> excludedNamespaces = Arrays.asList("cobblemon");

    /**
     * Marked transient, so Gson neither writes nor reads it; it stays null until
     * getExcludedNamespacesSet builds it.
     */
    private transient Set<String> excludedNamespacesSet;

    /**
     * The set is built once from the list, so later edits to excludedNamespaces are not seen until
     * load clears the cache.
     */
    public Set<String> getExcludedNamespacesSet() {
        if (excludedNamespacesSet == null) {
            excludedNamespacesSet = new HashSet<>(excludedNamespaces);
        }
        return excludedNamespacesSet;
    }

    private static Config INSTANCE;

    public static Config get() {
        if (INSTANCE == null) {
            load();
        }
        return INSTANCE;
    }

    public static void load() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                String json = Files.readString(CONFIG_PATH);
                // Keys absent from the JSON keep their field defaults, because Gson creates the
                // object through the no-argument constructor.
                INSTANCE = GSON.fromJson(json, Config.class);
                // An empty file parses to null
                if (INSTANCE == null) {
                    INSTANCE = new Config();
                }
                INSTANCE.excludedNamespacesSet = null;
                GarvaZa.LOGGER.info("GarvaZa config loaded from {}", CONFIG_PATH);
            } else {
                INSTANCE = new Config();
                save();
                GarvaZa.LOGGER.info("GarvaZa config created at {}", CONFIG_PATH);
            }
        } catch (IOException | JsonParseException e) {
            GarvaZa.LOGGER.error("Failed to load GarvaZa config", e);
            // A read or parse failure falls back to defaults in memory and leaves the file untouched.
            INSTANCE = new Config();
        }
    }

    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(INSTANCE));
        } catch (IOException e) {
            GarvaZa.LOGGER.error("Failed to save GarvaZa config", e);
        }
    }
}
