/*
 * Checks that IxteVikModResourceHelper.open reads from the named mod's file first, then from the
 * given loader, and returns null when neither has the resource. Also supplies the read helper that
 * the other tests share.
 */
package com.ixtevik.core;

import static com.ixtevik.core.IxteVikRootResourceIndexTest.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IxteVikModResourceHelperTest {

    @Test
    void readsTheModFileThenTheLoaderElseNull(@TempDir Path dir) throws Exception {
        Path mod = module(dir.resolve("mymod"), "data/a.txt", "from mod");
        Path loaderRoot = module(dir.resolve("loader"), "b.txt", "from loader");
        // Makes the "mymod" directory the only loaded mod file.
        LoadingModList.of(List.of(new ModFile(mod)));

        // A null parent limits the loader to loaderRoot, so the test classpath can't supply
        // "b.txt".
        try (URLClassLoader loader = new URLClassLoader(new URL[] {loaderRoot.toUri().toURL()}, null)) {
            // The leading slash is accepted: "/data/a.txt" still resolves inside the mod.
            assertEquals("from mod", read(IxteVikModResourceHelper.open("mymod", "/data/a.txt", loader)));
            assertEquals("from loader", read(IxteVikModResourceHelper.open("mymod", "b.txt", loader)));
            // An unknown mod id skips straight to the loader.
            assertEquals("from loader", read(IxteVikModResourceHelper.open("othermod", "b.txt", loader)));
            assertNull(IxteVikModResourceHelper.open("mymod", "missing.txt", loader));
        }
    }

    static String read(InputStream in) throws Exception {
        // try(in) closes the caller's stream after reading.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
