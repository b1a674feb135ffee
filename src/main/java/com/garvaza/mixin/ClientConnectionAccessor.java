/*
 * Exposes the connection's private Netty channel field through a generated getter for other
 * mixins.
 */
package com.garvaza.mixin;

import io.netty.channel.Channel;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2535.class)
public interface ClientConnectionAccessor {

    /**
     * Compression tuning uses this to look up the "compress" pipeline handler.
     */
    @Accessor("channel")
    Channel getChannel();
}
