// Stand-in for Minecraft 1.20.1's server ResourceManager: data/<namespace>/<path> from the world's
// datapacks (<world>/datapacks/<pack>/data/...), then from the classpath, as the vanilla pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import standin.Classpath;

public final class ResourceManager {
    private final List<Path> packs;

    /** Lists the world's datapacks once; a reload makes a new manager. */
    public ResourceManager(Path datapacks) {
        List<Path> found = List.of();
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> children = Files.list(datapacks)) {
                found = children.map(pack -> pack.resolve("data")).filter(Files::isDirectory).sorted().toList();
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot list datapacks in " + datapacks, exception);
            }
        }
        this.packs = found;
    }

    /** getResource */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        for (Path pack : packs) {
            Path file = pack.resolve(id.m_135827_()).resolve(id.m_135815_());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(() -> Files.newInputStream(file)));
            }
        }
        URL url = Classpath.loader().getResource("data/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }
}
