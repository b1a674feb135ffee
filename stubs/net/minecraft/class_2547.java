// Stand-in for Minecraft's PacketListener (class_2547): what handles a connection's packets in one phase.
package net.minecraft;

public interface class_2547 {
}
