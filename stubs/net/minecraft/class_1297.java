// Stand-in for Minecraft's Entity (class_1297): a named entity with a position, an age and extra tags.
package net.minecraft;

public class class_1297 {
    public final String name;
    public double x;
    public double y;
    public double z;
    /** age, in ticks */
    public int field_6012;
    private final class_1937 world;
    private final class_2487 customTags;
    boolean removed;

    public class_1297(class_1937 world, String name, double x, double y, double z, class_2487 customTags) {
        this.world = world;
        this.name = name;
        this.customTags = customTags;
        setPosition(x, y, z);
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getWorld */
    public class_1937 method_37908() {
        return world;
    }

    /** squaredDistanceTo */
    public double method_5858(class_1297 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** isRemoved */
    public boolean method_31481() {
        return removed;
    }

    /** writeNbt */
    public class_2487 method_5647(class_2487 nbt) {
        // Only Pos, as one text, plus the extra tags; Minecraft's writeNbt writes Pos as a list of
        // doubles, and many more tags.
        nbt.put("Pos", new class_2520.Text(x + "," + y + "," + z));
        return nbt.copyFrom(customTags);
    }
}
