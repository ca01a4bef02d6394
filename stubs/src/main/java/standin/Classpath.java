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
                names.addAll(below(root, prefix));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return names;
    }

    /** The resource names of the files below one folder of the classpath (a directory or a jar's folder) whose name is prefix. */
    public static Set<String> below(URL folder, String prefix) {
        Set<String> names = new TreeSet<>();
        try {
            if (folder.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) folder.openConnection()).getJarFile();
                jar.stream().map(entry -> entry.getName())
                        .filter(name -> name.startsWith(prefix) && !name.endsWith("/"))
                        .forEach(names::add);
            } else {
                Path path = Paths.get(folder.toURI());
                try (Stream<Path> files = Files.walk(path)) {
                    files.filter(Files::isRegularFile)
                            .forEach(file -> names.add(prefix + path.relativize(file).toString().replace('\\', '/')));
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot list classpath folder " + folder, exception);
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
