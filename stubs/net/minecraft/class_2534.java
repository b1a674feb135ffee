// Stand-in for Minecraft's PacketDeflater (class_2534, pipeline name "compress"): each encoded packet
// at or over the threshold is deflated, and is led by its uncompressed size (0 when sent as is).
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.zip.Deflater;

public class class_2534 extends MessageToByteEncoder<ByteBuf> {
    private final Deflater deflater = new Deflater();
    private final byte[] buffer = new byte[8192];
    private final int threshold;

    public class_2534(int threshold) {
        this.threshold = threshold;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
        int size = in.readableBytes();
        if (size < threshold) {
            out.writeInt(0).writeBytes(in);
            return;
        }
        byte[] input = new byte[size];
        in.readBytes(input);
        out.writeInt(size);
        deflater.setInput(input);
        deflater.finish();
        while (!deflater.finished()) {
            out.writeBytes(buffer, 0, deflater.deflate(buffer));
        }
        deflater.reset();
    }
}
