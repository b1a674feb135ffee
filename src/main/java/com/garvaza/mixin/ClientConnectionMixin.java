package com.garvaza.mixin;

import com.garvaza.Config;
import com.garvaza.GarvaZa;
import com.garvaza.PacketOptimizerConfig;
import com.garvaza.PacketThrottler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.flush.FlushConsolidationHandler;

import java.lang.reflect.Field;
import java.util.zip.Deflater;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2626;
import net.minecraft.class_2649;
import net.minecraft.class_2653;
import net.minecraft.class_2658;
import net.minecraft.class_2708;
import net.minecraft.class_2743;
import net.minecraft.class_2749;
import net.minecraft.class_2767;
import net.minecraft.class_2777;
import net.minecraft.class_2960;
import net.minecraft.class_3244;
import net.minecraft.class_8610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Multi-purpose connection mixin that combines safety, compression tuning,
 * flush consolidation, and packet throttling into a single injection target.
 * <ul>
 *   <li><b>Safe exception handling</b>: suppresses mod packet encoding errors</li>
 *   <li><b>Compression tuning</b>: adjusts Deflater level to compression-level config</li>
 *   <li><b>Flush consolidation</b>: adds Netty's FlushConsolidationHandler to batch flushes</li>
 *   <li><b>Packet throttling</b>: queues custom payload packets that exceed the throttler's limit</li>
 * </ul>
 *
 * <p>All features are independently toggleable via the config.</p>
 */
@Mixin(class_2535.class)
public class ClientConnectionMixin {

    /**
     * After the channel becomes active: add a lightweight exception guard handler,
     * optionally install the FlushConsolidationHandler, set the write buffer
     * watermark and register the channel with the throttler.
     */
    @Inject(method = "channelActive", at = @At("TAIL"))
    private void garvaza$addExceptionGuard(ChannelHandlerContext ctx, CallbackInfo ci) {
        try {
            // Placed before "packet_handler", so a matched error stops here and never reaches that
            // handler. If the anchor is missing or the name is taken, this throws and only the log
            // below runs.
            ctx.pipeline().addBefore("packet_handler", "garvaza_guard",
                    new ChannelInboundHandlerAdapter() {
                        @Override
                        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                            if (ClientConnectionMixin.garvaza$isModPacketError(cause)) {
                                GarvaZa.LOGGER.warn(
                                        "Suppressed mod packet encoding error (player stays connected): {}",
                                        cause.getMessage());
                                return;
                            }
                            // Any other exception is forwarded unchanged to the next handler.
                            super.exceptionCaught(ctx, cause);
                        }
                    });
        } catch (Exception e) {
            GarvaZa.LOGGER.debug("GarvaZa: could not add pipeline guard: {}", e.getMessage());
        }

        if (Config.get().enableFlushConsolidation) {
            try {
                int threshold = Config.get().flushConsolidationThreshold;
                // addFirst puts the consolidator at the head of the pipeline. Flushes are batched
                // until "threshold" of them accumulate, and consolidation also applies when no
                // read is in progress.
                ctx.pipeline().addFirst(
                        "garvaza_flush_consolidator",
                        new FlushConsolidationHandler(threshold, true)
                );
            } catch (Exception e) {
                GarvaZa.LOGGER.debug("GarvaZa: could not add flush consolidator: {}", e.getMessage());
            }
        }

        try {
            // The channel turns unwritable once more than 262144 bytes are pending, and writable
            // again below 65536.
            ctx.channel().config().setWriteBufferWaterMark(
                    new WriteBufferWaterMark(65536, 262144));
        } catch (Exception e) {
            GarvaZa.LOGGER.debug("GarvaZa: could not set write buffer watermark: {}", e.getMessage());
        }

        // Runs even if any step above failed, because each step catches its own exception.
        PacketThrottler.trackChannel(ctx.channel());
    }

    /**
     * After compression threshold is set: tune the Deflater compression level.
     */
    @Inject(method = "setCompressionThreshold", at = @At("TAIL"))
    private void garvaza$tuneCompression(int threshold, boolean rejectsBadPackets, CallbackInfo ci) {
        if (!PacketOptimizerConfig.get().compressionTuningEnabled) return;
        // Negative thresholds are skipped and the level is left as it was.
        if (threshold < 0) return;
        class_2535 self = (class_2535) (Object) this;

        try {
            Channel channel = ((ClientConnectionAccessor) self).getChannel();
            // Looked up by pipeline name. A null result means no compressor is installed.
            ChannelHandler compressor = channel.pipeline().get("compress");
            if (compressor == null) return;

            // Deflater accepts levels -1 to 9. Any other value throws IllegalArgumentException,
            // which is caught and logged below.
            int level = PacketOptimizerConfig.get().compressionLevel;

            // The compressor's Deflater is not exposed, so find it by field type
            for (Field f : compressor.getClass().getDeclaredFields()) {
                if (f.getType() == Deflater.class) {
                    f.setAccessible(true);
                    Deflater deflater = (Deflater) f.get(compressor);
                    if (deflater != null) {
                        deflater.setLevel(level);
                        GarvaZa.LOGGER.debug("GarvaZa: compression level set to {}", level);
                    }
                    // Stops at the first Deflater field even when it is null, so later fields are
                    // never examined.
                    break;
                }
            }
        } catch (Exception e) {
            GarvaZa.LOGGER.debug("GarvaZa: could not tune compression: {}", e.getMessage());
        }
    }

    /**
     * On exceptions: swallow mod packet encoding errors and keep the player online.
     * Ignores exceptions on closed connections and closes the channel directly
     * when the connection is not yet in the play or configuration phase.
     */
    @Inject(method = "exceptionCaught", at = @At("HEAD"), cancellable = true)
    private void garvaza$safeExceptionCaught(ChannelHandlerContext context, Throwable throwable, CallbackInfo ci) {
        class_2535 self = (class_2535) (Object) this;

        // When the connection is closed, the exception is dropped and the original handler never
        // runs.
        if (!self.method_10758()) {
            ci.cancel();
            return;
        }

        // Cancelled before the original handler can act, so these errors never end the connection.
        if (garvaza$isModPacketError(throwable)) {
            ci.cancel();
            GarvaZa.LOGGER.warn("Suppressed mod packet encoding error (player stays connected): {}",
                    throwable.getMessage());
            return;
        }

        // With a play or configuration listener the original handling proceeds. Otherwise the
        // channel is closed directly from here.
        boolean canSendDisconnect = self.method_10744() instanceof class_3244
                || self.method_10744() instanceof class_8610;
        if (!canSendDisconnect) {
            ci.cancel();
            GarvaZa.LOGGER.debug("Connection exception in early phase, closing channel: {}",
                    throwable.getMessage());
            context.close();
        }
    }

    /**
     * Throttle custom payload packets: queue them when the throttler does not let them pass.
     */
    @Inject(method = "send(Lnet/minecraft/network/packet/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void garvaza$throttleCustomPayload(class_2596<?> packet, CallbackInfo ci) {
        // Packets resent while the throttler drains its queue bypass throttling, so they are not
        // queued again.
        if (PacketThrottler.isFlushing()) return;

        if (garvaza$isHighPriority(packet)) return;

        if (packet instanceof class_2658 customPayload) {
            // Payloads in an excluded namespace are never throttled.
            class_2960 payloadId = customPayload.comp_1646().method_56479().comp_2242();
            if (Config.get().getExcludedNamespacesSet().contains(payloadId.method_12836())) {
                return;
            }

            class_2535 self = (class_2535) (Object) this;
            // A refused payload is queued and its original send is cancelled.
            if (!PacketThrottler.tryPass(self)) {
                PacketThrottler.enqueue(self, packet);
                ci.cancel();
            }
        }
    }

    /**
     * Packets that must never be throttled.
     */
    private static boolean garvaza$isHighPriority(class_2596<?> packet) {
        // These types, including subclasses, return before any throttling check.
        return packet instanceof class_2708
                || packet instanceof class_2777
                || packet instanceof class_2743
                || packet instanceof class_2626
                || packet instanceof class_2649
                || packet instanceof class_2653
                || packet instanceof class_2749
                || packet instanceof class_2767;
    }

    /**
     * Only the throwable and its direct cause are inspected. A null message never matches, and
     * deeper causes are ignored.
     */
    private static boolean garvaza$isModPacketError(Throwable t) {
        if (t instanceof EncoderException && t.getMessage() != null
                && t.getMessage().contains("custom_payload")) {
            return true;
        }
        Throwable cause = t.getCause();
        if (cause instanceof EncoderException && cause.getMessage() != null
                && cause.getMessage().contains("custom_payload")) {
            return true;
        }
        return false;
    }
}
