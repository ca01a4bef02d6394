// Stand-in for Minecraft 1.20.1's Language: the en_us names of every assets/<namespace>/lang file on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.Classpath;

public final class Language {
    private static Language instance;
    private final Map<String, String> names = new HashMap<>();

    private Language() {
        for (String resource : Classpath.list("assets/")) {
            // Only en_us files are read here, whatever language is chosen; Minecraft's client
            // loads the chosen language's files from its resource packs.
            if (!resource.endsWith("/lang/en_us.json")) {
                continue;
            }
            try (Reader reader = new InputStreamReader(Classpath.open(resource), StandardCharsets.UTF_8)) {
                JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                object.entrySet().forEach(entry -> names.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return names.getOrDefault(key, key);
    }
}
