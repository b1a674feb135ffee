// Stand-in for Minecraft's EntityPositionS2CPacket (class_2777): an entity's position update.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_2777 implements class_2596<class_2547> {
    private final double x;
    private final double y;
    private final double z;

    public class_2777(class_1297 entity) {
        this.x = entity.x;
        this.y = entity.y;
        this.z = entity.z;
    }

    @Override
    public void write(ByteBuf buf) {
        // Only the coordinates are written; the game's packet also sends the entity id and
        // rotation.
        buf.writeDouble(x).writeDouble(y).writeDouble(z);
    }
}
