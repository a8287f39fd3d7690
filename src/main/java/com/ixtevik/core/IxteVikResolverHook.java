package com.ixtevik.core;

import java.lang.module.ResolvedModule;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Template for the hook that {@link IxteVikModuleGraphFix} copies into
 * {@code java.lang.module} and calls from the patched {@code Resolver.makeGraph}.
 */
public final class IxteVikResolverHook {
    private IxteVikResolverHook() {}

    /**
     * Called in place of {@code Map.values()} inside {@code Resolver.makeGraph}.
     * Returns only the read sets of modules that are not automatic.
     */
    public static Collection<Set<ResolvedModule>> nonAutomaticReads(
        final Map<ResolvedModule, Set<ResolvedModule>> graph
    ) {
        // The result is a new list in the map's iteration order, not a view of the map; an empty
        // map gives an empty list.
        List<Set<ResolvedModule>> reads = new ArrayList<>(graph.size());
        for (Map.Entry<ResolvedModule, Set<ResolvedModule>> entry : graph.entrySet()) {
            if (!entry.getKey().reference().descriptor().isAutomatic()) {
                reads.add(entry.getValue());
            }
        }
        return reads;
    }
}
