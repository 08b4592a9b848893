/*
 * Tests the project's OCSP codec against BouncyCastle in both directions. The project's requests
 * are read by BouncyCastle, BouncyCastle-signed responses are parsed by SCIOCSPResponseObject, and
 * responses built by respond are verified by BouncyCastle. respond also serves as the loopback
 * responder in OCSPCheckTest, and certId gives OCSPToolsTest its expected issuer hashes. Each test
 * instance makes its own CA key, self-signed CA and random 16-byte nonce. The request and
 * bcResponse helpers share that nonce, so nonce round trips can be compared byte for byte. A cache
 * case checks how SCICachedOCSPResponse derives its expiry from a TTL string and nextUpdate.
 */
package com.obbenor.security.ocsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.x509.X500Name;
import com.obbenor.security.TestSupport;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

/**
 * The OCSP request and response codec against BouncyCastle's: requests the client builds, responses a
 * BouncyCastle responder signs, and responses the project's own responder side makes.
 */
class OCSPCodecTest {

    private final KeyPair caKey;
    private final X509Certificate ca;
    /**
     * Filled with random bytes by the constructor, then used both as the request nonce and as the
     * nonce in bcResponse.
     */
    private final byte[] nonce = new byte[16];

    OCSPCodecTest() throws Exception {
        caKey = TestSupport.keyPair("RSA", 2048);
        ca = TestSupport.selfSigned("CN=" + TestSupport.unique("OCSP codec CA "), caKey);
        new SecureRandom().nextBytes(nonce);
    }

    /** BouncyCastle's CertID for a certificate of this issuer and serial, with this hash algorithm. */
    static CertificateID certId(X509Certificate issuer, AlgorithmIdentifier hashAlg, long serial) throws Exception {
        return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(hashAlg),
                new JcaX509CertificateHolder(issuer), BigInteger.valueOf(serial));
    }

    /**
     * Unlike OCSPCheckTest's certificates, these carry no responder URL.
     */
    private X509Certificate issued(String cn) throws Exception {
        return TestSupport.cert("CN=" + cn, TestSupport.keyPair("RSA", 2048), ca, caKey.getPrivate(), false,
                "SHA256withRSA");
    }

    /** The client's request for two certificates, with the nonce. */
    private byte[] request(String hashAlg, X509Certificate... certs) throws Exception {
        // The hash algorithm is set before any certificate is added. Each certificate is added
        // with this test's CA as issuer, and the nonce is set before encoding.
        SCIOCSPRequestObject client = new SCIOCSPRequestObject();
        client.m_ssHashAlg = hashAlg;
        for (X509Certificate cert : certs)
            client.addCertToCheck(cert, ca);
        client.setNonce(nonce);
        return client.createEncoded();
    }

    @Test
    void requestIsReadByBouncyCastle() throws Exception {
        X509Certificate one = issued("one");
        X509Certificate two = issued("two");
        // a hash algorithm other than the default: the CertID must name the one that made its hashes
        OCSPReq req = new OCSPReq(request("SHA256", one, two));
        Set<BigInteger> serials = new HashSet<>();
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            // The CertID must name SHA-256, the algorithm passed to request.
            assertEquals(NISTObjectIdentifiers.id_sha256, id.getHashAlgOID());
            // matchesIssuer recomputes the name and key hashes from the CA using the algorithm the
            // CertID names, so it passes only if the two agree.
            assertTrue(id.matchesIssuer(new JcaX509CertificateHolder(ca), new JcaDigestCalculatorProviderBuilder().build()));
            serials.add(id.getSerialNumber());
        }
        // The serials are compared as a set, so the order of the requests is not checked.
        assertEquals(Set.of(one.getSerialNumber(), two.getSerialNumber()), serials);
        // The nonce extension's value octets must equal the bytes the client set.
        assertArrayEquals(nonce, req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue().getOctets());
    }

    private byte[] bcResponse(Date revoked, Date nextUpdate) throws Exception {
        // The responder is identified by the CA's subject name, and respond uses the same name.
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new JcaX509CertificateHolder(ca).getSubject()));
        // Serial 11 is good, 12 is revoked for cessationOfOperation, and 13 is unknown with this
        // update now and the given next update.
        b.addResponse(certId(ca, CertificateID.HASH_SHA1, 11), CertificateStatus.GOOD);
        b.addResponse(certId(ca, CertificateID.HASH_SHA1, 12), new RevokedStatus(revoked, CRLReason.cessationOfOperation));
        b.addResponse(certId(ca, CertificateID.HASH_SHA1, 13), new UnknownStatus(), new Date(), nextUpdate);
        b.setResponseExtensions(new Extensions(
                new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce))));
        // Signed by the CA key with SHA256withRSA, and no certificates are included, so the parser
        // must verify with the certificate set by setVerificationCert.
        BasicOCSPResp basic = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()),
                new X509CertificateHolder[0], new Date());
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    @Test
    void responseFromBouncyCastleIsParsed() throws Exception {
        // Times are rounded down to whole seconds so that assertEquals on the parsed dates
        // compares values with no millisecond part; for example 12345 ms becomes 12000 ms.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Revoked one day earlier (86400000 ms); nextUpdate is one hour later (3600000 ms).
        Date revoked = new Date(now - 86400000L);
        Date nextUpdate = new Date(now + 3600000L);
        SCIOCSPResponseObject resp = new SCIOCSPResponseObject();
        // The CA is set as the verification certificate before parse, because it signed the
        // response.
        resp.setVerificationCert(ca);
        resp.parse(bcResponse(revoked, nextUpdate));

        // Response status 0 is successful in the OCSP response status enumeration.
        assertEquals(0, resp.getResponseStatus().getStatus());
        assertArrayEquals(nonce, resp.getNonce());
        // BouncyCastle set producedAt to the time of building, so it must lie within a minute of
        // now.
        assertTrue(Math.abs(resp.getProducedAt().getTimeInMillis() - now) < 60000L);
        // The single responses are keyed by serial so the checks do not depend on their order.
        Map<BigInteger, SCIOCSPSingleResponseObject> bySerial = new HashMap<>();
        for (SCIOCSPSingleResponseObject single : resp.getSingleResponses())
            bySerial.put(single.getCertID().getIssuerSerial(), single);
        // Status 0 is good, 1 revoked and 2 unknown, following the tags of the OCSP certificate
        // status choice.
        assertEquals(0, bySerial.get(BigInteger.valueOf(11)).getCertStatus());
        SCIOCSPSingleResponseObject rev = bySerial.get(BigInteger.valueOf(12));
        assertEquals(1, rev.getCertStatus());
        assertEquals(revoked, rev.getRevocationTime());
        assertEquals(CRLReason.cessationOfOperation, rev.getRevocationReason());
        assertEquals(2, bySerial.get(BigInteger.valueOf(13)).getCertStatus());
        assertEquals(nextUpdate, bySerial.get(BigInteger.valueOf(13)).getNextUpdate());
    }

    @Test
    void cachedResponseExpiresAfterItsTimeToLive() throws Exception {
        SCIOCSPSingleResponseObject good = new SCIOCSPSingleResponseObject();
        // A TTL of "1" is one second; the fresh single response counts as good, so it should be
        // cached and passes verification.
        SCICachedOCSPResponse cached = new SCICachedOCSPResponse(good, "1");
        assertTrue(cached.shouldCache());
        assertTrue(cached.passedVerificatoin());
        assertFalse(cached.isExpired());
        // Sleeps until 50 ms past the reported expiry, after which isExpired must be true.
        Thread.sleep(cached.whenExpires().getTime() - System.currentTimeMillis() + 50);
        assertTrue(cached.isExpired());

        // an earlier nextUpdate shortens the time to live; no TTL means no caching
        SCIOCSPSingleResponseObject revoked = new SCIOCSPSingleResponseObject();
        revoked.setCertStatus(1);
        Date nextUpdate = new Date(System.currentTimeMillis() + 60000L);
        revoked.setNextUpdate(nextUpdate);
        // nextUpdate at 60 s is earlier than the 3600 s TTL, so whenExpires takes the nextUpdate
        // value.
        cached = new SCICachedOCSPResponse(revoked, "3600");
        assertEquals(nextUpdate, cached.whenExpires());
        // A revoked status (1) does not pass verification.
        assertFalse(cached.passedVerificatoin());
        // With a null TTL, the response is not cached and counts as expired at once.
        cached = new SCICachedOCSPResponse(revoked, null);
        assertFalse(cached.shouldCache());
        assertTrue(cached.isExpired());
    }

    /**
     * The project's responder side: parses the request and answers each certificate in it, as revoked
     * (superseded, at revokedAt) when its serial is in revoked, signed by signer in the name of ca.
     */
    static byte[] respond(byte[] request, Set<BigInteger> revoked, Date revokedAt, X509Certificate ca, PrivateKey signer,
            boolean echoNonce) throws Exception {
        SCIOCSPRequestObject server = new SCIOCSPRequestObject();
        server.parse(request);
        LinkedList<SCIOCSPSingleResponseObject> answers = new LinkedList<>();
        // The hash algorithm, name hash, key hash and serial are copied unchanged from the
        // request, so the client can match each answer to its question.
        for (SCIOCSPSingleRequestObject asked : server.getCertsToCheck().values()) {
            SCIOCSPCertID id = new SCIOCSPCertID();
            id.setHashAlg(asked.getHashAlg());
            id.setIssuerNameHash(asked.getIssuerNameHash());
            id.setIssuerKeyHash(asked.getIssuerKeyHash());
            id.setSerial(asked.getIssuerSerial());
            // An answer not marked revoked keeps its default status, which BouncyCastle reads as
            // good in responderAnswersAParsedRequest.
            SCIOCSPSingleResponseObject answer = new SCIOCSPSingleResponseObject();
            answer.setCertID(id);
            // Revocation is decided by serial alone; the issuer hashes are not compared against
            // revoked.
            if (revoked.contains(asked.getIssuerSerial())) {
                answer.setCertStatus(1);
                answer.setRevocationTime(revokedAt);
                answer.setRevocationReason(CRLReason.superseded);
            }
            answers.add(answer);
        }
        SCIOCSPResponseObject responder = new SCIOCSPResponseObject();
        // The CA subject's DER is read into an X500Name so the responder ID is by name, which is
        // what the RespID check in responderAnswersAParsedRequest expects.
        responder.setResponderName(new X500Name(new DerInputStream(ca.getSubjectX500Principal().getEncoded())));
        // With echoNonce false, a null nonce is passed and the response carries none; otherwise
        // the nonce parsed from the request is returned.
        return responder.createEncoded(answers, echoNonce ? server.getNonce() : null, "SHA256withRSA", signer);
    }

    @Test
    void responderAnswersAParsedRequest() throws Exception {
        X509Certificate goodCert = issued("good");
        X509Certificate revokedCert = issued("revoked");
        // Rounded to whole seconds and set one day back, so the revocation time can be compared
        // exactly.
        Date revoked = new Date(System.currentTimeMillis() / 1000 * 1000 - 86400000L);
        byte[] encoded = respond(request("SHA1", goodCert, revokedCert), Set.of(revokedCert.getSerialNumber()), revoked, ca,
                caKey.getPrivate(), true);

        OCSPResp bcResp = new OCSPResp(encoded);
        assertEquals(OCSPResp.SUCCESSFUL, bcResp.getStatus());
        BasicOCSPResp basic = (BasicOCSPResp) bcResp.getResponseObject();
        // The signature is verified with the CA's public key, since respond was given the CA's
        // private key.
        assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca.getPublicKey())));
        // The response must be version 1.
        assertEquals(1, basic.getVersion());
        assertEquals(new RespID(new JcaX509CertificateHolder(ca).getSubject()), basic.getResponderId());
        assertArrayEquals(nonce, basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue().getOctets());
        List<BigInteger> goodSerials = new ArrayList<>();
        for (SingleResp single : basic.getResponses()) {
            // Every answer must name this CA by its hashes, checked with the algorithm its CertID
            // names (SHA-1 here).
            assertTrue(single.getCertID().matchesIssuer(new JcaX509CertificateHolder(ca),
                    new JcaDigestCalculatorProviderBuilder().build()));
            // In BouncyCastle, GOOD is null, so == is the test. Any other status is cast to
            // RevokedStatus, so an unknown status would fail with a ClassCastException.
            if (single.getCertStatus() == CertificateStatus.GOOD) {
                goodSerials.add(single.getCertID().getSerialNumber());
                continue;
            }
            RevokedStatus status = (RevokedStatus) single.getCertStatus();
            assertEquals(revokedCert.getSerialNumber(), single.getCertID().getSerialNumber());
            assertEquals(revoked, status.getRevocationTime());
            assertEquals(CRLReason.superseded, status.getRevocationReason());
        }
        // Exactly one good answer, for the good certificate.
        assertEquals(List.of(goodCert.getSerialNumber()), goodSerials);
    }
}
