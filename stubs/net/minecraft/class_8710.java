// Stand-in for Minecraft's CustomPayload (class_8710): a mod's data sent in a custom payload packet.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public interface class_8710 {
    class_9154 method_56479();

    void write(ByteBuf buf);

    /** Stand-in for CustomPayload.Id (class_8710.class_9154). */
    record class_9154(class_2960 comp_2242) {
    }
}
