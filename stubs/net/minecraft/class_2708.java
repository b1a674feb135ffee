// Stand-in for Minecraft's PlayerPositionLookS2CPacket (class_2708).
package net.minecraft;

public class class_2708 implements class_2596<class_2547> {
}
