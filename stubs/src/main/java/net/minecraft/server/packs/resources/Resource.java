// Stand-in for Minecraft 1.20.1's Resource: one data file of a pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public final class Resource {
    private final Callable<InputStream> opener;

    public Resource(Callable<InputStream> opener) {
        this.opener = opener;
    }

    /** openAsReader */
    public BufferedReader m_215508_() throws IOException {
        try {
            return new BufferedReader(new InputStreamReader(opener.call(), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            // The opener here may throw any exception, which comes out as an IOException;
            // Minecraft's opener declares only IOException.
            throw new IOException(exception);
        }
    }
}
