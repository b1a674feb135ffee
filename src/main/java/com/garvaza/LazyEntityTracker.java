/*
 * Keeps a first-in, first-out queue of class_3231 entries per class_3222 key and works through
 * them a bounded batch at a time, calling method_18760 with the key for each polled entry. enqueue
 * and remove change a queue. onTick drains every queue once per server tick with its flushing flag
 * set, and clear drops everything at server stop.
 */
package com.garvaza;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_3222;
import net.minecraft.class_3231;

public class LazyEntityTracker {

    /**
     * The concurrent map and queues let enqueue and remove run while onTick iterates; the map's
     * iterator does not throw on concurrent change.
     */
    private static final Map<class_3222, Queue<class_3231>> QUEUES = new ConcurrentHashMap<>();
    /**
     * True only on the thread running onTick's drain. Code reached from startTracking can use it to
     * tell the drain apart from a normal call.
     */
    private static final ThreadLocal<Boolean> flushing = ThreadLocal.withInitial(() -> false);

    public static boolean isFlushing() {
        return flushing.get();
    }

    public static void enqueue(class_3222 player, class_3231 entry) {
        QUEUES.computeIfAbsent(player, k -> new ConcurrentLinkedQueue<>()).add(entry);
    }

    public static void remove(class_3222 player, class_3231 entry) {
        Queue<class_3231> queue = QUEUES.get(player);
        if (queue != null) {
            queue.remove(entry);
        }
    }

    public static void onTick() {
        if (QUEUES.isEmpty()) {
            return;
        }

        final int batchSize = PacketOptimizerConfig.get().lazyEntityBatchSize;

        flushing.set(true);
        try {
            var it = QUEUES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<class_3222, Queue<class_3231>> entry = it.next();
                class_3222 player = entry.getKey();
                Queue<class_3231> queue = entry.getValue();

                // Pending entries of a key whose method_31481 or method_14239 returns true are
                // discarded without being processed.
                if (player.method_31481() || player.method_14239()) {
                    it.remove();
                    continue;
                }

                int effectiveBatch = batchSize;
                int pending = queue.size();
                // A large backlog raises the per-tick batch, never below the configured size. For
                // example, batch 10 with 41 pending gives min(20, 20) = 20 this tick.
                if (pending > batchSize * 4) {
                    // With lazyEntityBatchSize of 20 or more this evaluates to the configured
                    // size, so the raise applies only below 20; a size of 0 or less drains
                    // nothing.
                    effectiveBatch = Math.max(batchSize, Math.min(batchSize * 2, 20));
                }

                for (int i = 0; i < effectiveBatch && !queue.isEmpty(); i++) {
                    class_3231 trackerEntry = queue.poll();
                    // poll returns null only if the queue was emptied between the isEmpty check
                    // and this call.
                    if (trackerEntry != null) {
                        trackerEntry.method_18760(player);
                    }
                }

                if (queue.isEmpty()) {
                    it.remove();
                }
            }
        } finally {
            flushing.set(false);
        }
    }

    public static void clear() {
        QUEUES.clear();
    }
}
