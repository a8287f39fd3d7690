/*
 * Tests IxteVikRootResourceIndex.build and find on a ModuleClassLoader with two module directories
 * and a fallback loader. Root ".json" names resolve to the first module that has them. Everything
 * else resolves through the fallback. module writes the test files for this and the other resource
 * tests.
 */
package com.ixtevik.core;

import static com.ixtevik.core.IxteVikModResourceHelperTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cpw.mods.cl.ModuleClassLoader;
import cpw.mods.jarhandling.SecureJar;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IxteVikRootResourceIndexTest {

    @Test
    void indexesRootJsonFirstModuleFirstAndFallsBack(@TempDir Path dir) throws Exception {
        Path a = module(dir.resolve("a"), "shared.json", "a", "sub/deep.json", "a-deep", "notes.txt", "a-notes");
        Path b = module(dir.resolve("b"), "shared.json", "b", "only-b.json", "b");
        Path fallbackRoot = module(dir.resolve("fallback"), "fallback.json", "fallback", "sub/deep.json", "fallback-deep");

        try (URLClassLoader fallback = new URLClassLoader(new URL[] {fallbackRoot.toUri().toURL()}, null)) {
            // Module order a then b decides which copy of shared.json wins.
            ModuleClassLoader loader = new ModuleClassLoader("game", List.of(SecureJar.from(a), SecureJar.from(b)), fallback);
            IxteVikRootResourceIndex index = IxteVikRootResourceIndex.build(loader);

            // Both modules hold shared.json; a comes first, so its copy is returned.
            assertEquals("a", read(index.find("shared.json").openStream()));
            assertEquals("b", read(index.find("only-b.json").openStream()));
            // A name that no module has is resolved through the fallback loader.
            assertEquals("fallback", read(index.find("fallback.json").openStream()));
            // Not root-level .json files: module a's copies are not indexed.
            assertEquals("fallback-deep", read(index.find("sub/deep.json").openStream()));
            // notes.txt is not ".json" and the fallback has no copy, so find gives null.
            assertNull(index.find("notes.txt"));
            // A plain URLClassLoader can't be indexed, so build returns null.
            assertNull(IxteVikRootResourceIndex.build(fallback));
        }
    }

    /** Writes each name with its content under root, and returns root. */
    static Path module(Path root, String... namesAndContents) throws Exception {
        // Arguments come in name/content pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Path file = root.resolve(namesAndContents[i]);
            // Creates parent folders for nested names such as "sub/deep.json".
            Files.createDirectories(file.getParent());
            Files.writeString(file, namesAndContents[i + 1]);
        }
        return root;
    }
}
