/*
 * Limits how many packets each class_2535 connection may pass per tick and buffers the overflow.
 * tryPass counts calls per connection against a limit that shrinks as that connection's backlog
 * grows, and enqueue stores packets in a bounded per-connection queue. At each tick start,
 * flushQueued hands up to a budget of queued packets per connection to its channel's event loop.
 * onTickEnd prunes closed connections and those whose listener is not class_3244, zeroes the
 * counters, logs the throttled total and flushes every tracked channel.
 */
package com.garvaza;

import com.garvaza.mixin.ClientConnectionAccessor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.flush.FlushConsolidationHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public class PacketThrottler {

    private static final Map<class_2535, Queue<class_2596<?>>> packetQueues = new ConcurrentHashMap<>();
    /**
     * Mirrors each queue's length as a counter, so tryPass and flushQueued read the backlog
     * without walking the queue.
     */
    private static final Map<class_2535, AtomicInteger> queueSizes = new ConcurrentHashMap<>();
    private static final Map<class_2535, AtomicInteger> tickCounters = new ConcurrentHashMap<>();
    private static final ThreadLocal<Boolean> flushing = ThreadLocal.withInitial(() -> false);
    private static final Set<Channel> activeChannels = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger throttledSinceLastLog = new AtomicInteger(0);
    private static int ticksSinceLastLog = 0;

    public static boolean isFlushing() {
        return flushing.get();
    }

    public static void trackChannel(Channel channel) {
        activeChannels.add(channel);
    }

    public static boolean tryPass(class_2535 connection) {
        Config config = Config.get();
        int max = config.maxCustomPacketsPerTick;
        if (config.adaptiveThrottling) {
            AtomicInteger queueSize = queueSizes.get(connection);
            if (queueSize != null) {
                int backlog = queueSize.get();
                if (backlog > 0) {
                    double fillRatio = Math.min(1.0, (double) backlog / config.maxQueueSize);
                    // The limit falls by up to 80% as the queue fills: max 50, queue limit 500 and
                    // backlog 250 give 50 × 0.6 = 30, and a full queue gives 10. The floor of 10
                    // can exceed the configured value: max 5 with any backlog yields 10.
                    max = Math.max(10, (int)(max * (1.0 - fillRatio * 0.8)));
                }
            }
        }
        AtomicInteger counter = tickCounters.computeIfAbsent(connection, k -> new AtomicInteger(0));
        // Rejected calls also increment the counter, which stays above the limit until onTickEnd
        // zeroes it.
        return counter.incrementAndGet() <= max;
    }

    public static void enqueue(class_2535 connection, class_2596<?> packet) {
        Config config = Config.get();
        int maxQueue = config.maxQueueSize;

        Queue<class_2596<?>> queue = packetQueues.computeIfAbsent(connection, k -> new ConcurrentLinkedQueue<>());
        AtomicInteger size = queueSizes.computeIfAbsent(connection, k -> new AtomicInteger(0));

        // At the limit the oldest packet is dropped so the newest are kept: with 500 of 500
        // queued, one is polled and this one added, leaving 500.
        if (size.get() >= maxQueue) {
            if (queue.poll() != null) {
                size.decrementAndGet();
            }
        }
        queue.add(packet);
        size.incrementAndGet();
        throttledSinceLastLog.incrementAndGet();
    }

    public static void flushQueued() {
        if (packetQueues.isEmpty()) {
            return;
        }

        final int baseFlushBudget = Config.get().flushBudgetPerTick;
        final boolean adaptive = Config.get().adaptiveThrottling;

        flushing.set(true);
        try {
            var it = packetQueues.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                class_2535 conn = entry.getKey();
                Queue<class_2596<?>> queue = entry.getValue();

                // The queue and its size entry go when the connection is closed or its listener is
                // not the play handler. Packets still queued are discarded.
                if (!conn.method_10758() || !(conn.method_10744() instanceof class_3244)) {
                    it.remove();
                    queueSizes.remove(conn);
                    continue;
                }

                AtomicInteger size = queueSizes.computeIfAbsent(conn, k -> new AtomicInteger(0));

                int flushBudget = baseFlushBudget;
                if (adaptive && size.get() > baseFlushBudget * 3) {
                    // Big backlogs get a larger budget: budget 40 with 150 queued gives min(120,
                    // 250) = 120 at a queue limit of 500, but min(120, 100) = 100 at a limit of
                    // 200.
                    flushBudget = Math.min(baseFlushBudget * 3, Config.get().maxQueueSize / 2);
                }

                List<class_2596<?>> batch = new ArrayList<>(Math.min(flushBudget, 64));
                while (!queue.isEmpty() && batch.size() < flushBudget) {
                    class_2596<?> packet = queue.poll();
                    if (packet != null) {
                        batch.add(packet);
                    }
                }

                if (!batch.isEmpty()) {
                    // The counter drops as soon as packets leave the queue, whether or not the
                    // channel writes them; if the channel is closed or inactive, the batch is
                    // discarded.
                    size.addAndGet(-batch.size());

                    Channel channel = ((ClientConnectionAccessor) conn).getChannel();
                    if (channel.isOpen() && channel.isActive()) {
                        // The writes and the single flush run on the channel's own event loop; the
                        // per-packet isOpen check stops writing once the channel closes mid-batch.
                        channel.eventLoop().execute(() -> {
                            for (class_2596<?> p : batch) {
                                if (channel.isOpen()) {
                                    channel.write(p);
                                }
                            }
                            channel.flush();
                        });
                    }
                }

                if (queue.isEmpty()) {
                    // Empty queues are removed along with their size counter, so the next enqueue
                    // starts both afresh.
                    it.remove();
                    queueSizes.remove(conn);
                }
            }
        } finally {
            flushing.set(false);
        }
    }

    public static void onTickEnd() {
        packetQueues.keySet().removeIf(conn ->
            !conn.method_10758() || !(conn.method_10744() instanceof class_3244));
        queueSizes.keySet().removeIf(conn ->
            !conn.method_10758() || !(conn.method_10744() instanceof class_3244));
        tickCounters.keySet().removeIf(conn -> !conn.method_10758());

        ticksSinceLastLog++;
        // The 200-tick window is the 10 seconds in the message at 20 ticks per second. With
        // logThrottling off neither counter resets, so the first log after it is turned on reports
        // the whole accumulated total.
        if (Config.get().logThrottling && ticksSinceLastLog >= 200) {
            int count = throttledSinceLastLog.getAndSet(0);
            if (count > 0) {
                GarvaZa.LOGGER.info("GarvaZa: {} packets throttled in last 10s", count);
            }
            ticksSinceLastLog = 0;
        }

        tickCounters.values().forEach(c -> c.set(0));

        Iterator<Channel> chIt = activeChannels.iterator();
        while (chIt.hasNext()) {
            Channel ch = chIt.next();
            if (!ch.isOpen()) {
                chIt.remove();
            } else {
                ch.flush();
            }
        }
    }

    public static void updateAdaptiveFlush(MinecraftServer server) {
        Config config = Config.get();
        if (!config.adaptiveFlushConsolidation || !config.enableFlushConsolidation) {
            return;
        }
        int playerCount = server.method_3788();
        int maxPlayers = config.adaptiveFlushMaxPlayers;
        int baseThreshold = config.flushConsolidationThreshold;
        double ratio = Math.min(1.0, (double) playerCount / maxPlayers);
        // The threshold grows linearly up to four times the base at adaptiveFlushMaxPlayers: base
        // 5, limit 50 and 25 players give 5 + 15 × 0.5 = 12.5, truncated to 12, and 50 or more
        // players give 20.
        int newThreshold = (int)(baseThreshold + (baseThreshold * 3.0) * ratio);
        newThreshold = Math.max(2, newThreshold);
        for (Channel ch : activeChannels) {
            if (!ch.isOpen()) {
                continue;
            }
            try {
                ChannelPipeline pipeline = ch.pipeline();
                // Only channels already holding a FlushConsolidationHandler under this name are
                // changed; the new handler, which also consolidates when no read is in progress,
                // takes the same place. A failure on one channel is ignored and the loop moves on.
                ChannelHandler handler = pipeline.get("garvaza_flush_consolidator");
                if (handler instanceof FlushConsolidationHandler) {
                    pipeline.replace("garvaza_flush_consolidator",
                        "garvaza_flush_consolidator",
                        new FlushConsolidationHandler(newThreshold, true));
                }
            } catch (Exception exception) {
            }
        }
    }

    public static void clear() {
        packetQueues.clear();
        queueSizes.clear();
        tickCounters.clear();
        activeChannels.clear();
        throttledSinceLastLog.set(0);
        ticksSinceLastLog = 0;
    }
}
