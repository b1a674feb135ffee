// Stand-in for Minecraft's dedicated server start (net.minecraft.server.Main): starts the server
// with its mods, then runs console commands from standard input, one a line, until "stop" or the
// end of input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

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
            default -> System.out.println("Unknown command: " + words[0]);
        }
    }
}
