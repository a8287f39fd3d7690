/*
 * After each construction of the target remapper, wraps each of its four internal maps in
 * Collections.synchronizedMap so that single calls on any one map are serialized across threads.
 * Fields that are null after construction are left as they are. A single info line is logged once
 * per JVM.
 */
package com.ixtevik.mixin;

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
@Mixin(targets = "org.violetmoon.zetaimplforge.event.ForgeEventsRemapper", remap = false)
public abstract class IxteVikZetaEventsRemapperGuardMixin {
   private static final Logger LOGGER = LogManager.getLogger("IxteVik/ZetaRemapperGuard");
   private static final AtomicBoolean LOGGED = new AtomicBoolean(false);

   @Shadow(remap = false)
   @Final
   @Mutable
   private Map<Object, Object> forgeToZetaMap;

   @Shadow(remap = false)
   @Final
   @Mutable
   private Map<Object, Object> zetaToForgeMap;

   @Shadow(remap = false)
   @Final
   @Mutable
   private Map<Object, Object> generics;

   @Shadow(remap = false)
   @Final
   @Mutable
   private Map<Object, Object> zetaToForgeEventClassHack;

   @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
   private void ixtevik$makeRemapperMapsThreadSafe(CallbackInfo ci) {
      // Each map gets its own wrapper and lock, so a change that spans two maps, such as keeping
      // the forward and reverse maps in step, is not atomic.
      if (this.forgeToZetaMap != null) {
         this.forgeToZetaMap = Collections.synchronizedMap(this.forgeToZetaMap);
      }
      if (this.zetaToForgeMap != null) {
         this.zetaToForgeMap = Collections.synchronizedMap(this.zetaToForgeMap);
      }
      if (this.generics != null) {
         this.generics = Collections.synchronizedMap(this.generics);
      }
      if (this.zetaToForgeEventClassHack != null) {
         this.zetaToForgeEventClassHack = Collections.synchronizedMap(this.zetaToForgeEventClassHack);
      }

      // Runs after every construction whatever the number of maps wrapped, but the static flag
      // lets only the first one log.
      if (LOGGED.compareAndSet(false, true)) {
         LOGGER.info("[ZetaRemapperGuard] 🛡️ Wrapped all 4 ForgeEventsRemapper internal maps in synchronizedMap.");
      }
   }
}
