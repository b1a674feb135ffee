// Stand-in for Minecraft's BlockEntity (class_2586): a block's stored tags.
package net.minecraft;

public class class_2586 {
    private final class_2487 nbt;

    public class_2586(class_2487 nbt) {
        this.nbt = nbt;
    }

    /** toInitialChunkDataNbt: a new compound with the tags the client gets with the chunk. */
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return new class_2487().copyFrom(nbt);
    }
}
