// Stand-in for Minecraft's ChunkData (class_6603): the block entity part of a chunk packet.
package net.minecraft;

public class class_6603 {

    /** Stand-in for ChunkData.BlockEntityData (class_6603.class_6604): one block entity as the client gets it. */
    public static class class_6604 {
        public final class_2487 nbt;

        private class_6604(class_2487 nbt) {
            this.nbt = nbt;
        }

        /** of; the stand-in game has no registries to hand on. */
        public static class_6604 method_38596(class_2586 blockEntity) {
            return new class_6604(blockEntity.method_16887(null));
        }
    }
}
