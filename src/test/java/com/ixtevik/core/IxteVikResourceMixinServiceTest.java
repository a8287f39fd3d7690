/*
 * Installs the resource service wrapper and checks it with two context loaders. A root ".json"
 * comes from the module index when the context loader is a ModuleClassLoader. Any other resource,
 * and any other method, goes to the original service.
 */
package com.ixtevik.core;

import static com.ixtevik.core.IxteVikModResourceHelperTest.read;
import static com.ixtevik.core.IxteVikRootResourceIndexTest.module;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cpw.mods.cl.ModuleClassLoader;
import cpw.mods.jarhandling.SecureJar;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

/** Mixin's service here is the stand-in host's, which reads from the context loader it was made under. */
class IxteVikResourceMixinServiceTest {

    @Test
    void rootJsonComesFromTheIndexAndTheRestFromTheOriginalService(@TempDir Path dir) throws Exception {
        Path mod = module(dir.resolve("mod"), "a.json", "index");
        Path plainRoot = module(dir.resolve("plain"), "a.json", "service", "sub/b.json", "service-b");
        // A null parent limits this loader to plainRoot's files.
        URLClassLoader plain = new URLClassLoader(new URL[] {plainRoot.toUri().toURL()}, null);
        // The game loader's only module holds "a.json" = "index", with plain as its fallback.
        ModuleClassLoader game = new ModuleClassLoader("game", List.of(SecureJar.from(mod)), plain);

        // The context loader is set before install and is not restored afterwards.
        Thread.currentThread().setContextClassLoader(plain);
        IxteVikResourceMixinService.install();
        IMixinService service = MixinService.getService();

        // No index can be built for a loader that is not a ModuleClassLoader.
        assertEquals("service", read(service.getResourceAsStream("a.json")));
        Thread.currentThread().setContextClassLoader(game);
        // Same name, but the index of the game loader now answers from the module.
        assertEquals("index", read(service.getResourceAsStream("a.json")));
        // The '/' in the name bypasses the index, so the original service reads it from plain.
        assertEquals("service-b", read(service.getResourceAsStream("sub/b.json")));
        // A method other than getResourceAsStream is passed straight to the original service.
        assertEquals("StandInHost", service.getName());
    }
}
