package com.ixtevik.core;

import java.lang.instrument.Instrumentation;

/**
 * Captures the {@link Instrumentation} instance once the generated launcher agent
 * is loaded into the running JVM.
 */
public final class IxteVikAgent {

    /**
     * Set only by agentmain; volatile so the thread that triggered the agent load sees the
     * instance once loading returns.
     */
    public static volatile Instrumentation instrumentation;

    private IxteVikAgent() {}

    public static void agentmain(String args, Instrumentation inst) {
        instrumentation = inst;
    }
}
