// Stand-in for Minecraft's PlaySoundS2CPacket (class_2767).
package net.minecraft;

public class class_2767 implements class_2596<class_2547> {
}
