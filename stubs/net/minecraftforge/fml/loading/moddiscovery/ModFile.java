// Stand-in for Forge's ModFile (not served by any registry): one jar or folder of the mods
// directory, read through its SecureJar root.
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraftforge.forgespi.locating.IModFile;

public class ModFile implements IModFile {
    private final Path filePath;
    private final SecureJar jar;

    public ModFile(Path filePath) throws IOException {
        this.filePath = filePath;
        this.jar = SecureJar.from(filePath);
    }

    public SecureJar getSecureJar() {
        return jar;
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }

    @Override
    public Path findResource(String... pathName) {
        return jar.getRootPath().resolve(String.join("/", pathName));
    }
}
