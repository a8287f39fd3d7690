// Stand-in for cpw's SecureJar (not served by any registry): a jar or folder seen as the root of
// one module. A jar is opened as a zip file system that stays open for the run.
package cpw.mods.jarhandling;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public final class SecureJar {
    private final String name;
    private final Path root;

    private SecureJar(String name, Path root) {
        this.name = name;
        this.root = root;
    }

    /** The module is named after the file, less ".jar". */
    public static SecureJar from(Path file) throws IOException {
        String fileName = file.getFileName().toString();
        String name = fileName.endsWith(".jar") ? fileName.substring(0, fileName.length() - 4) : fileName;
        if (Files.isDirectory(file)) {
            return new SecureJar(name, file);
        }
        URI uri = URI.create("jar:" + file.toUri());
        try {
            return new SecureJar(name, FileSystems.newFileSystem(uri, Map.of()).getPath("/"));
        } catch (FileSystemAlreadyExistsException e) {
            return new SecureJar(name, FileSystems.getFileSystem(uri).getPath("/"));
        }
    }

    public String name() {
        return name;
    }

    public Path getRootPath() {
        return root;
    }

    public ModuleDataProvider moduleDataProvider() {
        return new ModuleDataProvider() {
            @Override
            public URI uri() {
                return root.toUri();
            }

            @Override
            public Optional<URI> findFile(String file) {
                Path path = root.resolve(file);
                return Files.exists(path) ? Optional.of(path.toUri()) : Optional.empty();
            }
        };
    }

    public interface ModuleDataProvider {
        /** The module's root. */
        URI uri();

        Optional<URI> findFile(String name);
    }
}
