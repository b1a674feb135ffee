// Stand-in for Minecraft's Packet (class_2596).
package net.minecraft;

import io.netty.buffer.ByteBuf;

public interface class_2596<T extends class_2547> {
    /** Writes the packet's body; a packet with no fields writes nothing. */
    default void write(ByteBuf buf) {
    }
}
