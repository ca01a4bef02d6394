// Part of the stand-ins: lists and opens resources on the classpath, in folders and jars alike,
// as Minecraft's and Forge's resource loading would find them.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Classpath {
    private Classpath() {
    }

    /** Every resource name below the folder prefix (ending in '/'), sorted. */
    public static Set<String> list(String prefix) {
        Set<String> names = new TreeSet<>();
        try {
            for (URL root : Collections.list(loader().getResources(prefix))) {
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    jar.stream().map(entry -> entry.getName())
                            .filter(name -> name.startsWith(prefix) && !name.endsWith("/"))
                            .forEach(names::add);
                } else {
                    Path folder = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(folder)) {
                        files.filter(Files::isRegularFile)
                                .forEach(file -> names.add(prefix + folder.relativize(file).toString().replace('\\', '/')));
                    }
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot list classpath folder " + prefix, exception);
        }
        return names;
    }

    public static InputStream open(String name) {
        InputStream stream = loader().getResourceAsStream(name);
        if (stream == null) {
            throw new UncheckedIOException(new IOException("Missing classpath resource " + name));
        }
        return stream;
    }

    public static ClassLoader loader() {
        return Classpath.class.getClassLoader();
    }
}
