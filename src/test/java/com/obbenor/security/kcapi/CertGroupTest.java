package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.util.SecurityUtil;

/** Certificate groups, their links to transports and the name check of SecurityUtil. */
class CertGroupTest {

    @Test
    void groupsAreKeptPerCertificateAndLinkedToTransports() throws Exception {
        String n = TestSupport.unique("");
        String c1 = "cert1-" + n, c2 = "cert2-" + n, g1 = "ga" + n, g2 = "gb" + n, g3 = "gc" + n;

        // the groups not yet used by any certificate come back; names are compared without case
        assertEquals(List.of(g1, g2), SecurityUtil.processCertificateGroups(c1, new ArrayList<>(List.of(g1, g2))));
        assertEquals(List.of(g3), SecurityUtil.processCertificateGroups(c2, new ArrayList<>(List.of(g1.toUpperCase(), g3))));
        // a second call replaces the groups of the certificate
        assertEquals(List.of(), SecurityUtil.processCertificateGroups(c1, new ArrayList<>(List.of(g2))));
        // a _ in a group name is no wildcard: deleting "g_..." keeps the groups that it would match
        new CertGroup(c1).deleteGroup("g_" + n);
        assertEquals(List.of(g2), new CertGroup(c1).getGroupList());
        assertEquals(List.of(c1), CertGroup.getCertIDsBy(g2));

        TransportCertGroup transport = new TransportCertGroup("transport-" + n);
        transport.addGroups(new ArrayList<>(List.of(g2, g3)));
        transport.save();
        // saving again keeps each group once
        transport.save();
        transport.deleteGroup("g_" + n);
        assertEquals(List.of(g2, g3), TransportCertGroup.getGroupsBy("transport-" + n));
        assertEquals(Set.of(c1, c2), TransportCertGroup.getAllCertsLinkedToTranspCrtGrp("transport-" + n));

        TestSupport.ensureOpsKey();
        String opsKeyId = PrivateKeyInfo.getInstanceByName(null, "OpsKey").getObjectID();
        assertTrue(SecurityUtil.doesCertificateAlreayExist("CERTS_AND_PRI_KEY", "opskey", "another id"));
        assertFalse(SecurityUtil.doesCertificateAlreayExist("CERTS_AND_PRI_KEY", "OpsKey", opsKeyId));
    }
}
