// Stand-in for Forge's IModFile (not served by any registry).
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();

    /** The path of a resource, relative to the mod file's root. */
    Path findResource(String... pathName);
}
