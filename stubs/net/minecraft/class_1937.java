// Stand-in for Minecraft's World (class_1937): its entities with their tracker entries, and the
// entity work of one tick.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_1937 {
    /** How near a player an entity must be to be tracked for it. */
    public static final double TRACKING_RANGE = 128;
    private final List<class_3222> players = new ArrayList<>();
    public final Map<class_1297, class_3231> entries = new LinkedHashMap<>();

    /** getPlayers */
    public List<? extends class_1657> method_18456() {
        return players;
    }

    public void add(class_1297 entity) {
        entries.put(entity, new class_3231(entity));
        if (entity instanceof class_3222 player) {
            players.add(player);
        }
    }

    void remove(class_1297 entity) {
        entity.removed = true;
        entries.remove(entity);
        players.remove(entity);
    }

    public class_1297 entity(String name) {
        return entries.keySet().stream().filter(e -> e.name.equals(name)).findFirst().orElse(null);
    }

    /** Each entity ages, players in the world start or stop tracking it as they come into or leave range, and its entry ticks. */
    public void tick() {
        entries.forEach((entity, entry) -> {
            entity.field_6012++;
            for (class_3222 player : players) {
                if (player == entity) {
                    continue;
                }
                boolean inRange = entity.method_5858(player) <= TRACKING_RANGE * TRACKING_RANGE;
                if (inRange && entry.players.add(player)) {
                    entry.method_18760(player);
                } else if (!inRange && entry.players.remove(player)) {
                    entry.method_14302(player);
                }
            }
            entry.method_18756();
        });
    }
}
