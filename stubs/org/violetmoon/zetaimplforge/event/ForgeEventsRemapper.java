// Stand-in for Quark's Zeta event remapper (not served by any registry), loaded in the game
// layer: only the four maps that the mod's mixin shadows.
package org.violetmoon.zetaimplforge.event;

import java.util.HashMap;
import java.util.Map;

public class ForgeEventsRemapper {
    private final Map<Object, Object> forgeToZetaMap = new HashMap<>();
    private final Map<Object, Object> zetaToForgeMap = new HashMap<>();
    private final Map<Object, Object> generics = new HashMap<>();
    private final Map<Object, Object> zetaToForgeEventClassHack = new HashMap<>();

    public ForgeEventsRemapper() {
        forgeToZetaMap.put("TickEvent", "ZTick");
        zetaToForgeMap.put("ZTick", "TickEvent");
        generics.put("ZRegister", "RegisterEvent");
        zetaToForgeEventClassHack.put("ZTick.Start", "TickEvent.Phase.START");
    }
}
