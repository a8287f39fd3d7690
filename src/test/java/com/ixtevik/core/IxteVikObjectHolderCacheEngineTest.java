/*
 * Tests the object-holder cache's file check and the mod-set fingerprint. loads writes a cache
 * file and resets the engine's private one-shot state by reflection. It then runs
 * initializeObjectHolderCache again and reports whether the file was taken. The header is a UTF
 * magic, a long fingerprint, an int and a class count followed by that many class names. The
 * second test hashes the same mod set in two orders and a smaller set.
 */
package com.ixtevik.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IxteVikObjectHolderCacheEngineTest {
    private static final String MAGIC = "TFL_OBJHOLDER_V1";

    @Test
    void readsOnlyFilesWithTheMagicTheFingerprintAndASaneClassCount(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("mods/a"));
        // A single mod directory gives a defined fingerprint to write into the files.
        LoadingModList.of(List.of(new ModFile(gameDir.resolve("mods/a"))));
        long fingerprint = RegistrySnapshotCacheEngine.getModpackFingerprint();

        assertTrue(loads(gameDir, MAGIC, fingerprint, 1));
        // Bounds of the accepted class count: 1 and 49,999 load, while 0 and 50,000 are rejected.
        assertTrue(loads(gameDir, MAGIC, fingerprint, 49_999));
        assertFalse(loads(gameDir, "TFL_OBJHOLDER_V0", fingerprint, 1));
        // A fingerprint off by one must be refused.
        assertFalse(loads(gameDir, MAGIC, fingerprint + 1, 1));
        assertFalse(loads(gameDir, MAGIC, fingerprint, 0));
        assertFalse(loads(gameDir, MAGIC, fingerprint, 50_000));
    }

    @Test
    void fingerprintFollowsTheModSetNotItsOrder(@TempDir Path dir) throws Exception {
        ModFile a = new ModFile(Files.createDirectories(dir.resolve("a")));
        ModFile b = new ModFile(Files.createDirectories(dir.resolve("b")));

        LoadingModList.of(List.of(a, b));
        long both = RegistrySnapshotCacheEngine.getModpackFingerprint();
        LoadingModList.of(List.of(b, a));
        // Reversing the list leaves the fingerprint unchanged, because the entries are sorted
        // before hashing.
        assertEquals(both, RegistrySnapshotCacheEngine.getModpackFingerprint());
        LoadingModList.of(List.of(a));
        // Dropping b changes the fingerprint.
        assertNotEquals(both, RegistrySnapshotCacheEngine.getModpackFingerprint());
    }

    /** Writes a cache file, runs the engine's start afresh and tells whether it took the file. */
    private static boolean loads(Path gameDir, String magic, long fingerprint, int classCount) throws Exception {
        Path file = Files.createDirectories(gameDir.resolve("ixtevik_cache")).resolve("object_holders_v1.bin");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            out.writeUTF(magic);
            out.writeLong(fingerprint);
            out.writeInt(1);
            out.writeInt(classCount);
            for (int i = 0; i < classCount; i++) {
                // java.lang.String can always be loaded, so only the header decides the outcome.
                out.writeUTF("java.lang.String");
            }
        }
        ((AtomicBoolean) field("INITIALIZED").get(null)).set(false);
        field("loadedFromDiskCache").set(null, false);

        IxteVikObjectHolderCacheEngine.initializeObjectHolderCache(gameDir.toFile());
        return (boolean) field("loadedFromDiskCache").get(null);
    }

    private static Field field(String name) throws Exception {
        Field field = IxteVikObjectHolderCacheEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
