// Stand-in for Minecraft's dedicated server start (net.minecraft.server.Main): starts the server
// with its mods, then runs console commands from standard input, one a line, until "stop" or the
// end of input.
package net.minecraft.server;

import io.netty.channel.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringJoiner;

import net.minecraft.class_2487;
import net.minecraft.class_2520;

public class Main {
    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Commands run one at a time on this thread, and the world ticks only on the tick command,
        // unlike the game's server loop of twenty ticks a second.
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            try {
                run(server, line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
            report(server);
        }
        System.out.println("Stopping server");
        server.stop();
    }

    /** Per player, what reached the wire, and per entity, the entry ticks that ran their body, since the last report. */
    private static void report(MinecraftServer server) {
        server.wire().forEach((name, sent) -> {
            if (sent[0] > 0) {
                System.out.println(name + ": " + sent[0] + " packets, " + sent[1] + " bytes on the wire");
            }
        });
        StringJoiner ticks = new StringJoiner(", ", "Entry ticks run: ", "").setEmptyValue("");
        server.world.entries.forEach((entity, entry) -> {
            if (entry.ticksRun > 0) {
                ticks.add(entity.name + " " + entry.ticksRun);
            }
            entry.ticksRun = 0;
        });
        if (ticks.length() > 0) {
            System.out.println(ticks);
        }
    }

    private static double[] position(String[] words) {
        return new double[] {Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])};
    }

    /** key=value words from the given one on; a value of {} is an empty compound. */
    private static class_2487 tags(String[] words, int from) {
        class_2487 tags = new class_2487();
        for (String word : Arrays.copyOfRange(words, from, words.length)) {
            String[] pair = word.split("=", 2);
            // A value is only a string or {}, not the SNBT in braces that the game's summon
            // command parses.
            tags.put(pair[0], pair[1].equals("{}") ? new class_2487() : new class_2520.Text(pair[1]));
        }
        return tags;
    }

    private static void run(MinecraftServer server, String[] words) {
        switch (words[0]) {
            case "" -> {
            }
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    server.tick();
                }
            }
            case "login" -> {
                server.login(words[1]);
                System.out.println(words[1] + " is logging in");
            }
            case "join" -> {
                double[] at = position(words);
                server.join(words[1], at[0], at[1], at[2]);
                Channel channel = server.channel(words[1]);
                System.out.println(words[1] + " joined: " + channel.pipeline().names() + ", " + channel.config().getWriteBufferWaterMark());
            }
            case "payload" -> server.payload(words[1], words[2], Integer.parseInt(words[3]),
                    words.length > 4 ? Integer.parseInt(words[4]) : 64);
            case "error" -> {
                boolean connected = server.error(words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                System.out.println(words[1] + (connected ? " is still connected" : " is disconnected"));
            }
            case "leave" -> {
                server.leave(words[1]);
                System.out.println(words[1] + " left");
            }
            case "summon" -> {
                double[] at = position(words);
                server.summon(words[1], at[0], at[1], at[2], tags(words, 5));
                System.out.println("Summoned " + words[1]);
            }
            case "tp" -> {
                double[] at = position(words);
                server.tp(words[1], at[0], at[1], at[2]);
            }
            case "nbt" -> System.out.println(server.nbt(words[1]));
            case "chunk" -> System.out.println(server.chunk(tags(words, 1)));
            default -> System.out.println("Unknown command: " + words[0]);
        }
    }
}
