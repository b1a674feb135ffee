// Stand-in for Minecraft's EntityTrackerEntry (class_3231): sends one entity to the players tracking it.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_3231 {
    private final class_1297 field_14049;
    /** The players in tracking range (the real game keeps them beside the entry). */
    public final Set<class_3222> players = new HashSet<>();
    /** The players that were sent this entity's spawn. */
    public final Set<class_3222> spawned = new HashSet<>();
    /** Ticks whose body ran, since the last report. */
    public int ticksRun;

    public class_3231(class_1297 entity) {
        this.field_14049 = entity;
    }

    /** tick: sends the entity's position to the players tracking it. */
    public void method_18756() {
        ticksRun++;
        for (class_3222 player : players) {
            player.networkHandler.connection.method_10743(new class_2777(field_14049));
        }
    }

    /** startTracking: sends the entity's spawn to the player. */
    public void method_18760(class_3222 player) {
        spawned.add(player);
        System.out.println("Spawned " + field_14049.name + " for " + player.name);
    }

    /** stopTracking */
    public void method_14302(class_3222 player) {
        spawned.remove(player);
    }
}
