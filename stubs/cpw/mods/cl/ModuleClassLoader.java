// Stand-in for cpw's ModuleClassLoader (not served by any registry), the loader of Forge's game
// layer: its resources come from its module roots, in order, and then from its fallback loader.
package cpw.mods.cl;

import cpw.mods.jarhandling.SecureJar;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModuleClassLoader extends ClassLoader {
    private final Map<String, ModuleRoot> resolvedRoots = new LinkedHashMap<>();
    private final ClassLoader fallbackClassLoader;

    public ModuleClassLoader(String name, List<SecureJar> roots, ClassLoader fallback) {
        super(name, fallback);
        this.fallbackClassLoader = fallback;
        for (SecureJar jar : roots) {
            resolvedRoots.put(jar.name(), new ModuleRoot(jar.moduleDataProvider()));
        }
    }

    /** The first module's copy of the resource, or null. */
    @Override
    protected URL findResource(String name) {
        for (ModuleRoot root : resolvedRoots.values()) {
            Optional<URI> uri = root.jar.findFile(name);
            if (uri.isPresent()) {
                try {
                    return uri.get().toURL();
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : fallbackClassLoader.getResource(name);
    }

    private static final class ModuleRoot {
        private final SecureJar.ModuleDataProvider jar;

        private ModuleRoot(SecureJar.ModuleDataProvider jar) {
            this.jar = jar;
        }
    }
}
