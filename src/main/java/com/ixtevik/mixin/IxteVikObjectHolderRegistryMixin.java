package com.ixtevik.mixin;

import com.ixtevik.core.IxteVikObjectHolderCacheEngine;

import net.minecraftforge.fml.loading.FMLPaths;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts the @ObjectHolder cache around Forge's holder scan: the cached classes are loaded and
 * pre-warmed at its head, and the scan is timed and persisted at its return.
 */
@Pseudo
@Mixin(targets = "net.minecraftforge.registries.ObjectHolderRegistry", remap = false)
public abstract class IxteVikObjectHolderRegistryMixin {
   private static long ixtevik$scanStartedAt;

   @Inject(method = "findObjectHolders", at = @At("HEAD"), remap = false, require = 0)
   private static void ixtevik$beforeFindObjectHolders(CallbackInfo ci) {
      IxteVikObjectHolderCacheEngine.initializeObjectHolderCache(FMLPaths.GAMEDIR.get().toFile());
      ixtevik$scanStartedAt = System.currentTimeMillis();
   }

   @Inject(method = "findObjectHolders", at = @At("RETURN"), remap = false, require = 0)
   private static void ixtevik$afterFindObjectHolders(CallbackInfo ci) {
      IxteVikObjectHolderCacheEngine.onFindObjectHoldersCompleted(System.currentTimeMillis() - ixtevik$scanStartedAt);
   }
}
