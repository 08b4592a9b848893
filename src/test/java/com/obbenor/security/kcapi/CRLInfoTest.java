/*
 * Builds CRLs signed by a stored CA and runs them through CRLInfo the way its caller does. It then
 * checks the status of the listed certificates and of a stored private key. It also checks that a
 * later CRL replaces the stored one, and that a revoked serial is refused on use.
 */
package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class CRLInfoTest {

    /** A CRL of the CA with the given number; entries are pairs of certificate and reason code. */
    private static X509CRL crl(X509Certificate ca, KeyPair caKey, int number, boolean withNextUpdate, Object... entries)
            throws Exception {
        long now = System.currentTimeMillis();
        // thisUpdate grows with the number: number 1 gives now minus 59 s and number 2 gives now
        // minus 58 s, so the second CRL is the later one.
        X509v2CRLBuilder b = new JcaX509v2CRLBuilder(ca.getSubjectX500Principal(), new Date(now - 60000L + number * 1000L));
        if (withNextUpdate)
            b.setNextUpdate(new Date(now + 86400000L));
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
        // Entries come in pairs, so i steps by 2; entries[i] must be a certificate and entries[i +
        // 1] an Integer reason code.
        for (int i = 0; i < entries.length; i += 2)
            b.addCRLEntry(((X509Certificate) entries[i]).getSerialNumber(), new Date(now), (Integer) entries[i + 1]);
        return new JcaX509CRLConverter().getCRL(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    /** Processes a CRL as its caller does: verify, store, then revoke the listed entries. */
    private static int process(X509CRL crl) throws Exception {
        CRLInfo info = new CRLInfo();
        // The order matters here. The CRL is verified before addOrUpdate stores it, and the
        // revocations use a map from each serial to the result of processCRLEntry.
        info.processAndVerifyCRL(crl.getEncoded(), crl, true, true, null);
        int stored = info.addOrUpdate();
        HashMap reasons = new HashMap();
        for (X509CRLEntry e : crl.getRevokedCertificates())
            reasons.put(e.getSerialNumber(), CRLInfo.processCRLEntry(e, false, null));
        info.revokeTrustedCerts(reasons, null);
        info.revokePrivateKeys(reasons, null);
        // Returns the result of addOrUpdate for the test to check.
        return stored;
    }

    private static int status(TrustedCertificateInfo info) throws Exception {
        // Reloads the record by id, so the status comes from the stored record and not from the
        // copy the test holds.
        return TrustedCertificateInfo.getInstance(info.getObjectID()).getStatus();
    }

    @Test
    void crlOfAStoredCARevokesHoldsAndReleasesListedCertificatesAndKeys() throws Exception {
        String n = "CN=" + TestSupport.unique("crlCA");
        KeyPair caKey = TestSupport.keyPair("RSA", 2048);
        KeyPair key = TestSupport.keyPair("RSA", 2048);
        X509Certificate ca = TestSupport.cert(n, caKey, null, null, true, "SHA256withRSA");
        CACertificateInfo caInfo = TestSupport.store(new CACertificateInfo(), ca, "none");
        X509Certificate revoked = TestSupport.cert(n + " Revoked", key, ca, caKey.getPrivate(), false, "SHA256withRSA");
        X509Certificate held = TestSupport.cert(n + " Held", key, ca, caKey.getPrivate(), false, "SHA256withRSA");
        X509Certificate system = TestSupport.cert(n + " System", key, ca, caKey.getPrivate(), false, "SHA256withRSA");
        TrustedCertificateInfo revokedInfo = TestSupport.store(new TrustedCertificateInfo(), revoked, "crlcache");
        TrustedCertificateInfo heldInfo = TestSupport.store(new TrustedCertificateInfo(), held, "crlcache");
        String systemName = TestSupport.unique("crlSystem");
        PrivateKeyInfo.add(null, systemName, "admin", system, key.getPrivate(), "store pass", "key pass");

        // keyCompromise marks the certificate revoked, while certificateHold marks both the
        // trusted certificate and the stored private key as held. addOrUpdate returns 1 for this
        // first CRL.
        assertEquals(1, process(crl(ca, caKey, 1, true, revoked, CRLReason.keyCompromise, held, CRLReason.certificateHold,
                system, CRLReason.certificateHold)));
        assertEquals(CertificateInfoBase.STATUS_REVOKED, status(revokedInfo));
        assertEquals(CertificateInfoBase.STATUS_HELD, status(heldInfo));
        assertEquals(CertificateInfoBase.STATUS_HELD, PrivateKeyInfo.getInstanceByName(null, systemName).getStatus());

        // a later CRL (without next update) removes the holds and replaces the stored one
        X509CRL later = crl(ca, caKey, 2, false, revoked, CRLReason.keyCompromise, held, CRLReason.removeFromCRL, system,
                CRLReason.removeFromCRL);
        // addOrUpdate returns 7 for this replacing CRL, and removeFromCRL brings both held items
        // back to OK.
        assertEquals(7, process(later));
        assertEquals(CertificateInfoBase.STATUS_OK, status(heldInfo));
        assertEquals(CertificateInfoBase.STATUS_OK, PrivateKeyInfo.getInstanceByName(null, systemName).getStatus());
        // Looked up by the CA's normalized subject RDN; a single entry means the CRL was replaced
        // rather than added.
        LinkedList stored = CRLInfo.getForIssuer(caInfo.getNormalizedSubjectRDN());
        assertEquals(1, stored.size());
        assertEquals(BigInteger.TWO, ((CRLInfo) stored.getFirst()).getCRLNumber());
        assertEquals(later.getThisUpdate().getTime(), ((CRLInfo) stored.getFirst()).getThisUpdate().getTime());
        // When the CRL has no nextUpdate, none is stored.
        assertNull(((CRLInfo) stored.getFirst()).getNextUpdate());

        // the CRL cache refuses the revoked serial on use even when the stored status says OK
        TrustedCertificateInfo reset = TrustedCertificateInfo.getInstance(revokedInfo.getObjectID());
        reset.setStatus(CertificateInfoBase.STATUS_OK);
        // The OK status is written back, so only the CRL listing can cause the refusal below.
        reset.updateLocalUserDBTable(null);
        assertThrows(CertificateRevokedException.class,
                () -> TrustedCertificateInfo.getInstance(revokedInfo.getObjectID()).getRawCertificate());
        // The released certificate is returned as before.
        assertEquals(held, TrustedCertificateInfo.getInstance(heldInfo.getObjectID()).getRawCertificate());
    }
}
