// Stand-in for Minecraft's PacketEncoder (class_2545, pipeline name "encoder"): packet to bytes.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class class_2545 extends MessageToByteEncoder<class_2596<?>> {
    @Override
    protected void encode(ChannelHandlerContext ctx, class_2596<?> packet, ByteBuf out) {
        packet.write(out);
    }
}
