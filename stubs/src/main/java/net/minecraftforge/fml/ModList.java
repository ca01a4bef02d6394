// Stand-in for Forge 47's ModList, with its ModContainer and IModInfo: the loaded mods' ids and versions.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Forge's ModList has no such method; here a mod is listed only through this call.
     */
    public void add(String modId, String version) {
        mods.put(modId, new ModContainer(new IModInfo(new DefaultArtifactVersion(version))));
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public record ModContainer(IModInfo getModInfo) {
    }

    public record IModInfo(ArtifactVersion getVersion) {
    }
}
