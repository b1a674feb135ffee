package com.garvaza.mixin;

import com.garvaza.PacketOptimizerConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_7225;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the {@code BlockEntity#toInitialChunkDataNbt} call inside
 * {@code ChunkData.BlockEntityData#of} to strip server-only NBT tags
 * from chunk data before they reach the wire.
 *
 * <ul>
 *   <li><b>Bukkit.updateLevel</b></li>
 *   <li><b>keepPacked</b></li>
 *   <li>Any custom tags from the config</li>
 *   <li><b>Empty compounds</b>: top-level compounds that are left empty.</li>
 * </ul>
 */
@Mixin(targets = "net.minecraft.network.packet.s2c.play.ChunkData$BlockEntityData")
public class ChunkDataMixin {

    /**
     * Strip server-only NBT tags from every block entity's initial chunk data
     * before it is serialized into the chunk data packet.
     */
    @Redirect(
        method = "of",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/block/entity/BlockEntity;toInitialChunkDataNbt(Lnet/minecraft/registry/RegistryWrapper$WrapperLookup;)Lnet/minecraft/nbt/NbtCompound;"
        )
    )
    private static class_2487 garvaza$stripChunkBlockEntityNbt(
            class_2586 blockEntity,
            class_7225.class_7874 registryLookup
    ) {
        // Calls the redirected method itself, so the compound is whatever the block entity would
        // normally produce; stripping then edits that result.
        class_2487 nbt = blockEntity.method_16887(registryLookup);

        // A null compound, or the optimizer being disabled, returns the value unchanged, with
        // nothing stripped.
        if (nbt == null || !PacketOptimizerConfig.get().chunkOptimizerEnabled) {
            return nbt;
        }

        nbt.method_10551("Bukkit.updateLevel");

        nbt.method_10551("keepPacked");

        for (String tag : PacketOptimizerConfig.get().customStripTags) {
            // Config entries are trimmed, so a tag written with surrounding spaces still matches
            // the key.
            nbt.method_10551(tag.trim());
        }

        // Runs last and only one level deep. A compound holding just an empty compound is kept.
        garvaza$stripEmptyCompounds(nbt);

        return nbt;
    }

    /**
     * Remove top-level compound entries that are completely empty.
     */
    @Unique
    private static void garvaza$stripEmptyCompounds(class_2487 nbt) {
        // Keys are collected first and removed after the loop, so the key set is never modified
        // while it is iterated. The list is only allocated once an empty compound is found.
        List<String> toRemove = null;
        for (String key : nbt.method_10541()) {
            class_2520 element = nbt.method_10580(key);
            if (element instanceof class_2487 compound && compound.method_33133()) {
                if (toRemove == null) {
                    toRemove = new ArrayList<>(4);
                }
                toRemove.add(key);
            }
        }
        if (toRemove != null) {
            toRemove.forEach(nbt::method_10551);
        }
    }
}
