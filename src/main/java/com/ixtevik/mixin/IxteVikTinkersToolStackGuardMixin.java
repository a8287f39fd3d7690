/*
 * Replaces the warn calls inside the target ToolStack's from(ItemStack, boolean) with methods that
 * drop them and log one info line instead. @Pseudo and require = 0 let the mixin apply without
 * error when the target class or call is absent.
 */
package com.ixtevik.mixin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "slimeknights.tconstruct.library.tools.nbt.ToolStack", remap = false)
public abstract class IxteVikTinkersToolStackGuardMixin {
   private static final Logger IXTEVIK_LOGGER = LogManager.getLogger("IxteVik/TinkersGuard");
   /**
    * Shared by both redirects, so only the first suppression of either kind logs, and every later
    * one is silent.
    */
   private static final AtomicBoolean LOGGED_ONCE = new AtomicBoolean(false);

   @Redirect(
      method = "from(Lnet/minecraft/world/item/ItemStack;Z)Lslimeknights/tconstruct/library/tools/nbt/ToolStack;",
      at = @At(
         value = "INVOKE",
         target = "Lorg/apache/logging/log4j/Logger;warn(Ljava/lang/String;)V"
      ),
      require = 0,
      remap = false
   )
   private static void ixteVik$suppressNonModifiableWarn(Logger instance, String message) {
      // The original message is discarded, and compareAndSet lets just one thread log even when
      // calls run at once.
      if (LOGGED_ONCE.compareAndSet(false, true)) {
         IXTEVIK_LOGGER.info("[TinkersGuard] 🛡️ Suppressed repetitive Tinkers' Construct non-modifiable ToolStack warning spam.");
      }
   }

   @Redirect(
      method = "from(Lnet/minecraft/world/item/ItemStack;Z)Lslimeknights/tconstruct/library/tools/nbt/ToolStack;",
      at = @At(
         value = "INVOKE",
         target = "Lorg/apache/logging/log4j/Logger;warn(Ljava/lang/String;Ljava/lang/Throwable;)V"
      ),
      require = 0,
      remap = false
   )
   private static void ixteVik$suppressNonModifiableWarnWithTrace(Logger instance, String message, Throwable t) {
      // The throwable is discarded too, so its stack trace is never printed.
      if (LOGGED_ONCE.compareAndSet(false, true)) {
         IXTEVIK_LOGGER.info("[TinkersGuard] 🛡️ Suppressed repetitive Tinkers' Construct non-modifiable ToolStack stacktrace spam.");
      }
   }
}
