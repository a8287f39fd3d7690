// Stand-in for Forge's ObjectHolderRegistry (not served by any registry), loaded in the game
// layer. findObjectHolders reads the class files of the loaded mod files with ASM and keeps one
// entry for each static field marked @ObjectHolder; only the classes that have such a field are
// loaded.
package net.minecraftforge.registries;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public final class ObjectHolderRegistry {
    private static final String OBJECT_HOLDER = "Lnet/minecraftforge/registries/ObjectHolder;";
    private static final Set<ObjectHolderRef> objectHolders = new LinkedHashSet<>();

    private ObjectHolderRegistry() {}

    /**
     * Forge builds its holders from the annotation data gathered when mods are scanned at
     * discovery; this stub instead walks each mod file's root and reads every class file itself
     * with ASM.
     */
    public static void findObjectHolders() {
        ClassLoader loader = ObjectHolderRegistry.class.getClassLoader();
        for (ModFileInfo info : LoadingModList.get().getModFiles()) {
            Path root = info.getFile().findResource("");
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    List<String> fields = holderFields(Files.readAllBytes(file));
                    if (fields.isEmpty()) continue;
                    String className = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                    Class<?> type = Class.forName(className, false, loader);
                    for (String field : fields) {
                        objectHolders.add(new ObjectHolderRef(type.getDeclaredField(field)));
                    }
                }
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Could not scan " + root + " for @ObjectHolder fields", e);
            }
        }
    }

    private static List<String> holderFields(byte[] classFile) {
        List<String> fields = new ArrayList<>();
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                if ((access & Opcodes.ACC_STATIC) == 0) return null;
                return new FieldVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        if (OBJECT_HOLDER.equals(annotation)) fields.add(name);
                        return null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return fields;
    }

    /** One holder: the field that its registry entry fills. */
    private static final class ObjectHolderRef {
        /**
         * Only the field is kept: nothing here reads a registry name or writes a value into the
         * field, unlike Forge's holder reference, which looks up its registry entry and sets the
         * field to it.
         */
        private final Field field;

        private ObjectHolderRef(Field field) {
            this.field = field;
        }
    }
}
