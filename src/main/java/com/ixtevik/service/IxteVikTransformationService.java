package com.ixtevik.service;

import com.sun.jna.NativeLibrary;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IxteVikTransformationService {

    private static final Logger LOGGER = LogManager.getLogger("IxteVik/TransformationService");

    private IxteVikTransformationService() {}

    /**
     * On Windows, calls user32's DisableProcessWindowsGhosting through JNA, so a long load does
     * not turn the game window into a "Not Responding" ghost. Elsewhere it does nothing.
     */
    public static void disableWindowsGhosting() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) return;
        try {
            NativeLibrary.getInstance("user32").getFunction("DisableProcessWindowsGhosting").invokeVoid(new Object[0]);
            LOGGER.info("[TransformationService] 🪟 Disabled Windows window ghosting for the loading screen.");
        } catch (Throwable t) {
            LOGGER.warn("[TransformationService] Could not disable Windows window ghosting: {}", t.getMessage());
        }
    }
}
