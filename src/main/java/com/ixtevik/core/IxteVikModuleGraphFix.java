/*
 * Rewrites the JDK's module resolver at run time so that the loop in Resolver#makeGraph that walks
 * read sets skips automatic modules. apply runs at most once. It gets an Instrumentation by
 * loading a manifest-only launcher agent whose agentmain stores it in IxteVikAgent. It then
 * defines a renamed copy of IxteVikResolverHook inside java.lang.module and retransforms Resolver
 * with a short-lived transformer that calls patch, which swaps the third Map.values call in
 * makeGraph for a static call to the hook. JDK internals are reached through the private
 * IMPL_LOOKUP, read with Unsafe, and every failure is printed and leaves the resolver unchanged.
 */
package com.ixtevik.core;

import com.ixtevik.logging.IxteVikSuccessLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import sun.misc.Unsafe;

/**
 * Retransforms {@code java.lang.module.Resolver#makeGraph} so that the third
 * {@code Map.values()} call (the one iterated for the transitive closure) is
 * replaced by {@link IxteVikResolverHook#nonAutomaticReads(java.util.Map)},
 * which skips the read sets of automatic modules.
 *
 * <p>The hook class is copied into {@code java.lang.module} and defined there,
 * and an {@link Instrumentation} instance is obtained by self-loading a
 * generated launcher agent jar.
 */
public final class IxteVikModuleGraphFix {

    private static final String HOOK_INTERNAL =
        "java/lang/module/IxteVikResolverHook";
    private static final String TEMPLATE_INTERNAL =
        "com/ixtevik/core/IxteVikResolverHook";
    private static final String MAP_INTERNAL = "java/util/Map";
    private static final String METHOD_NAME = "makeGraph";
    private static final AtomicBoolean APPLIED = new AtomicBoolean(false);

    private IxteVikModuleGraphFix() {}

    public static void apply() {
        // A compare-and-set lets only the first call proceed; later calls return at once, even
        // when the first call was disabled or failed.
        if (!APPLIED.compareAndSet(false, true)) {
            return;
        }
        if (Boolean.getBoolean("thefastlaunch.disableModuleGraphFix")) {
            System.out.println("[TheIxteVik] ℹ️ ModuleGraphFix is disabled via -Dthefastlaunch.disableModuleGraphFix=true");
            return;
        }
        try {
            long started = System.nanoTime();
            // Loaded through the bootstrap loader (null) without running its static initializer;
            // this Class object is the one the transformer compares against.
            Class<?> resolverClass = Class.forName("java.lang.module.Resolver", false, null);
            Instrumentation instrumentation = instrumentation();
            if (!instrumentation.isRetransformClassesSupported()) {
                System.out.println("[TheIxteVik] [ModuleGraphFix] Skipped: this JVM does not support retransformClasses.");
                return;
            }

            // Define the hook in java.lang.module unless it already exists there
            try {
                // The lookup goes through the bootstrap loader, so a hook defined there earlier is
                // reused instead of being defined a second time, which would fail with a
                // LinkageError.
                Class.forName(HOOK_INTERNAL.replace('/', '.'), false, null);
            } catch (ClassNotFoundException ignored) {
                MethodHandles.Lookup lookup = implLookup();
                // in(resolverClass) makes Resolver the lookup class, so defineClass places the
                // hook in Resolver's package and loader; the bytes must already name a class in
                // java/lang/module, which hookBytes ensures.
                lookup.in(resolverClass).defineClass(hookBytes());
            }

            // A one-element array lets the anonymous transformer report back, since captured
            // locals must be effectively final; it stays false when the pattern did not match.
            boolean[] patched = new boolean[1];
            ClassFileTransformer transformer = new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader,
                                        String className,
                                        Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain,
                                        byte[] classData) {
                    // While registered, the transformer is offered every class being loaded or
                    // retransformed; anything other than Resolver gets null, which means
                    // unchanged.
                    if (classBeingRedefined != resolverClass) {
                        return null;
                    }
                    try {
                        // Returning null, including after an exception, keeps Resolver's current
                        // bytecode and leaves patched false.
                        byte[] replacement = patch(classData);
                        patched[0] = replacement != null;
                        return replacement;
                    } catch (Throwable t) {
                        System.out.println("[TheIxteVik] ⚠️ [ModuleGraphFix] Could not patch Resolver#makeGraph bytecode: " + t.getMessage());
                        return null;
                    }
                }
            };

            // true registers it as retransformation-capable; without that, retransformClasses
            // would not pass Resolver through it.
            instrumentation.addTransformer(transformer, true);
            try {
                instrumentation.retransformClasses(resolverClass);
            } finally {
                // Removed in finally so later class loads never reach it, whether or not
                // retransformation threw.
                instrumentation.removeTransformer(transformer);
            }

            // Integer division truncates, e.g. 2,499,999 ns gives 2 ms.
            long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
            if (patched[0]) {
                System.out.println("=======================================================================");
                System.out.println("[TheIxteVik] 🚀 [ModuleGraphFix] Patched java.lang.module.Resolver#makeGraph successfully in " + elapsedMs + " ms!");
                System.out.println("[TheIxteVik] 🚀 [ModuleGraphFix] Transitive closure redundant walk bypassed for automatic modules.");
                System.out.println("=======================================================================");
                try {
                    IxteVikSuccessLogger.recordActiveFeature("JPMS-ModuleGraphFix",
                        "ACTIVE [" + elapsedMs + " ms patch time]");
                } catch (Throwable ignored) {
                }
            } else {
                System.out.println("[TheIxteVik] [ModuleGraphFix] Skipped: Resolver#makeGraph did not match expected bytecode pattern (standard fallback retained).");
            }
        } catch (Throwable t) {
            System.out.println("[TheIxteVik] ⚠️ [ModuleGraphFix] Speedup unavailable, modules will resolve via standard JDK flow: " + t.getMessage());
        }
    }

    /**
     * Parses the class into a tree and examines only methods named makeGraph; the first such
     * method decides the result, and null means leave the class as it is.
     */
    static byte[] patch(byte[] classData) {
        ClassNode cn = new ClassNode();
        new ClassReader(classData).accept(cn, 0);

        for (MethodNode mn : cn.methods) {
            if (!mn.name.equals(METHOD_NAME)) continue;

            List<MethodInsnNode> mapValues = new ArrayList<>();
            for (AbstractInsnNode ain : mn.instructions) {
                if (!(ain instanceof MethodInsnNode call)) continue;
                if (!call.owner.equals(MAP_INTERNAL) || !call.name.equals("values")) continue;
                mapValues.add(call);
            }
            // The pattern requires exactly three Map.values calls in instruction order; with two
            // or four the method is left untouched.
            if (mapValues.size() != 3) {
                return null;
            }

            // The third call, at index 2, is the one replaced.
            MethodInsnNode closureValues = mapValues.get(2);
            // It must be followed immediately by an iterator call, confirming that the returned
            // collection is only iterated.
            if (!(closureValues.getNext() instanceof MethodInsnNode iterator) || !iterator.name.equals("iterator")) {
                return null;
            }

            // Both calls pop one Map reference and push one Collection, so the operand stack shape
            // is unchanged and the existing max stack and stack map frames stay valid.
            mn.instructions.set(closureValues, new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                HOOK_INTERNAL,
                "nonAutomaticReads",
                "(Ljava/util/Map;)Ljava/util/Collection;",
                false
            ));

            // Flag 0 asks ASM to compute neither maxs nor frames; the values read from the
            // original class are written back as they were.
            ClassWriter writer = new ClassWriter(0);
            cn.accept(writer);
            return writer.toByteArray();
        }
        return null;
    }

    /**
     * Copies the template class and renames every reference to TEMPLATE_INTERNAL into
     * HOOK_INTERNAL, so the output declares a class in java/lang/module, as the Resolver-based
     * lookup in apply requires.
     */
    private static byte[] hookBytes() throws IOException {
        ClassWriter writer = new ClassWriter(0);
        byte[] bytes = readClassBytes("IxteVikResolverHook.class", TEMPLATE_INTERNAL + ".class");
        new ClassReader(bytes).accept(
            new ClassRemapper(writer, new SimpleRemapper(TEMPLATE_INTERNAL, HOOK_INTERNAL)),
            0
        );
        return writer.toByteArray();
    }

    /**
     * Returns the Instrumentation captured by IxteVikAgent, loading a launcher agent first when
     * none is held yet.
     */
    private static Instrumentation instrumentation() throws Throwable {
        // The holder class is looked up in the system class loader, or defined into it when
        // absent; true runs its initializer.
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Class<?> holder;
        try {
            holder = Class.forName("com.ixtevik.core.IxteVikAgent", true, loader);
        } catch (ClassNotFoundException e) {
            byte[] bytes = readClassBytes("IxteVikAgent.class", "com/ixtevik/core/IxteVikAgent.class");
            // IMPL_LOOKUP can reach ClassLoader's protected defineClass; the class is defined from
            // the IxteVikAgent.class bytes found by readClassBytes.
            MethodHandle define = implLookup().findVirtual(
                ClassLoader.class,
                "defineClass",
                MethodType.methodType(Class.class, String.class, byte[].class, int.class, int.class)
            );
            holder = (Class<?>) define.invoke(loader, "com.ixtevik.core.IxteVikAgent", bytes, 0, bytes.length);
        }

        // A public static field, so get(null) reads it without setAccessible; null means no agent
        // has delivered an Instrumentation yet.
        Field field = holder.getField("instrumentation");
        // The jar holds only a manifest; Launcher-Agent-Class makes loadAgent call
        // IxteVikAgent.agentmain, with retransformation enabled.
        if (field.get(null) == null) {
            // Write an empty agent jar and load it as a launcher agent
            Path agentJar = Files.createTempFile("ixtevik-agent", ".jar");
            try {
                Manifest manifest = new Manifest();
                Attributes attrs = manifest.getMainAttributes();
                attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
                attrs.putValue("Launcher-Agent-Class", "com.ixtevik.core.IxteVikAgent");
                attrs.putValue("Can-Redefine-Classes", "true");
                attrs.putValue("Can-Retransform-Classes", "true");

                JarOutputStream output = new JarOutputStream(Files.newOutputStream(agentJar), manifest);
                // Closing the stream writes the manifest as the jar's only entry.
                output.close();

                // loadAgent is a JDK-internal static method whose package is not exported, so it
                // is reached through IMPL_LOOKUP.
                Class<?> implClass = Class.forName("sun.instrument.InstrumentationImpl", false, null);
                MethodHandle load = implLookup().findStatic(
                    implClass,
                    "loadAgent",
                    MethodType.methodType(void.class, String.class)
                );
                load.invoke(agentJar.toString());
            } finally {
                try {
                    // The jar is only needed during loadAgent; if deletion fails, it is scheduled
                    // for removal at JVM exit.
                    Files.deleteIfExists(agentJar);
                } catch (IOException cleanup) {
                    agentJar.toFile().deleteOnExit();
                }
            }
        }

        Object inst = field.get(null);
        // The field is read again after loading; if it is still null, agentmain never ran, and the
        // exception reaches apply's catch, which prints it.
        if (inst == null) {
            throw new IllegalStateException("IxteVik dynamic agent did not receive an Instrumentation instance.");
        }
        return (Instrumentation) inst;
    }

    private static final Unsafe UNSAFE;
    static {
        // Fetched once from Unsafe's private theUnsafe field; on any failure it stays null, and
        // implLookup then fails with a NullPointerException that apply's catch reports.
        Unsafe u = null;
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            u = (Unsafe) f.get(null);
        } catch (Throwable ignored) {}
        UNSAFE = u;
    }

    /**
     * Reads the private static IMPL_LOOKUP, a lookup with full privileges, through Unsafe using
     * the field's static base and offset instead of Field.get; NoSuchFieldException propagates if
     * the field does not exist.
     */
    private static MethodHandles.Lookup implLookup() throws NoSuchFieldException {
        Field field = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
        return (MethodHandles.Lookup) UNSAFE.getObject(UNSAFE.staticFieldBase(field), UNSAFE.staticFieldOffset(field));
    }

    /**
     * Tries the name relative to this class's package, then the full path through this class's
     * loader, then through the system loader; the first non-null stream is read fully and closed.
     */
    private static byte[] readClassBytes(String resourceName, String fallbackPath) throws IOException {
        InputStream in = IxteVikModuleGraphFix.class.getResourceAsStream(resourceName);
        if (in == null) {
            in = IxteVikModuleGraphFix.class.getClassLoader().getResourceAsStream(fallbackPath);
        }
        if (in == null) {
            in = ClassLoader.getSystemClassLoader().getResourceAsStream(fallbackPath);
        }
        if (in == null) {
            // With no source found, the IOException propagates to apply's catch.
            throw new IOException("Missing bytecode resource: " + resourceName + " / " + fallbackPath);
        }
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
