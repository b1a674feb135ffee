// Stand-in for Minecraft's BlockUpdateS2CPacket (class_2626).
package net.minecraft;

public class class_2626 implements class_2596<class_2547> {
}
