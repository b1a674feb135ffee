/*
 * Server entry point: loads both config files, then hooks PacketThrottler and LazyEntityTracker
 * into each server tick and clears their state when the server stops. Queued packets are sent at
 * tick start; counters are reset and entity queues drained at tick end.
 */
package com.garvaza;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarvaZa implements DedicatedServerModInitializer {

    public static final String MOD_ID = "garvaza";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeServer() {
        Config.load();
        PacketOptimizerConfig.load();

        LOGGER.info("GarvaZa loaded - max {} custom packets/tick per connection",
                Config.get().maxCustomPacketsPerTick);

        ServerTickEvents.START_SERVER_TICK.register(server -> {
            PacketThrottler.flushQueued();
        });

        // A one-element array lets the lambda keep a count; every 200 end-of-tick events the flush
        // threshold is recomputed.
        int[] adaptiveFlushCounter = {0};
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            PacketThrottler.onTickEnd();
            LazyEntityTracker.onTick();
            if (++adaptiveFlushCounter[0] >= 200) {
                adaptiveFlushCounter[0] = 0;
                PacketThrottler.updateAdaptiveFlush(server);
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PacketThrottler.clear();
            LazyEntityTracker.clear();
        });
    }
}
