/*
 * Tests SCUtil's machine identity, a string of "sfc:" and Base64 text that holds an interface part
 * and a digest split by "|", which checkResult accepts only for this machine, and its inventory of
 * interfaces and CPU.
 */
package com.fensalor.util.kbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.NetworkInterface;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SCUtilTest {

    @Test
    void identityIsAcceptedOnlyForThisMachine() throws Exception {
        String iden = SCUtil.getIden(null, null);
        assertTrue(iden.startsWith("sfc:"));
        assertTrue(SCUtil.checkResult(iden));
        // A second argument to getIden yields an identity that checkResult refuses.
        assertFalse(SCUtil.checkResult(SCUtil.getIden(null, "x")));
        String nif = new String(Base64.getDecoder().decode(iden.substring(4))).split("\\|")[0];
        // Keeps this machine's interface part but digests other text, so only the digest half
        // differs.
        String other = "sfc:" + Base64.getEncoder().encodeToString((nif + "|" + SCUtil.digest("another machine", null)).getBytes());
        assertFalse(SCUtil.checkResult(other));
    }

    @Test
    void inventoryNamesTheIdentityInterfaceAndTheCPU() {
        NetworkInterface nif = SCUtil.getIdenNI(null);
        assertNotNull(nif);
        // The interface getIdenNI(null) picks is not the loopback lo.
        assertFalse(nif.getName().equals("lo"));
        assertTrue(SCUtil.getNetNameMAC().stream().anyMatch(line -> line.startsWith(nif.getName() + ":")));
        assertTrue(SCUtil.getCPUInfo().stream().anyMatch(line -> line.startsWith("Architecture:")));
    }
}
