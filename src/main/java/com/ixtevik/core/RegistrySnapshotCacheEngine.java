package com.ixtevik.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keys IxteVik's disk caches on the loaded mod set.
 */
public final class RegistrySnapshotCacheEngine {

    private static final Logger LOGGER = LogManager.getLogger("IxteVik/RegistrySnapshotCache");

    private RegistrySnapshotCacheEngine() {}

    /**
     * A 64-bit FNV-1a hash over each mod file's name, size and last-modified time, sorted so the
     * load order does not matter. Returns 0 when no mod list is loaded.
     */
    public static long getModpackFingerprint() {
        LoadingModList list = LoadingModList.get();
        if (list == null) return 0L;

        List<String> entries = new ArrayList<>();
        for (ModFileInfo info : list.getModFiles()) {
            Path path = info.getFile().getFilePath();
            String entry = String.valueOf(path.getFileName());
            try {
                entry += "|" + Files.size(path) + "|" + Files.getLastModifiedTime(path).toMillis();
            } catch (IOException e) {
                LOGGER.debug("[RegistrySnapshotCache] Could not stat {}: {}", path, e.getMessage());
            }
            entries.add(entry);
        }
        Collections.sort(entries);

        long hash = 0xcbf29ce484222325L;
        for (String entry : entries) {
            for (byte b : (entry + "\n").getBytes(StandardCharsets.UTF_8)) {
                hash ^= b & 0xff;
                hash *= 0x100000001b3L;
            }
        }
        return hash;
    }

    /** True when this boot's fingerprint could be taken, that is, when a mod list is loaded. */
    public static boolean isCacheValid() {
        return LoadingModList.get() != null;
    }
}
