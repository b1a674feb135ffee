package com.garvaza.mixin;

import com.garvaza.LazyEntityTracker;
import com.garvaza.PacketOptimizerConfig;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3222;
import net.minecraft.class_3231;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts entity tracking to provide two optimizations:
 * <ul>
 *   <li><b>Lazy entity loading</b>: hands tracking of distant entities
 *       to the lazy entity tracker instead of starting it right away</li>
 *   <li><b>Entity update throttle</b>: reduces tick frequency for entities
 *       that are far from all players in their world</li>
 * </ul>
 *
 * <p>Both features are independently toggleable via the config.</p>
 */
@Mixin(class_3231.class)
public class EntityTrackerEntryMixin {

    /**
     * The tracked entity, whose distance to players drives both the throttle and lazy loading.
     */
    @Shadow @Final
    private class_1297 field_14049;

    /**
     * Starts at 0, so the first tick runs the distance check immediately.
     */
    @Unique
    private int garvaza$distCheckCooldown = 0;

    /**
     * Cached between checks, so a player coming close can take up to 40 ticks to lift the
     * throttle.
     */
    @Unique
    private boolean garvaza$isDistant = false;

    /**
     * Before the normal tick logic: if the entity is far from all players,
     * throttle its tick rate. The distance check is repeated every 40 ticks.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void garvaza$throttleDistantUpdates(CallbackInfo ci) {
        if (!PacketOptimizerConfig.get().entityUpdateThrottleEnabled) return;
        // Server players are never throttled.
        if (field_14049 instanceof class_3222) return;

        if (--garvaza$distCheckCooldown <= 0) {
            garvaza$distCheckCooldown = 40;
            double maxDist = PacketOptimizerConfig.get().entityUpdateThrottleDistance;
            // Squared distances avoid a square root. For example, a distance of 64 becomes 4096.
            double maxDistSq = maxDist * maxDist;

            // Assumed distant until any one player is in range. With no players in the world it
            // stays distant.
            garvaza$isDistant = true;
            for (class_1657 player : field_14049.method_37908().method_18456()) {
                if (field_14049.method_5858(player) <= maxDistSq) {
                    garvaza$isDistant = false;
                    break;
                }
            }
        }

        if (garvaza$isDistant) {
            int interval = PacketOptimizerConfig.get().entityUpdateThrottleInterval;
            // An interval of 1 or less disables throttling. With interval 4, the tick only runs
            // when the entity's age is a multiple of 4, one in four.
            if (interval > 1 && field_14049.field_6012 % interval != 0) {
                ci.cancel();
            }
        }
    }

    /**
     * When the server is about to start tracking this entity for a player:
     * if the entity is farther away than the configured lazy-loading distance,
     * enqueue it with the lazy entity tracker and skip tracking for now.
     */
    @Inject(method = "startTracking", at = @At("HEAD"), cancellable = true)
    private void garvaza$lazyLoadDistantEntity(class_3222 player, CallbackInfo ci) {
        if (!PacketOptimizerConfig.get().lazyEntityLoaderEnabled) return;

        // Calls made while the tracker is flushing must go through, or flushed entries would be
        // queued again.
        if (LazyEntityTracker.isFlushing()) return;

        if (field_14049 instanceof class_3222) return;

        int threshold = PacketOptimizerConfig.get().lazyEntityDistance;
        double distSq = field_14049.method_5858(player);

        // The cast happens before multiplying so large thresholds cannot overflow int. The
        // comparison is strict, so an entity exactly at the threshold is tracked right away.
        if (distSq > (double) threshold * threshold) {
            LazyEntityTracker.enqueue(player, (class_3231) (Object) this);
            ci.cancel();
        }
    }

    /**
     * When stopping tracking: remove any pending lazy-load entry for this
     * player and entity.
     */
    @Inject(method = "stopTracking", at = @At("HEAD"))
    private void garvaza$cleanupLazyQueue(class_3222 player, CallbackInfo ci) {
        // Runs even when lazy loading is disabled, so entries queued earlier are still cleared.
        LazyEntityTracker.remove(player, (class_3231) (Object) this);
    }
}
