// Stand-in for Minecraft's ClientConnection (class_2535, pipeline name "packet_handler"): one
// client's connection, the listener of its current phase, and its sends.
package net.minecraft;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class class_2535 extends SimpleChannelInboundHandler<class_2596<?>> {
    private Channel field_11651;
    private class_2547 packetListener;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        field_11651 = ctx.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if (packetListener instanceof class_3244 handler) {
            handler.onDisconnected();
        }
    }

    /** Any error ends the connection. */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        System.out.println("Connection error, disconnecting: " + cause.getMessage());
        disconnect();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, class_2596<?> packet) {
    }

    public void disconnect() {
        field_11651.close();
    }

    /** isOpen */
    public boolean method_10758() {
        return field_11651 != null && field_11651.isOpen();
    }

    /** getPacketListener */
    public class_2547 method_10744() {
        return packetListener;
    }

    public void setPacketListener(class_2547 packetListener) {
        this.packetListener = packetListener;
    }

    /** send */
    public void method_10743(class_2596<?> packet) {
        if (method_10758()) {
            field_11651.writeAndFlush(packet);
        }
    }

    /** setCompressionThreshold: packets are deflated from this size on, behind the encoder. */
    public void method_10760(int threshold, boolean rejectsBadPackets) {
        if (threshold >= 0) {
            field_11651.pipeline().addBefore("encoder", "compress", new class_2534(threshold));
        }
    }
}
