// Stand-in for Tinkers' Construct's ToolStack (not served by any registry), loaded in the game
// layer: from(ItemStack, boolean) warns, twice, when the stack can't be modified.
package slimeknights.tconstruct.library.tools.nbt;

import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ToolStack {
    private static final Logger LOGGER = LogManager.getLogger("TConstruct/ToolStack");

    private final ItemStack stack;

    private ToolStack(ItemStack stack) {
        this.stack = stack;
    }

    public static ToolStack from(ItemStack stack, boolean copyNbt) {
        if (!stack.isModifiable()) {
            LOGGER.warn("Tried to create a ToolStack for non-modifiable item " + stack);
            LOGGER.warn("ToolStack requested for non-modifiable item " + stack, new IllegalArgumentException("not modifiable"));
        }
        return new ToolStack(stack);
    }
}
