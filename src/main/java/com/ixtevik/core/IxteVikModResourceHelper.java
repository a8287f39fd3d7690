package com.ixtevik.core;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens a resource belonging to a specific mod id.
 *
 * <p>The resource is looked up directly in the mod's {@link ModFile} via
 * {@link IModFile#findResource(String...)}; if that fails, the given class
 * loader is used as a fallback.
 */
public final class IxteVikModResourceHelper {

    private static final Logger LOGGER = LogManager.getLogger("IxteVik/ModResourceHelper");

    private IxteVikModResourceHelper() {}

    public static InputStream open(String modId, String resourcePath, ClassLoader loader) {
        try {
            LoadingModList list = LoadingModList.get();
            if (list != null) {
                ModFileInfo info = list.getModFileById(modId);
                if (info != null) {
                    ModFile file = info.getFile();
                    if (file != null) {
                        // findResource takes a path relative to the mod file root, so a leading
                        // slash is dropped; the class-loader fallback below still gets the
                        // original path.
                        String clean = resourcePath.startsWith("/")
                            ? resourcePath.substring(1) : resourcePath;
                        Path p = file.findResource(clean);
                        if (p != null && Files.exists(p)) {
                            return Files.newInputStream(p);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure here, including no loading mod list being available yet, is logged at
            // debug level only and falls through to the class loader.
            LOGGER.debug("[ModResourceHelper] Direct jar lookup failed for {}:{}: {}",
                modId, resourcePath, t.getMessage());
        }

        // Returns null when the direct lookup misses and no loader is given.
        return loader != null ? loader.getResourceAsStream(resourcePath) : null;
    }
}
