/*
 * Wraps Mixin's active service in a dynamic proxy and puts the proxy into MixinService's private
 * singleton by reflection. install runs once and does the swap. The proxy answers single-argument
 * getResourceAsStream calls for root-level ".json" names from a per-loader index of the thread's
 * context class loader, and hands every other call to the original service. indexFor builds and
 * caches that index. open turns the URL found into a stream.
 */
package com.ixtevik.core;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

/**
 * Wraps Mixin's active service so that root-level ".json" reads (mixin configs and refmaps) are
 * answered from an {@link IxteVikRootResourceIndex} of the thread's context class loader. Every
 * other call goes to the original service.
 */
public final class IxteVikResourceMixinService {

    private static final Logger LOGGER = LogManager.getLogger("IxteVik/ResourceMixinService");
    /**
     * The flag is set before the try, so a failed install is not retried on a later call.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    /** One index per loader, built on first use; empty when the loader can't be indexed. */
    private static final Map<ClassLoader, Optional<IxteVikRootResourceIndex>> INDEXES = new ConcurrentHashMap<>();

    private IxteVikResourceMixinService() {}

    public static void install() {
        if (!INSTALLED.compareAndSet(false, true)) return;
        try {
            IMixinService original = MixinService.getService();
            // These are private fields: the static "instance" holds the object whose "service"
            // field is later overwritten with the proxy.
            Field instanceField = MixinService.class.getDeclaredField("instance");
            instanceField.setAccessible(true);
            Field serviceField = MixinService.class.getDeclaredField("service");
            serviceField.setAccessible(true);

            IMixinService wrapper = (IMixinService) Proxy.newProxyInstance(
                IxteVikResourceMixinService.class.getClassLoader(),
                new Class<?>[] {IMixinService.class},
                (proxy, method, args) -> {
                    // The call qualifies only with exactly one String argument, no '/' in it and a
                    // ".json" ending. "secondmod.mixins.json" qualifies; "sub/b.json" and "a.txt"
                    // go to the original service.
                    if ("getResourceAsStream".equals(method.getName()) && args != null && args.length == 1
                            && args[0] instanceof String name && name.indexOf('/') < 0 && name.endsWith(".json")) {
                        IxteVikRootResourceIndex index = indexFor(Thread.currentThread().getContextClassLoader());
                        // A null index (no context loader, or one that couldn't be indexed) falls
                        // through to the original service.
                        if (index != null) {
                            // When the index has no entry, find's null becomes a null stream, and
                            // the original service is not asked.
                            return open(index.find(name));
                        }
                    }
                    try {
                        // args is null for no-argument methods such as getName, which
                        // Method.invoke accepts.
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping lets callers see the original service's own exception rather
                        // than the reflection wrapper.
                        throw e.getCause();
                    }
                });
            // This is the last step that can fail, so any earlier failure leaves the original
            // service in place.
            serviceField.set(instanceField.get(null), wrapper);
            LOGGER.info("[ResourceMixinService] ⚡ Installed root .json look-up index over Mixin service {}.", original.getName());
        } catch (Throwable t) {
            // Catches everything, including a missing field, so a failed wrap only logs and the
            // game goes on with the unwrapped service.
            LOGGER.warn("[ResourceMixinService] Could not wrap the Mixin service: {}", t.getMessage());
        }
    }

    private static IxteVikRootResourceIndex indexFor(ClassLoader loader) {
        // ConcurrentHashMap rejects null keys, so a null loader must return before the lookup.
        if (loader == null) return null;
        // The Optional stands in for null, which the map can't store. An empty entry records a
        // failed build, so build runs at most once per loader.
        return INDEXES.computeIfAbsent(loader, l -> Optional.ofNullable(IxteVikRootResourceIndex.build(l))).orElse(null);
    }

    private static Object open(URL url) {
        if (url == null) return null;
        try {
            return url.openStream();
        } catch (IOException e) {
            LOGGER.debug("[ResourceMixinService] Could not open {}: {}", url, e.getMessage());
            // An unreadable URL is reported as null, the same as a missing resource.
            return null;
        }
    }
}
