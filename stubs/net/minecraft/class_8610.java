// Stand-in for Minecraft's ServerConfigurationNetworkHandler (class_8610): a connection in the configuration phase.
package net.minecraft;

public class class_8610 implements class_2547 {
}
