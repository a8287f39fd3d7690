package com.ixtevik.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records each IxteVik feature that switched itself on, one INFO line per record.
 */
public final class IxteVikSuccessLogger {

    private static final Logger LOGGER = LogManager.getLogger("IxteVik/Success");

    private IxteVikSuccessLogger() {}

    public static void recordActiveFeature(String feature, String status) {
        LOGGER.info("[Success] ✅ {}: {}", feature, status);
    }
}
