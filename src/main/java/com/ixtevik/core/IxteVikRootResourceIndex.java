/*
 * Builds a lookup from top-level .json file names to the module jars that hold them, and answers
 * resource lookups from that map before deferring to the loader's fallback. It reads a module
 * class loader's private resolvedRoots and fallbackClassLoader fields through Unsafe. build walks
 * up to the named loader class, caches the field offsets in static fields, and scans each root
 * directory once. find then asks only the jars recorded for a name. Any failure makes build return
 * null, so callers must handle a missing index.
 */
package com.ixtevik.core;

import cpw.mods.jarhandling.SecureJar;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.misc.Unsafe;

public final class IxteVikRootResourceIndex {
   private static final Logger LOGGER = LogManager.getLogger("IxteVik/RootResourceIndex");
   private static final String LOADER_CLASS = "cpw.mods.cl.ModuleClassLoader";
   /**
    * Stays null if the reflective lookup fails, and build then returns null at once.
    */
   private static Unsafe UNSAFE;
   /**
    * Each offset is -1 until first resolved, then reused for every later loader and reference,
    * which assumes they all share the same declaring classes.
    */
   private static long rootsOffset = -1L;
   private static long fallbackOffset = -1L;
   private static long jarOffset = -1L;

   private final Map<String, List<SecureJar.ModuleDataProvider>> owners;
   private final ClassLoader fallback;

   static {
      try {
         Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
         theUnsafe.setAccessible(true);
         UNSAFE = (Unsafe) theUnsafe.get(null);
      } catch (Throwable t) {
         LOGGER.debug("[RootResourceIndex] Unsafe unavailable: {}", t.getMessage());
      }
   }

   private IxteVikRootResourceIndex(Map<String, List<SecureJar.ModuleDataProvider>> owners, ClassLoader fallback) {
      this.owners = owners;
      this.fallback = fallback;
   }

   public static IxteVikRootResourceIndex build(ClassLoader loader) {
      if (UNSAFE == null || loader == null) return null;

      try {
         Class<?> type = loader.getClass();
         // Walks superclasses so that subclasses of the loader class are accepted, since the
         // fields are looked up on the class that declares them.
         while (type != null && !LOADER_CLASS.equals(type.getName()))
            type = type.getSuperclass();

         if (type == null)
            return null;

         // fallbackOffset is set together with rootsOffset, so this one check covers both.
         if (rootsOffset < 0L) {
            Field rootsField = type.getDeclaredField("resolvedRoots");
            rootsOffset = UNSAFE.objectFieldOffset(rootsField);

            Field fallbackField = type.getDeclaredField("fallbackClassLoader");
            fallbackOffset = UNSAFE.objectFieldOffset(fallbackField);
         }

         Map<?, ?> roots = (Map<?, ?>) UNSAFE.getObject(loader, rootsOffset);
         ClassLoader fallback = (ClassLoader) UNSAFE.getObject(loader, fallbackOffset);
         if (roots == null)
            return null;

         Map<String, List<SecureJar.ModuleDataProvider>> owners = new HashMap<>();
         int indexedFiles = 0;

         for (Object reference : roots.values()) {
            if (reference == null)
               continue;

            // The jar field offset is taken from the class of the first non-null reference.
            if (jarOffset < 0L) {
               Field jarField = reference.getClass().getDeclaredField("jar");
               jarOffset = UNSAFE.objectFieldOffset(jarField);
            }

            Object jarObj = UNSAFE.getObject(reference, jarOffset);
            if (!(jarObj instanceof SecureJar.ModuleDataProvider jar))
               continue;

            // A failure inside one jar skips the rest of that jar only, and names already added
            // from it stay in the map.
            try {
               URI uri = jar.uri();
               if (uri == null)
                  continue;

               // Paths.get(URI) throws for a scheme with no installed file system provider, and
               // the inner catch then skips the jar.
               Path root = Paths.get(uri);
               if (!Files.exists(root))
                  continue;

               // Only direct children of the root are listed, so a name like "a.json" is indexed
               // but "data/a.json" never is, and find sends it to the fallback.
               try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
                  for (Path entry : entries) {
                     Path fileName = entry.getFileName();
                     if (fileName == null)
                        continue;

                     String name = fileName.toString();
                     if (!name.endsWith(".json"))
                        continue;

                     // If two jars both hold "a.json", the list keeps both in roots iteration
                     // order, and find tries them in that order.
                     owners.computeIfAbsent(name, k -> new ArrayList<>(1)).add(jar);
                     indexedFiles++;
                  }
               }
            } catch (Throwable ignored) {
            }
         }

         // roots.size() counts every root entry, including ones skipped above.
         LOGGER.info(
               "[RootResourceIndex] ⚡ Indexed {} root .json files across {} modules for O(1) lookup.",
               indexedFiles,
               roots.size());
         return new IxteVikRootResourceIndex(owners, fallback);
      } catch (Throwable t) {
         LOGGER.debug("[RootResourceIndex] Could not index roots for loader {}: {}", loader, t.getMessage());
         return null;
      }
   }

   public URL find(String name) {
      List<SecureJar.ModuleDataProvider> jars = owners.get(name);
      if (jars != null) {
         for (SecureJar.ModuleDataProvider jar : jars) {
            try {
               Optional<URI> uri = jar.findFile(name);
               // An empty result or an IOException from one jar moves on to the next jar in the
               // list.
               if (uri != null && uri.isPresent()) {
                  return uri.get().toURL();
               }
            } catch (IOException ignored) {
            }
         }
      }
      // Reached when the name was not indexed or no listed jar yielded it, and gives null when
      // there is no fallback loader.
      return fallback != null ? fallback.getResource(name) : null;
   }
}
