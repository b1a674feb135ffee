// Stand-in for Minecraft's PlayerEntity (class_1657).
package net.minecraft;

public abstract class class_1657 extends class_1297 {
    protected class_1657(class_1937 world, String name, double x, double y, double z) {
        super(world, name, x, y, z, new class_2487());
    }
}
