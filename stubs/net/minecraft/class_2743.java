// Stand-in for Minecraft's EntityVelocityUpdateS2CPacket (class_2743).
package net.minecraft;

public class class_2743 implements class_2596<class_2547> {
}
