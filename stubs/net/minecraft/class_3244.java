// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a player's connection in the play phase.
package net.minecraft;

public class class_3244 implements class_2547 {
    public final class_2535 connection;
    public final class_3222 player;

    public class_3244(class_2535 connection, class_3222 player) {
        this.connection = connection;
        this.player = player;
        player.networkHandler = this;
    }

    /** The connection closed: the player leaves the world. */
    void onDisconnected() {
        player.disconnected = true;
        player.method_37908().remove(player);
    }
}
