// Stand-in for Fabric Loader (it can't be had here): set as the JVM's system class loader, it
// defines the game, Fabric API, mod and test classes itself, each passed through the Mixin
// transformer, and leaves the JDK, the libraries and itself to its parent. It reads every
// fabric.mod.json on the class path, registers its mixin configs and calls its server entrypoints.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.DedicatedServerModInitializer;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class ModClassLoader extends ClassLoader {

    private static final List<String> OWN_PACKAGES = List.of("net.minecraft.", "net.fabricmc.fabric.", "com.garvaza.");
    private static IMixinTransformer transformer;
    private static boolean serverStarted;

    static {
        registerAsParallelCapable();
    }

    public ModClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (OWN_PACKAGES.stream().noneMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = readClass(name);
        IMixinTransformer mixin = transformer();
        // Classes that Mixin makes itself, such as a mixin's anonymous handler, have no file.
        bytes = bytes == null ? mixin.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                : mixin.transformClassBytes(name, name, bytes);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The untransformed bytes of a class on the class path, or null. */
    static byte[] readClass(String name) throws ClassNotFoundException {
        try (InputStream in = ModClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            List<String> configs = new ArrayList<>();
            for (JsonObject mod : mods()) {
                mod.getAsJsonArray("mixins").forEach(config -> configs.add(config.getAsString()));
            }
            transformer = MixinServiceStandIn.start(configs);
        }
        return transformer;
    }

    /** Calls the server entrypoint of every mod, once for the whole run, as the real loader does. */
    public static synchronized void startServer() {
        if (serverStarted) {
            return;
        }
        serverStarted = true;
        for (JsonObject mod : mods()) {
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("server")) {
                try {
                    Class<?> type = Class.forName(entrypoint.getAsString(), true, getSystemClassLoader());
                    ((DedicatedServerModInitializer) type.getConstructor().newInstance()).onInitializeServer();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot start " + entrypoint, e);
                }
            }
        }
    }

    private static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModClassLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }
}
