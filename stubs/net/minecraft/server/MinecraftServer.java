// Stand-in for Minecraft's dedicated server (MinecraftServer): one world, whose ticks run only on
// command, and its players' connections, each on a netty EmbeddedChannel whose outbound messages are
// what reached the wire.
package net.minecraft.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.EncoderException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.standin.ModClassLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2535;
import net.minecraft.class_2545;
import net.minecraft.class_2547;
import net.minecraft.class_2586;
import net.minecraft.class_2658;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_6603;
import net.minecraft.class_8710;

public class MinecraftServer {
    /** The default network compression threshold, in bytes. */
    public static final int COMPRESSION_THRESHOLD = 256;
    public final class_1937 world = new class_1937();
    private final Map<String, EmbeddedChannel> channels = new LinkedHashMap<>();

    /** Starts the mods through the stand-in loader, as the real server's start does. */
    public MinecraftServer() {
        ModClassLoader.startServer();
    }

    /** getCurrentPlayerCount */
    public int method_3788() {
        return world.method_18456().size();
    }

    public void tick() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        world.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        channels.values().forEach(EmbeddedChannel::runPendingTasks);
    }

    /** The login step: a connection on its own channel, active and compressed, with a login-phase listener. */
    public class_2535 login(String name) {
        class_2535 connection = new class_2535();
        connection.setPacketListener(new class_2547() {
        });
        EmbeddedChannel channel = new EmbeddedChannel(false, false);
        channel.pipeline().addLast("encoder", new class_2545()).addLast("packet_handler", connection);
        try {
            channel.register();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        connection.method_10760(COMPRESSION_THRESHOLD, false);
        channels.put(name, channel);
        return connection;
    }

    /** The player logs in, its connection moves to the play phase and it joins the world. */
    public class_3222 join(String name, double x, double y, double z) {
        class_2535 connection = login(name);
        class_3222 player = new class_3222(world, name, x, y, z);
        connection.setPacketListener(new class_3244(connection, player));
        world.add(player);
        return player;
    }

    public EmbeddedChannel channel(String name) {
        EmbeddedChannel channel = channels.get(name);
        if (channel == null) {
            throw new IllegalArgumentException("No player " + name);
        }
        return channel;
    }

    private class_2535 connection(String name) {
        return (class_2535) channel(name).pipeline().get("packet_handler");
    }

    /** Sends count custom payloads with that id and a compressible body of that size. */
    public void payload(String name, String id, int count, int size) {
        Payload payload = new Payload(new class_8710.class_9154(class_2960.parse(id)), new byte[size]);
        for (int i = 0; i < size; i++) {
            payload.body[i] = (byte) ('a' + i * i / 7 % 26);
        }
        for (int i = 0; i < count; i++) {
            connection(name).method_10743(new class_2658(payload));
        }
    }

    /** An encoder error reaches the player's pipeline as a failed write reports it; true if still connected. */
    public boolean error(String name, String message) {
        EmbeddedChannel channel = channel(name);
        channel.pipeline().fireExceptionCaught(new EncoderException(message));
        channel.runPendingTasks();
        return channel.isOpen();
    }

    public void leave(String name) {
        connection(name).disconnect();
    }

    /** An entity with those extra tags enters the world with its tracker entry. */
    public class_1297 summon(String name, double x, double y, double z, class_2487 tags) {
        class_1297 entity = new class_1297(world, name, x, y, z, tags);
        world.add(entity);
        return entity;
    }

    public void tp(String name, double x, double y, double z) {
        world.entity(name).setPosition(x, y, z);
    }

    /** The entity written through Entity.writeNbt. */
    public class_2487 nbt(String name) {
        return world.entity(name).method_5647(new class_2487());
    }

    /** The tags of a block entity holding these, as they would go to the client with its chunk. */
    public class_2487 chunk(class_2487 tags) {
        return class_6603.class_6604.method_38596(new class_2586(tags)).nbt;
    }

    /** Runs every channel's pending tasks; per player, the packets and bytes that reached the wire since the last call. */
    public Map<String, long[]> wire() {
        Map<String, long[]> wire = new LinkedHashMap<>();
        channels.forEach((name, channel) -> {
            channel.runPendingTasks();
            long[] sent = new long[2];
            for (ByteBuf packet = channel.readOutbound(); packet != null; packet = channel.readOutbound()) {
                sent[0]++;
                sent[1] += packet.readableBytes();
                packet.release();
            }
            wire.put(name, sent);
        });
        return wire;
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** A mod's payload: raw bytes under an id. */
    public record Payload(class_8710.class_9154 id, byte[] body) implements class_8710 {
        @Override
        public class_8710.class_9154 method_56479() {
            return id;
        }

        @Override
        public void write(ByteBuf buf) {
            buf.writeBytes(body);
        }
    }
}
