// Stand-in for Minecraft's HealthUpdateS2CPacket (class_2749).
package net.minecraft;

public class class_2749 implements class_2596<class_2547> {
}
