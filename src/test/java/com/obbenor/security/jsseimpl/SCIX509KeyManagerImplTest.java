package com.obbenor.security.jsseimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.woodstock.util.frame.cache.CacheManager;

class SCIX509KeyManagerImplTest {

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    @SuppressWarnings("unchecked")
    void storedSystemKeyServesAJdkTlsServer() throws Exception {
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        String name = TestSupport.unique("tls");
        X509Certificate cert = TestSupport.selfSigned("CN=localhost", kp);
        PrivateKeyInfo.add(null, name, "admin", cert, kp.getPrivate(), "store pass", "key pass");
        // the hosting application keeps the system certificates in this cache, by name
        Map<Object, Object> cache = (Map<Object, Object>) CacheManager.getCacheHash()
                .computeIfAbsent("SYSTEM_CERTIFICATE_INFOS", k -> new ConcurrentHashMap<>());
        cache.put(name, PrivateKeyInfo.getInstanceByName(null, name));

        SCIX509KeyManagerImpl km = new SCIX509KeyManagerImpl(name);
        assertTrue(Arrays.asList(km.getServerAliases("RSA", null)).contains(name));

        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(new KeyManager[] {km}, null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.getOutputStream().write(42);
                } catch (Exception e) {
                }
            });
            peer.setDaemon(true);
            peer.start();
            try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                assertEquals(42, client.getInputStream().read());
                assertEquals(cert, client.getSession().getPeerCertificates()[0]);
            }
        }
    }
}
