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

public class Main {
    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            try {
                run(server, line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
            server.wire().forEach((name, sent) -> {
                if (sent[0] > 0) {
                    System.out.println(name + ": " + sent[0] + " packets, " + sent[1] + " bytes on the wire");
                }
            });
        }
        System.out.println("Stopping server");
        server.stop();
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
                server.join(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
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
            default -> System.out.println("Unknown command: " + words[0]);
        }
    }
}
