/*
 * After each construction of the target event bus, replaces its convertedHandlers map with a
 * Collections.synchronizedMap wrapper so that single map calls from several threads are
 * serialized. It logs and records the feature once per JVM.
 */
package com.ixtevik.mixin;

import com.ixtevik.logging.IxteVikSuccessLogger;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.violetmoon.zetaimplforge.event.ForgeZetaEventBus", remap = false)
public abstract class IxteVikZetaEventBusGuardMixin {
   private static final Logger LOGGER = LogManager.getLogger("IxteVik/ZetaEventBusGuard");
   private static final AtomicBoolean LOGGED = new AtomicBoolean(false);

   @Shadow(remap = false)
   @Final
   @Mutable
   private Map<Object, Object> convertedHandlers;

   /**
    * Injecting at RETURN runs after the constructor body has assigned the map, so the wrapper is
    * not overwritten and the field is not yet null.
    */
   @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
   private void ixtevik$makeConvertedHandlersThreadSafe(CallbackInfo ci) {
      if (this.convertedHandlers != null) {
         // The wrapper serializes single calls only, and iterating its views still requires
         // synchronizing on the map, as Collections documents.
         this.convertedHandlers = Collections.synchronizedMap(this.convertedHandlers);

         // LOGGED is static, so every instance is wrapped but only the first one logs and records
         // the feature.
         if (LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[ZetaEventBusGuard] 🛡️ Wrapped ForgeZetaEventBus.convertedHandlers in synchronizedMap (Prevents Quark/Supplementaries parallel rehash crash).");
            IxteVikSuccessLogger.recordActiveFeature("ZetaEventBusThreadSafeGuard",
                  "ACTIVE [Synchronized ForgeZetaEventBus & Remapper Maps]");
         }
      }
   }
}
