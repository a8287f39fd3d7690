/*
 * Two checks of IxteVikModuleGraphFix. The first resolves a four-module graph before and after
 * apply, and requires identical read sets plus a success line on stdout. The second builds a
 * minimal Resolver class whose makeGraph calls Map.values().iterator() twice and expects patch to
 * return null for it. resolve builds the graph from hand-made descriptors, and reads flattens a
 * configuration into names for comparison.
 */
package com.ixtevik.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.module.Configuration;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.lang.module.ResolvedModule;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Runs in a JVM of its own (surefire reuseForks=false): apply() acts once per JVM. */
class IxteVikModuleGraphFixTest {

    @Test
    void patchesResolverAndKeepsTheReadsOfAutomaticModules() {
        // The baseline is taken before apply, since apply acts only once per JVM.
        Map<String, Set<String>> before = reads(resolve());

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what apply prints. The finally restores System.out even if apply throws.
        System.setOut(new PrintStream(printed, true));
        try {
            IxteVikModuleGraphFix.apply();
        } finally {
            System.setOut(console);
        }

        assertTrue(printed.toString().contains("Patched java.lang.module.Resolver#makeGraph successfully"), printed.toString());
        // Resolving the same modules after the patch must give exactly the same reads, including
        // those of the automatic module lib.
        assertEquals(before, reads(resolve()));
    }

    @Test
    void patchLeavesMakeGraphWithTwoValuesCallsAlone() {
        // COMPUTE_MAXS computes stack and local sizes, so the zeros passed to visitMaxs are
        // ignored. The code has no branches, so no frames are needed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "Resolver", null, "java/lang/Object", null);
        // Static makeGraph(Map) returning void; local slot 0 is the Map argument.
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_STATIC, "makeGraph", "(Ljava/util/Map;)V", null, null);
        method.visitCode();
        // Emits load, values(), iterator(), pop twice, so the class holds two such call sequences.
        for (int i = 0; i < 2; i++) {
            method.visitVarInsn(Opcodes.ALOAD, 0);
            method.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Map", "values", "()Ljava/util/Collection;", true);
            method.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Collection", "iterator", "()Ljava/util/Iterator;", true);
            method.visitInsn(Opcodes.POP);
        }
        method.visitInsn(Opcodes.RETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        writer.visitEnd();

        assertNull(IxteVikModuleGraphFix.patch(writer.toByteArray()));
    }

    /** app reads the automatic module lib, which reads core; tool requires app transitively. */
    private static Configuration resolve() {
        Map<String, ModuleReference> modules = new TreeMap<>();
        for (ModuleDescriptor descriptor : List.of(
                ModuleDescriptor.newModule("app").requires("lib").requires(Set.of(ModuleDescriptor.Requires.Modifier.TRANSITIVE), "core").build(),
                ModuleDescriptor.newModule("tool").requires(Set.of(ModuleDescriptor.Requires.Modifier.TRANSITIVE), "app").build(),
                ModuleDescriptor.newModule("core").build(),
                ModuleDescriptor.newAutomaticModule("lib").packages(Set.of("lib")).build())) {
            // The location is null and open throws, because resolution reads only the descriptors
            // and never opens a module.
            modules.put(descriptor.name(), new ModuleReference(descriptor, null) {
                @Override
                public ModuleReader open() {
                    throw new UnsupportedOperationException();
                }
            });
        }
        ModuleFinder finder = new ModuleFinder() {
            @Override
            public Optional<ModuleReference> find(String name) {
                return Optional.ofNullable(modules.get(name));
            }

            @Override
            public Set<ModuleReference> findAll() {
                return Set.copyOf(modules.values());
            }
        };
        // The boot layer is the parent, so java.base resolves from it. Only "tool" is a root; app,
        // core and lib enter through requires, and the after-finder is empty.
        return Configuration.resolve(finder, List.of(ModuleLayer.boot().configuration()), ModuleFinder.of(), Set.of("tool"));
    }

    private static Map<String, Set<String>> reads(Configuration configuration) {
        // Sorted maps and sets keep failure messages in a stable order that is easy to compare.
        Map<String, Set<String>> reads = new TreeMap<>();
        for (ResolvedModule module : configuration.modules()) {
            Set<String> names = new TreeSet<>();
            module.reads().forEach(read -> names.add(read.name()));
            reads.put(module.name(), names);
        }
        return reads;
    }
}
