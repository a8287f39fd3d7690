/*
 * Warms the reflection caches of classes that hold Forge object-holder fields before Forge scans
 * them, and remembers those classes for the next start. initializeObjectHolderCache runs once and
 * builds a target set from the vanilla list plus the class names in a binary cache file whose
 * magic and modpack fingerprint match. It then reads each class's fields on the shared worker pool
 * without waiting. onFindObjectHoldersCompleted later reads ObjectHolderRegistry's holder set by
 * reflection and logs counts. When the file was not usable, it writes the discovered class names
 * back in the same format through a temporary file. The two methods share the cache file, the
 * loaded flag and the pre-warm counter.
 */
package com.ixtevik.core;

import com.ixtevik.logging.IxteVikSuccessLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reflection pre-warming for Forge's {@code @ObjectHolder} discovery phase.
 *
 * <p>Persists the set of classes that declare {@code @ObjectHolder} fields,
 * keyed by the modpack fingerprint, and on the next boot pre-warms their
 * reflection metadata via {@code getFields()/getDeclaredFields()} on the
 * shared worker pool.
 */
public class IxteVikObjectHolderCacheEngine {

    private static final Logger LOGGER = LogManager.getLogger("IxteVik/ObjectHolderCache");
    private static final String CACHE_DIR_NAME = "ixtevik_cache";
    private static final String CACHE_FILE_NAME = "object_holders_v1.bin";
    /**
     * Written first in the file and compared on read, so a file in another format is ignored.
     */
    private static final String MAGIC_HEADER = "TFL_OBJHOLDER_V1";

    /** The well-known vanilla holder classes that are always pre-warmed. */
    private static final List<String> VANILLA_HOLDER_CLASSES = List.of(
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.item.enchantment.Enchantments",
        "net.minecraft.world.effect.MobEffects",
        "net.minecraft.core.particles.ParticleTypes",
        "net.minecraft.sounds.SoundEvents"
    );

    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    /**
     * Set during initialization; while it is null, onFindObjectHoldersCompleted persists nothing.
     */
    private static volatile File activeCacheFile = null;
    /**
     * True only when the file was read completely with a matching header; it stops
     * onFindObjectHoldersCompleted from rewriting a file that is still current.
     */
    private static volatile boolean loadedFromDiskCache = false;
    /**
     * Incremented from pool threads; the post-scan method reads whatever total has been reached at
     * that moment, which may be before pre-warming ends.
     */
    private static final AtomicInteger prewarmedClassCount = new AtomicInteger(0);

    /**
     * Initializes the cache: loads the persisted holder-class list from disk (if
     * the file matches the current modpack fingerprint) and pre-warms reflection
     * metadata on the shared pool.
     *
     * @param gameDir The game (instance root) directory.
     */
    public static void initializeObjectHolderCache(File gameDir) {
        if (!INITIALIZED.compareAndSet(false, true)) return;
        try {
            File cacheDir = new File(gameDir, CACHE_DIR_NAME);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            activeCacheFile = new File(cacheDir, CACHE_FILE_NAME);

            // Insertion-ordered and duplicate-free: vanilla names come first, and a cached name
            // equal to one of them is not added twice.
            Set<String> targetClasses = new LinkedHashSet<>(VANILLA_HOLDER_CLASSES);

            // Load persisted modpack-specific holder classes (if cache is fresh)
            long expectedFingerprint = RegistrySnapshotCacheEngine.getModpackFingerprint();
            // The file is read only when it exists, is non-empty and
            // RegistrySnapshotCacheEngine.isCacheValid() returns true.
            if (activeCacheFile.exists() && activeCacheFile.length() > 0
                    && RegistrySnapshotCacheEngine.isCacheValid()) {
                // The layout matches the writer below: UTF magic, long fingerprint, int holder
                // count, int class count, then that many UTF class names.
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(activeCacheFile)))) {
                    String magic = in.readUTF();
                    long savedFingerprint = in.readLong();
                    int savedHolderCount = in.readInt();
                    int classCount = in.readInt();
                    // classCount must lie in 1..49,999; a file with 0 or 60,000 entries, another
                    // magic or a different fingerprint is skipped, which leaves
                    // loadedFromDiskCache false so the post-scan hook rewrites it.
                    if (MAGIC_HEADER.equals(magic) && savedFingerprint == expectedFingerprint
                            && classCount > 0 && classCount < 50_000) {
                        // If the stream ends partway, names already read stay in the set, but the
                        // loaded flag is not set.
                        for (int i = 0; i < classCount; i++) {
                            targetClasses.add(in.readUTF());
                        }
                        loadedFromDiskCache = true;
                        LOGGER.info("[ObjectHolderCache] 🎯 Loaded {} cached @ObjectHolder target classes ({} holders) from disk.",
                            classCount, savedHolderCount);
                    }
                } catch (Throwable t) {
                    LOGGER.debug("[ObjectHolderCache] Cache read note, will rebuild after scan: {}", t.getMessage());
                }
            }

            // Pre-warm reflection metadata for all target classes on the shared pool
            List<String> classList = new ArrayList<>(targetClasses);
            ClassLoader loader = IxteVikObjectHolderCacheEngine.class.getClassLoader();
            // Runs on the shared pool and is not awaited, so initialization returns before any
            // class is warmed.
            CompletableFuture.runAsync(() -> {
                long start = System.currentTimeMillis();
                IxteVikThreadHelper.executeParallel(classList, className -> {
                    try {
                        // false skips static initializers; a class that cannot be found throws, is
                        // skipped and is not counted.
                        Class<?> clazz = Class.forName(className, false, loader);
                        // Populate the field reflection caches without initializing the class
                        clazz.getFields();
                        clazz.getDeclaredFields();
                        prewarmedClassCount.incrementAndGet();
                    } catch (Throwable ignored) {}
                });
                // currentTimeMillis can step backwards, so the difference is clamped at 0.
                long elapsed = Math.max(0, System.currentTimeMillis() - start);
                LOGGER.info("[ObjectHolderCache] ⚡ Pre-warmed reflection metadata for {}/{} @ObjectHolder classes in {} ms.",
                    prewarmedClassCount.get(), classList.size(), elapsed);
            }, IxteVikThreadHelper.getSharedWorkerPool());

        } catch (Throwable t) {
            LOGGER.warn("[ObjectHolderCache] Initialization note: {}", t.getMessage());
        }
    }

    /**
     * Called after {@code ObjectHolderRegistry.findObjectHolders()} completes.
     * Reports the scan time and holder counts to the success logger and, unless
     * the class list was already loaded from disk, persists the holder-class set.
     *
     * @param scanElapsedMs Elapsed time of the {@code findObjectHolders()} call in ms
     */
    public static void onFindObjectHoldersCompleted(long scanElapsedMs) {
        try {
            // Loaded and initialized through this class's defining loader; if the class is absent,
            // the exception is caught and logged at debug.
            Class<?> registryClass = Class.forName("net.minecraftforge.registries.ObjectHolderRegistry");

            // The private static objectHolders set is read directly; a null set counts as zero
            // holders.
            Field holdersField = registryClass.getDeclaredField("objectHolders");
            holdersField.setAccessible(true);
            Set<?> holders = (Set<?>) holdersField.get(null);

            int totalHolders = holders != null ? holders.size() : 0;
            // Seeded with the six vanilla names, so this set is never empty and the isEmpty check
            // before saving always passes.
            Set<String> discoveredClasses = new LinkedHashSet<>(VANILLA_HOLDER_CLASSES);

            if (holders != null && !holders.isEmpty()) {
                Field refFieldAccessor = null;
                for (Object holderObj : holders) {
                    if (holderObj == null) continue;
                    try {
                        // The accessor for the holder's field named field is taken from the first
                        // non-null holder and reused; a holder of another class makes get throw,
                        // and that holder is skipped.
                        if (refFieldAccessor == null) {
                            refFieldAccessor = holderObj.getClass().getDeclaredField("field");
                            refFieldAccessor.setAccessible(true);
                        }
                        Object fObj = refFieldAccessor.get(holderObj);
                        // Only values that are Fields contribute, each by its declaring class
                        // name.
                        if (fObj instanceof Field f) {
                            discoveredClasses.add(f.getDeclaringClass().getName());
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            int warmed = prewarmedClassCount.get();
            LOGGER.info("[ObjectHolderCache] ✅ ObjectHolder scan completed in {} ms ({} holders across {} classes, {} pre-warmed).",
                scanElapsedMs, totalHolders, discoveredClasses.size(), warmed);

            IxteVikSuccessLogger.recordActiveFeature("ObjectHolder-CacheEngine",
                String.format("ACTIVE [%d holders / %d classes (%d pre-warmed) in %d ms]",
                    totalHolders, discoveredClasses.size(), warmed, scanElapsedMs));

            // Persist the discovered class list for the next boot
            if (!loadedFromDiskCache && activeCacheFile != null && !discoveredClasses.isEmpty()) {
                // The values are copied into finals so the background task works with a fixed
                // list, fingerprint and file.
                final List<String> toSave = new ArrayList<>(discoveredClasses);
                final long fingerprint = RegistrySnapshotCacheEngine.getModpackFingerprint();
                final File targetFile = activeCacheFile;
                IxteVikThreadHelper.getSharedWorkerPool().submit(() -> {
                    try {
                        // The data is written to a .tmp sibling first and moved over the target
                        // afterwards, so the target name never holds a half-written file.
                        File tempFile = new File(targetFile.getParentFile(), CACHE_FILE_NAME + ".tmp");
                        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)))) {
                            out.writeUTF(MAGIC_HEADER);
                            out.writeLong(fingerprint);
                            out.writeInt(totalHolders);
                            out.writeInt(toSave.size());
                            for (String clsName : toSave) {
                                out.writeUTF(clsName);
                            }
                        }
                        // Deleting first lets the rename work where renameTo will not replace an
                        // existing file; until the rename, the next start finds no cache and
                        // rescans.
                        if (targetFile.exists()) targetFile.delete();
                        tempFile.renameTo(targetFile);
                        LOGGER.info("[ObjectHolderCache] 💾 Persisted {} @ObjectHolder classes ({} holders) to disk cache.",
                            toSave.size(), totalHolders);
                    } catch (Throwable e) {
                        LOGGER.debug("[ObjectHolderCache] Failed to persist cache: {}", e.getMessage());
                    }
                });
            }
        } catch (Throwable t) {
            LOGGER.debug("[ObjectHolderCache] Post-scan hook note: {}", t.getMessage());
        }
    }
}
