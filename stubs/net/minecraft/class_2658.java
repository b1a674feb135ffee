// Stand-in for Minecraft's CustomPayloadS2CPacket (class_2658): writes the payload's id, then its body.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public record class_2658(class_8710 comp_1646) implements class_2596<class_2547> {
    @Override
    public void write(ByteBuf buf) {
        byte[] id = comp_1646.method_56479().comp_2242().toString().getBytes(StandardCharsets.UTF_8);
        buf.writeByte(id.length).writeBytes(id);
        comp_1646.write(buf);
    }
}
