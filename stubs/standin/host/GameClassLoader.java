// Stand-in host: the game-layer class loader that Forge would make. It defines the classes of the
// mod files and of the game stand-ins itself, each passed through Mixin's transformer, and leaves
// every other class (JDK, Mixin, log4j, ASM, the launcher and the loader stand-ins) to its parent.
package standin.host;

import cpw.mods.cl.ModuleClassLoader;
import cpw.mods.jarhandling.SecureJar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends ModuleClassLoader {
    private static final List<String> GAME_PACKAGES = List.of("standin.game.", "net.minecraft.",
        "net.minecraftforge.registries.", "org.violetmoon.", "slimeknights.");

    IMixinTransformer transformer;

    GameClassLoader(List<SecureJar> mods, ClassLoader launcherLoader) {
        super("GAME", mods, launcherLoader);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = GAME_PACKAGES.stream().anyMatch(name::startsWith) ? getResource(path) : findResource(path);
                if (url == null) {
                    return super.loadClass(name, resolve);
                }
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (transformer != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }
}
