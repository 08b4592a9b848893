/*
 * Tests OCSP checking of stored certificates against responders on a loopback HTTP server.
 * startServer starts one HttpServer for the class, and each Responder adds its own context to it.
 * A Responder also stores a self-signed CA with an authority row and a responder row, and answers
 * requests through OCSPCodecTest.respond. Tests issue certificates whose responder URL points at
 * that context, store them with OCSP checking on, and read them back. Good certificates must come
 * back, revoked or unanswered ones must be refused, and the asked counter shows how many requests
 * reached the responder. The server must be running before any Responder is built, because the
 * constructor reads the server's port.
 */
package com.obbenor.security.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.CertificateRevokedException;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.TrustedCertificateInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OCSP check of a certificate in use, against a responder on loopback that answers with the
 * project's own response building.
 */
class OCSPCheckTest {

    /**
     * Bound to port 0 in startServer, so the system picks a free loopback port; every Responder
     * reads that port back into its url.
     */
    private static HttpServer server;
    /**
     * Object IDs of the authority rows added by Responder constructors, deleted in stopServer. A
     * test that deletes one itself removes it from this list first, so stopServer does not delete
     * it twice.
     */
    private static final List<String> authorities = new ArrayList<>();
    /**
     * Object IDs of the responder rows added by Responder constructors, deleted in stopServer.
     */
    private static final List<String> responders = new ArrayList<>();

    /** A CA in the CA store with its OCSP rows, and the responder that answers for it. */
    static final class Responder implements HttpHandler {
        final KeyPair key;
        final X509Certificate ca;
        final String url;
        /**
         * Serials the handler reports as revoked. The test thread adds to it while the server's
         * own thread reads it, so it is a concurrent set.
         */
        final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
        /**
         * Incremented on every request, including those that end in a 500, so a test can tell
         * whether a check reached the responder at all.
         */
        final AtomicInteger asked = new AtomicInteger();
        /**
         * When false, respond builds the response without the request's nonce, so tests can see
         * the client reject a response that lacks it.
         */
        volatile boolean echoNonce = true;
        /**
         * The key that signs responses; it starts as the CA's key and can be swapped for an
         * unrelated key to make responses the CA did not sign.
         */
        volatile PrivateKey signer;

        /**
         * cacheTTL is stored in the responder row; the checks use "0", and the caching test uses
         * "300".
         */
        Responder(String cacheTTL) throws Exception {
            key = TestSupport.keyPair("RSA", 2048);
            ca = TestSupport.selfSigned("CN=" + TestSupport.unique("OCSP check CA "), key);
            signer = key.getPrivate();
            CACertificateInfo info = TestSupport.store(new CACertificateInfo(), ca, "none");
            // The authority row is given the when policy "always" and the what policy "both", so
            // certificates from this CA are checked.
            authorities.add(new SCICertAuthority().add(null, TestSupport.unique("authority"), "admin", "SHA1",
                    info.getObjectID(), "always,both", null));
            // the CA signs the responses; nonces sent and required
            responders.add(new SCIOCSPResponder().add(null, TestSupport.unique("responder"), "admin", "SHA1",
                    info.getObjectID(), cacheTTL, "tp", "bp", "30", true, true, true, info.getObjectID()));
            // A unique path lets several Responders share the one server without their contexts
            // clashing.
            String path = "/" + TestSupport.unique("ocsp");
            server.createContext(path, this);
            // Tests pass this URL to TestSupport.cert as the certificate's responder location, in
            // the same way the unanswered certificate gets its own URL.
            url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        /**
         * Each certificate gets a fresh key pair, is signed by this CA's key and carries this
         * responder's url.
         */
        X509Certificate issue(String cn) throws Exception {
            return TestSupport.cert("CN=" + cn, TestSupport.keyPair("RSA", 2048), ca, key.getPrivate(), false,
                    "SHA256withRSA", 0, url);
        }

        public void handle(HttpExchange exchange) throws IOException {
            asked.incrementAndGet();
            try {
                // Certificates in revoked are reported as revoked at the moment of the request.
                byte[] body = OCSPCodecTest.respond(exchange.getRequestBody().readAllBytes(), revoked, new Date(), ca, signer,
                        echoNonce);
                exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                // The exact body length is sent with the headers before the body is written.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // Any failure while building the response becomes a 500 with no body (length -1);
                // the exchange is closed on both paths.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        // without their CA's rows, the certificates left in the store are not asked about again
        for (String oid : authorities)
            SCICertAuthority.delete(oid);
        for (String oid : responders)
            SCIOCSPResponder.delete(oid);
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Adds the certificate to the trusted store with OCSP info "yes". It then returns a fresh
     * instance loaded by object ID, so getRawCertificate works from the stored row, where the
     * tests expect the check to run.
     */
    private static TrustedCertificateInfo storeWithOCSP(X509Certificate cert) throws Exception {
        TrustedCertificateInfo info = new TrustedCertificateInfo();
        info.getCertificateInfoFromRawCert(cert);
        info.setName(TestSupport.unique("ocspcheck"));
        info.setOCSPInfo("yes");
        info.addToLocalUserDBTable(null);
        return new TrustedCertificateInfo(info.getObjectID());
    }

    @Test
    void certificateInUseIsCheckedWithTheResponder() throws Exception {
        // Each of the two reads below asks the responder once, so asked ends at 2.
        Responder responder = new Responder("0");
        X509Certificate good = responder.issue("good");
        X509Certificate revoked = responder.issue("revoked");
        // The serial is marked revoked before the certificate is stored and read.
        responder.revoked.add(revoked.getSerialNumber());

        assertEquals(good, storeWithOCSP(good).getRawCertificate());
        TrustedCertificateInfo revokedInfo = storeWithOCSP(revoked);
        // The revoked status reaches the caller as a CertificateRevokedException from
        // getRawCertificate.
        assertThrows(CertificateRevokedException.class, revokedInfo::getRawCertificate);
        assertEquals(2, responder.asked.get());

        // a responder that is down: a good certificate is refused too
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket ss = new ServerSocket(0)) {
            closedPort = ss.getLocalPort();
        }
        X509Certificate unanswered = TestSupport.cert("CN=unanswered", TestSupport.keyPair("RSA", 2048), responder.ca,
                responder.key.getPrivate(), false, "SHA256withRSA", 0, "http://127.0.0.1:" + closedPort + "/ocsp");
        assertThrows(CertificateRevokedException.class, storeWithOCSP(unanswered)::getRawCertificate);
    }

    @Test
    void aCaWithoutItsAuthorityRowLeavesItsCertificatesUnchecked() throws Exception {
        // The responder must never be asked in this test; asked staying 0 at the end shows it was
        // not.
        Responder responder = new Responder("0");
        X509Certificate trusted = responder.issue("trusted unchecked");
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        X509Certificate system = TestSupport.cert("CN=system unchecked", kp, responder.ca, responder.key.getPrivate(), false,
                "SHA256withRSA", 0, responder.url);
        String id = PrivateKeyInfo.add(null, TestSupport.unique("ocspcheck"), "admin", system, kp.getPrivate(), "sp", "kp");
        // PrivateKeyInfo.add takes no OCSP setting here, so the row's OCSP_INFO is set to 'yes' in
        // the table directly.
        TestSupport.sql("UPDATE CERTS_AND_PRI_KEY SET OCSP_INFO = 'yes' WHERE OBJECT_ID = ?", id);
        // the CA's OCSP policy row deleted, as SCICertAuthority -d does
        SCICertAuthority.delete(authorities.remove(authorities.size() - 1));

        assertEquals(trusted, storeWithOCSP(trusted).getRawCertificate());
        assertEquals(system, PrivateKeyInfo.getInstance(id).getCertificate());
        assertEquals(0, responder.asked.get());
    }

    @Test
    void answersAreKeptForTheirTimeAndNeedTheNonceTheSignerAndTheSizeLimit() throws Exception {
        Responder responder = new Responder("300");
        // With 1000000 as the first argument responses are accepted; with 100 below, the same
        // certificate is refused, matching the size limit in the test's name.
        SCIOCSPRequestBrokerImpl client = SCIOCSPRequestBrokerImpl.getInstance(1000000, 30);
        X509Certificate cert = responder.issue("cached");
        assertTrue(client.isCertificateOK(cert));
        // The second check is answered from the 300-second cache, so asked stays at 1.
        assertTrue(client.isCertificateOK(cert));
        assertEquals(1, responder.asked.get());

        // Each bad setting is restored before the next case, so only one thing is wrong at a time.
        responder.echoNonce = false;
        assertThrows(SCIOCSPException.class, () -> client.isCertificateOK(responder.issue("no nonce")));
        responder.echoNonce = true;
        // A response signed by an unrelated key does not verify against the CA and must raise
        // SCIOCSPException.
        responder.signer = TestSupport.keyPair("RSA", 2048).getPrivate();
        assertThrows(SCIOCSPException.class, () -> client.isCertificateOK(responder.issue("forged")));
        responder.signer = responder.key.getPrivate();
        assertThrows(SCIOCSPException.class,
                () -> SCIOCSPRequestBrokerImpl.getInstance(100, 30).isCertificateOK(cert));
        // With the nonce and signer restored, a new certificate passes again, so the earlier
        // failures did not leave the client unusable.
        assertTrue(client.isCertificateOK(responder.issue("fine")));
    }
}
