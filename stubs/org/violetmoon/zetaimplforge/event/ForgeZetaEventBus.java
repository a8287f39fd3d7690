// Stand-in for Quark's Zeta event bus (not served by any registry), loaded in the game layer:
// only the map that the mod's mixin shadows.
package org.violetmoon.zetaimplforge.event;

import java.util.HashMap;
import java.util.Map;

public class ForgeZetaEventBus {
    private final Map<Object, Object> convertedHandlers = new HashMap<>();

    public ForgeZetaEventBus() {
        convertedHandlers.put("ZTick", "TickEvent handler");
    }
}
