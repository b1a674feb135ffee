package com.garvaza.mixin;

import com.garvaza.PacketOptimizerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_2520;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Strips server-only NBT tags from entities when they are serialized.
 * <p>
 * Removed data:
 * </p>
 * <ul>
 *   <li><b>Server-only (Bukkit/Paper internals)</b>: {@code Bukkit.updateLevel},
 *       {@code Paper.Origin}, {@code Paper.OriginWorld},
 *       {@code Paper.SpawnReason}, {@code Paper.FromMobSpawner},
 *       {@code Paper.Bukkit.Aware}.</li>
 *   <li>Any custom tags from the config.</li>
 *   <li><b>NBT compounds</b>: top-level compounds left empty
 *       are also removed.</li>
 * </ul>
 *
 * <p>Injects at {@code Entity#writeNbt} {@code RETURN} so the fully-populated
 * compound (which already includes entity-specific data from subclasses) is
 * mutated before it reaches the caller.</p>
 */
@Mixin(class_1297.class)
public class EntityNbtMixin {

    /**
     * Strip server-only NBT keys from every entity's serialized compound.
     */
    @Inject(method = "writeNbt", at = @At("RETURN"))
    private void garvaza$stripServerOnlyTags(class_2487 nbt, CallbackInfoReturnable<class_2487> cir) {
        // When disabled, the compound is left exactly as written.
        if (!PacketOptimizerConfig.get().nbtStripperEnabled) return;

        // Built-in tags are removed first, then the custom ones from the config.
        for (String tag : GARVAZA_DEFAULT_STRIP_TAGS) {
            nbt.method_10551(tag);
        }

        for (String tag : PacketOptimizerConfig.get().customStripTags) {
            // Trimmed so that config entries with surrounding spaces still match.
            nbt.method_10551(tag.trim());
        }

        // Top level only. Nested empty compounds inside other compounds are kept.
        garvaza$stripEmptyCompounds(nbt);
    }

    /**
     * Remove top-level compound entries that are completely empty.
     */
    @Unique
    private static void garvaza$stripEmptyCompounds(class_2487 nbt) {
        // Removal is deferred until after iteration, so the key set is not changed while it is
        // looped over. Nothing is allocated in the usual case with no empty compounds.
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

    /**
     * Built-in strip list of server-only Bukkit/Paper internals. Custom tags
     * from the config are stripped in addition to these.
     */
    @Unique
    private static final Set<String> GARVAZA_DEFAULT_STRIP_TAGS = Set.of(
        "Bukkit.updateLevel",
        "Paper.Origin",
        "Paper.OriginWorld",
        "Paper.SpawnReason",
        "Paper.FromMobSpawner",
        "Paper.Bukkit.Aware"
    );
}
