/*
 * Copies the built ixtevik jar and a generated second mod into a temporary game directory. It then
 * launches a separate JVM three times through boot and checks the merged log text of each run. The
 * first run must patch, index and scan the holders and write the cache file. The second must load
 * that cache without rewriting it. The third comes after the second mod is rewritten, so the
 * changed mod set must cause the cache to be skipped and persisted again.
 */
package com.ixtevik;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Starts the built jar as the README does, in the stand-in host, three times on one game
 * directory. Beside it sits a second mod: a mixin config and its refmap at its root, and two
 * classes with @ObjectHolder fields.
 */
class IxteVikLaunchIT {

    @Test
    void bootsAsForgeWouldAndCachesTheObjectHolderClasses(@TempDir Path gameDir) throws Exception {
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        try (DirectoryStream<Path> built = Files.newDirectoryStream(Path.of("target"), "ixtevik-*.jar")) {
            // Takes the first jar in target matching "ixtevik-*.jar". The jar must already be
            // built, or next() throws NoSuchElementException.
            Files.copy(built.iterator().next(), mods.resolve("ixtevik.jar"));
        }
        // The version text goes into the jar only so that a later rewrite with different text
        // changes the file.
        writeSecondMod(mods.resolve("secondmod.jar"), "1");
        // The cache file location the first boot must create and the later boots read.
        Path cache = gameDir.resolve("ixtevik_cache/object_holders_v1.bin");

        String first = boot(gameDir);
        // assertAll runs every check and reports all failures together, not just the first.
        assertAll(
            () -> assertTrue(first.contains("[ModuleGraphFix] Patched java.lang.module.Resolver#makeGraph successfully")),
            () -> assertTrue(first.contains("Enabled HotSpot self-attach guard")),
            () -> assertTrue(first.contains("[RootResourceIndex] ⚡ Indexed 3 root .json files across 2 modules")),
            () -> assertFalse(first.contains("could not be read")),
            () -> assertTrue(first.contains("ForgeZetaEventBus.convertedHandlers is a java.util.Collections$SynchronizedMap")),
            () -> assertEquals(4, first.split("ForgeEventsRemapper\\.\\w+ is a java.util.Collections\\$SynchronizedMap").length - 1),
            () -> assertFalse(first.contains("non-modifiable item")),
            () -> assertTrue(first.contains("Suppressed repetitive Tinkers' Construct non-modifiable ToolStack warning spam.")),
            () -> assertTrue(first.contains("ObjectHolder scan completed in")),
            () -> assertTrue(first.contains("(2 holders across 8 classes")),
            () -> assertTrue(Files.exists(cache)));

        String second = boot(gameDir);
        // Passing the whole log as the message shows the full output when an assertion fails.
        assertTrue(second.contains("Loaded 8 cached @ObjectHolder target classes (2 holders) from disk."), second);
        assertTrue(second.contains("Pre-warmed reflection metadata for 2/8 @ObjectHolder classes"), second);
        // No "Persisted" line means an unchanged mod set does not rewrite the cache.
        assertFalse(second.contains("Persisted"), second);

        // "2, replaced" is 11 bytes against the 1 byte of "1". With the new write time, this
        // changes the size or last-modified time that feed the mod-set fingerprint.
        writeSecondMod(mods.resolve("secondmod.jar"), "2, replaced");
        String third = boot(gameDir);
        // A changed fingerprint must make the engine ignore the old file.
        assertFalse(third.contains("from disk"), third);
        assertTrue(third.contains("Persisted 8 @ObjectHolder classes (2 holders) to disk cache."), third);
    }

    private static String boot(Path gameDir) throws Exception {
        // target/classpath.txt must be written by the build beforehand. Its dependency list is
        // joined to the compiled classes with the platform's path separator.
        String classpath = "target/classes" + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim();
        // Uses the java executable of the JVM running the test, so both run on the same runtime.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "standin.host.Launcher", "--gameDir", gameDir.toString())
            .redirectErrorStream(true)
            .start();
        // stderr is merged into stdout, so reading this single pipe to the end before waitFor
        // keeps the child from blocking on a full buffer.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test and shows the full log.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private static void writeSecondMod(Path jar, String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The MixinConfigs attribute names a config at the jar root, which makes it a root-level
        // ".json" that the resource index serves.
        manifest.getMainAttributes().putValue("MixinConfigs", "secondmod.mixins.json");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // Map.of has no defined iteration order, so entry order in the jar may vary between
            // runs. No directory entries are written.
            Map<String, byte[]> entries = Map.of(
                "secondmod.mixins.json", "{\"package\": \"secondmod.mixin\", \"refmap\": \"secondmod.refmap.json\", \"mixins\": []}".getBytes(StandardCharsets.UTF_8),
                "secondmod.refmap.json", "{\"mappings\": {}}".getBytes(StandardCharsets.UTF_8),
                "version.txt", version.getBytes(StandardCharsets.UTF_8),
                "secondmod/Blocks.class", holderClass("secondmod/Blocks"),
                "secondmod/Items.class", holderClass("secondmod/Items"));
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                // putNextEntry closes the previous entry before starting the next.
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }

    /** A class with one static field marked @ObjectHolder. */
    private static byte[] holderClass(String name) {
        // Flag 0 computes neither frames nor maxima. That is enough because the class has no
        // methods.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        FieldVisitor field = writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "ENTRY", "Ljava/lang/Object;", null, null);
        // The annotation is runtime-visible (true), with value set to the lowercased internal
        // name, e.g. "secondmod/blocks".
        field.visitAnnotation("Lnet/minecraftforge/registries/ObjectHolder;", true).visit("value", name.toLowerCase());
        field.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }
}
