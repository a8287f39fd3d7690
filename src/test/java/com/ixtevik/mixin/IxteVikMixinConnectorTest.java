/*
 * After the guard runs, attaching to this JVM's own process id must succeed, and the attachment is
 * then detached.
 */
package com.ixtevik.mixin;

import com.sun.tools.attach.VirtualMachine;

import org.junit.jupiter.api.Test;

class IxteVikMixinConnectorTest {

    @Test
    void selfAttachWorksAfterTheGuard() throws Exception {
        IxteVikMixinConnector.ensureHotSpotSelfAttachAllowed();

        VirtualMachine.attach(Long.toString(ProcessHandle.current().pid())).detach();
    }
}
