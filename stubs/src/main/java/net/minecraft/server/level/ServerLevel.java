// Stand-in for Minecraft 1.20.1's ServerLevel: the overworld, with its server and random source.
package net.minecraft.server.level;

import java.util.Random;

import net.minecraft.server.MinecraftServer;

public final class ServerLevel {
    private final MinecraftServer server;
    private final Random random = new Random();

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    public Random getRandom() {
        return random;
    }
}
