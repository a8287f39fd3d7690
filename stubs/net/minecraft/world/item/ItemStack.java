// Stand-in for Minecraft's ItemStack (not served by any registry), loaded in the game layer.
package net.minecraft.world.item;

public final class ItemStack {
    private final String item;
    private final boolean modifiable;

    public ItemStack(String item, boolean modifiable) {
        this.item = item;
        this.modifiable = modifiable;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    @Override
    public String toString() {
        return item;
    }
}
