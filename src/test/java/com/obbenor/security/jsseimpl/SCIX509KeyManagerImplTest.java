/*
 * Starts a JDK TLS server whose only key manager is SCIX509KeyManagerImpl for a stored key. This
 * runs once for OpsKey and once for a newly added key, each time with a client that trusts only
 * that key's certificate. A byte sent by the server must arrive, and the certificate the server
 * presents must be the stored one.
 */
package com.obbenor.security.jsseimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.PrivateKeyInfo;

class SCIX509KeyManagerImplTest {

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void storedSystemKeysServeAJdkTlsServerByName() throws Exception {
        TestSupport.ensureOpsKey();
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        String name = TestSupport.unique("tls");
        PrivateKeyInfo.add(null, name, "admin", TestSupport.selfSigned("CN=localhost", kp), kp.getPrivate(), "store pass",
                "key pass");
        for (String alias : new String[] {"OpsKey", name}) {
            X509Certificate cert = (X509Certificate) PrivateKeyInfo.getInstanceByName(null, alias).getCertificates()[0];
            SCIX509KeyManagerImpl km = new SCIX509KeyManagerImpl(alias);
            assertTrue(Arrays.asList(km.getServerAliases("RSA", null)).contains(alias));

            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(new KeyManager[] {km}, null, null);
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // A key store must be loaded before entries are set; loading null gives an empty one.
            trusted.load(null, null);
            trusted.setCertificateEntry("server", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(trusted);
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);

            // Port 0 takes any free port.
            try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
                Thread peer = new Thread(() -> {
                    // Accepting and writing run on another thread because both ends of the
                    // handshake must progress at the same time; any errors are left to the
                    // client's asserts.
                    try (SSLSocket s = (SSLSocket) server.accept()) {
                        s.getOutputStream().write(42);
                    } catch (Exception e) {
                    }
                });
                // As a daemon, a thread left blocked in accept does not keep the JVM alive.
                peer.setDaemon(true);
                peer.start();
                try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                    assertEquals(42, client.getInputStream().read());
                    assertEquals(cert, client.getSession().getPeerCertificates()[0]);
                }
            }
        }
    }
}
