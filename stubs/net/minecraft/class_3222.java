// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player and its connection's play listener.
package net.minecraft;

public class class_3222 extends class_1657 {
    public class_3244 networkHandler;
    boolean disconnected;

    public class_3222(class_1937 world, String name, double x, double y, double z) {
        super(world, name, x, y, z);
    }

    /** isDisconnected */
    public boolean method_14239() {
        return disconnected;
    }
}
