package com.garvaza.mixin;

import com.garvaza.GarvaZa;
import com.garvaza.PacketOptimizerConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.class_2545;
import net.minecraft.class_2596;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Monitors outbound packet sizes by injecting at the tail of
 * {@code PacketEncoder.encode}. Logs warnings for packets exceeding
 * configurable thresholds so heavy packets can be identified.
 *
 * <p>This does not modify packet data &mdash; it is purely observational.</p>
 */
@Mixin(class_2545.class)
public class PacketEncoderMonitorMixin {

    /**
     * After the packet has been encoded into the {@link ByteBuf}, check the
     * readable bytes and log if over threshold.
     */
    @Inject(
        method = "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/packet/Packet;Lio/netty/buffer/ByteBuf;)V",
        at = @At("TAIL")
    )
    private void garvaza$monitorPacketSize(
            ChannelHandlerContext ctx,
            class_2596<?> packet,
            ByteBuf buf,
            CallbackInfo ci
    ) {
        // Everything is wrapped, so monitoring can never throw out of encode.
        try {
            if (!PacketOptimizerConfig.get().packetMonitorEnabled) return;

            // Read at TAIL, after the encoder has written. For example, 300000 bytes is logged as
            // 292 KB because integer division rounds down.
            int sizeBytes = buf.readableBytes();
            // Config values are in KB. For example, 512 gives 524288 bytes.
            int warnThreshold = PacketOptimizerConfig.get().packetMonitorWarnKB * 1024;
            int errorThreshold = PacketOptimizerConfig.get().packetMonitorErrorKB * 1024;

            // The error check comes first, so a packet over both limits is logged once at error
            // level.
            if (sizeBytes >= errorThreshold) {
                GarvaZa.LOGGER.error(
                        "[PacketMonitor] HUGE packet: {} ({} KB) -> {}",
                        packet.getClass().getSimpleName(),
                        sizeBytes / 1024,
                        garvaza$getDestination(ctx)
                );
            } else if (sizeBytes >= warnThreshold) {
                GarvaZa.LOGGER.warn(
                        "[PacketMonitor] Large packet: {} ({} KB) -> {}",
                        packet.getClass().getSimpleName(),
                        sizeBytes / 1024,
                        garvaza$getDestination(ctx)
                );
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Falls back to "unknown" when the address lookup throws. A null address prints as "null".
     */
    private static String garvaza$getDestination(ChannelHandlerContext ctx) {
        try {
            return String.valueOf(ctx.channel().remoteAddress());
        } catch (Exception e) {
            return "unknown";
        }
    }
}
