// Stand-in for Minecraft's NbtCompound (class_2487): named tags, in the order they were put.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    /**
     * Returns this compound; Minecraft's put returns the tag it replaced, or null.
     */
    public class_2487 put(String key, class_2520 value) {
        entries.put(key, value);
        return this;
    }

    public class_2487 copyFrom(class_2487 other) {
        entries.putAll(other.entries);
        return this;
    }

    /** remove */
    public void method_10551(String key) {
        entries.remove(key);
    }

    /** getKeys */
    public Set<String> method_10541() {
        return entries.keySet();
    }

    /** get */
    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    /** isEmpty */
    public boolean method_33133() {
        return entries.isEmpty();
    }

    @Override
    public String toString() {
        return entries.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
