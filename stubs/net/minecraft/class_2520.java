// Stand-in for Minecraft's NbtElement (class_2520).
package net.minecraft;

public interface class_2520 {

    /** A string tag. */
    record Text(String value) implements class_2520 {
        @Override
        public String toString() {
            return '"' + value + '"';
        }
    }
}
