// Stand-in for Minecraft's InventoryS2CPacket (class_2649).
package net.minecraft;

public class class_2649 implements class_2596<class_2547> {
}
