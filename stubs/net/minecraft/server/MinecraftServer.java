// Stand-in for Minecraft's dedicated server (MinecraftServer): one world, whose ticks run only on
// command.
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.standin.ModClassLoader;
import net.minecraft.class_1937;

public class MinecraftServer {
    public final class_1937 world = new class_1937();

    /** Starts the mods through the stand-in loader, as the real server's start does. */
    public MinecraftServer() {
        ModClassLoader.startServer();
    }

    /** getCurrentPlayerCount */
    public int method_3788() {
        return world.method_18456().size();
    }

    public void tick() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        world.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }
}
