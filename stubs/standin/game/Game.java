// Stand-in for the game (Minecraft with Forge, Quark's Zeta and Tinkers' Construct), run by the
// stand-in host through the game class loader. It does what they would do at startup and prints
// the class of each map that the mod's mixins shadow; log lines, warnings included, go to the
// console.
package standin.game;

import com.ixtevik.core.IxteVikThreadHelper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ObjectHolderRegistry;

import org.violetmoon.zetaimplforge.event.ForgeEventsRemapper;
import org.violetmoon.zetaimplforge.event.ForgeZetaEventBus;

import slimeknights.tconstruct.library.tools.nbt.ToolStack;

public final class Game {
    private Game() {}

    public static void main(String[] args) throws Exception {
        ObjectHolderRegistry.findObjectHolders();

        printMaps(new ForgeZetaEventBus());
        printMaps(new ForgeEventsRemapper());

        ToolStack.from(new ItemStack("minecraft:stick", false), false);
        System.out.println("[Game] ToolStack.from returned for a non-modifiable stack.");

        // A real game keeps running, so the mod's background work (the cache write) always
        // finishes; this one waits for it before the JVM ends.
        ExecutorService pool = IxteVikThreadHelper.getSharedWorkerPool();
        pool.shutdown();
        pool.awaitTermination(1, TimeUnit.MINUTES);
    }

    private static void printMaps(Object owner) throws IllegalAccessException {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (Map.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                System.out.println("[Game] " + owner.getClass().getSimpleName() + "." + field.getName()
                    + " is a " + field.get(owner).getClass().getName());
            }
        }
    }
}
