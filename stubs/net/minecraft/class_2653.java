// Stand-in for Minecraft's ScreenHandlerSlotUpdateS2CPacket (class_2653).
package net.minecraft;

public class class_2653 implements class_2596<class_2547> {
}
