/*
 * Runs start-up setup steps when the mixin system connects, in a fixed order: the resource service
 * install, the ghosting switch, the self-attach change, then the module graph fix.
 */
package com.ixtevik.mixin;

import com.ixtevik.core.IxteVikModuleGraphFix;
import com.ixtevik.core.IxteVikResourceMixinService;
import com.ixtevik.service.IxteVikTransformationService;

import java.lang.reflect.Field;

import org.spongepowered.asm.mixin.connect.IMixinConnector;

import sun.misc.Unsafe;

public class IxteVikMixinConnector implements IMixinConnector {
   public void connect() {
      IxteVikResourceMixinService.install();
      IxteVikTransformationService.disableWindowsGhosting();
      ensureHotSpotSelfAttachAllowed();

      // Only this step is wrapped, so an exception from install or disableWindowsGhosting leaves
      // connect and skips the later steps; ensureHotSpotSelfAttachAllowed catches its own errors.
      try {
         IxteVikModuleGraphFix.apply();
      } catch (Throwable ignored) {
      }
   }

   /**
    * Enables HotSpot self-attach by overwriting the static fields of
    * sun.tools.attach.HotSpotVirtualMachine through Unsafe.
    */
   public static void ensureHotSpotSelfAttachAllowed() {
      try {
         Field uf = Unsafe.class.getDeclaredField("theUnsafe");
         uf.setAccessible(true);
         Unsafe unsafe = (Unsafe) uf.get(null);

         // If this class cannot be loaded, ClassNotFoundException reaches the catch below and no
         // field is written.
         Class<?> vmClass = Class.forName("sun.tools.attach.HotSpotVirtualMachine");

         Field pidField = vmClass.getDeclaredField("CURRENT_PID");
         Field allowField = vmClass.getDeclaredField("ALLOW_ATTACH_SELF");

         // CURRENT_PID = -1L
         Object pidBase = unsafe.staticFieldBase(pidField);
         // Static fields have no owning instance, so Unsafe needs a base object plus an offset,
         // and the put method must match the declared type (long here, boolean below).
         long pidOffset = unsafe.staticFieldOffset(pidField);
         unsafe.putLong(pidBase, pidOffset, -1L);

         // ALLOW_ATTACH_SELF = true
         Object allowBase = unsafe.staticFieldBase(allowField);
         long allowOffset = unsafe.staticFieldOffset(allowField);
         unsafe.putBoolean(allowBase, allowOffset, true);

         // Printed only after both writes have succeeded.
         System.out.println("[IxteVik/MixinConnector] 🛡️ Enabled HotSpot self-attach guard (CURRENT_PID=-1L, ALLOW_ATTACH_SELF=true) for FantasyEnding/32GB heap compatibility.");
      } catch (Throwable t) {
         // Failure is only reported, never fatal.
         System.out.println("[IxteVik/MixinConnector] HotSpot self-attach guard note: " + t.getMessage());
      }
   }
}
