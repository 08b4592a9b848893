/*
 * Runs the project's SciSocket and SciServerSocket against each other and against plain JDK
 * sockets on loopback ports. keys() builds one CA and one localhost server certificate per class.
 * The JDK side uses them through jdkContext, while su() loads the same JKS bytes and CA PEM into a
 * fresh SciSSLUtil, so both sides present and trust the same chain. Peers block on accept and
 * read, so they run in async threads and hand back results or failures through CompletableFuture,
 * which each test waits on with a timeout. Text goes as CRLF-ended ISO-8859-1 lines through
 * readLine and writeLine.
 */
package com.obbenor.security.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.obbenor.security.TestSupport;

/**
 * TLS and explicit FTPS sockets over loopback: the project's client against JDK peers and an HTTP
 * CONNECT proxy, the FTP data channel, and the project's FTPCMD / HTTP server socket.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SciSocketTest {

    /**
     * One password protects both the store and the server key entry, and both su() and the key
     * manager use it.
     */
    private static final String PASS = "jks pass";
    /**
     * The store is kept as bytes so each su() call can read it from a new stream.
     */
    private static byte[] jks;
    private static String caPem;
    /**
     * Built from the key and trust managers of the same store, so a JDK peer both offers the
     * server chain and accepts certificates issued by the test CA.
     */
    private static SSLContext jdkContext;

    @BeforeAll
    static void keys() throws Exception {
        KeyPair caKey = TestSupport.keyPair("RSA", 2048);
        X509Certificate ca = TestSupport.selfSigned("CN=Test TLS CA", caKey);
        KeyPair serverKey = TestSupport.keyPair("RSA", 2048);
        X509Certificate server = TestSupport.cert("CN=localhost", serverKey, ca, caKey.getPrivate(), false, "SHA256withRSA");
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        // The chain holds the server certificate and the CA, so the server sends both during the
        // handshake.
        ks.setKeyEntry("server", serverKey.getPrivate(), PASS.toCharArray(), new Certificate[] {server, ca});
        // Without this trusted entry, the PKIX trust managers built from the store below would
        // have no anchor for the server certificate.
        ks.setCertificateEntry("ca", ca);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASS.toCharArray());
        jks = out.toByteArray();
        caPem = TestSupport.pem(ca);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        jdkContext = SSLContext.getInstance("TLS");
        jdkContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    /** The project's TLS set-up as a caller makes it. */
    static SciSSLUtil su() throws Exception {
        SciSSLUtil su = new SciSSLUtil();
        su.loadKeyCert(new ByteArrayInputStream(jks), PASS);
        su.loadTrustedRoot(new ByteArrayInputStream(caPem.getBytes(StandardCharsets.US_ASCII)));
        // Protocol and cipher suite come from the security settings, which in the test settings
        // give TLS 1.2 and the suite asserted in the proxy test; initContext then builds the
        // context from everything loaded before it.
        su.setVersion();
        su.setStrongCipherSuite();
        su.initContext();
        return su;
    }

    /** Runs task in a thread of its own (peers block on sockets). */
    static <T> CompletableFuture<T> async(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                // Throwable is caught, not only Exception, so a failed assertion in a peer thread
                // fails the future and shows up when the test calls get.
                result.completeExceptionally(e);
            }
        });
        // Daemon threads let the JVM exit even if a peer is still blocked on accept or read after
        // its test is done.
        t.setDaemon(true);
        t.start();
        return result;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the LF is consumed, because a TLS handshake can
        // start on the same socket right after a line, as in ftpServer. A CR anywhere in the line
        // is dropped, so "220 ready\r\n" gives "220 ready".
        for (int b = in.read(); b != '\n'; b = in.read()) {
            // At end of stream a partial line is still returned, so "ab" followed by EOF gives
            // "ab"; only an immediate EOF gives null, which ends the echo loops.
            if (b < 0)
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    static String ask(InputStream in, OutputStream out, String line) throws IOException {
        writeLine(out, line);
        return readLine(in);
    }

    static String ask(SciSocket s, String line) throws IOException {
        return ask(s.getInputStream(), s.getOutputStream(), line);
    }

    /** Answers each line with prefix + line until the peer closes. */
    static void echo(InputStream in, OutputStream out, String prefix) throws IOException {
        for (String line = readLine(in); line != null; line = readLine(in))
            writeLine(out, prefix + line);
    }

    /** The same on a SciSocket, taking its streams for each line as a server does. */
    static void echo(SciSocket s, String prefix) throws IOException {
        for (String line = readLine(s.getInputStream()); line != null; line = readLine(s.getInputStream()))
            writeLine(s.getOutputStream(), prefix + line);
    }

    static SSLSocket jdkTls(Socket plain, boolean client) throws IOException {
        // Layers TLS over the plain socket that is already connected, so the clear-text FTP
        // exchange and the handshake share one connection; autoClose true makes closing the TLS
        // socket close the plain one too.
        SSLSocket s = (SSLSocket) jdkContext.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true);
        s.setUseClientMode(client);
        return s;
    }

    @Test
    void httpClientRunsTlsWithTheSettingsDirectAndThroughAProxy() throws Exception {
        List<String> sessions = new CopyOnWriteArrayList<>();
        List<String> proxyHeaders = new CopyOnWriteArrayList<>();
        try (SSLServerSocket tls = (SSLServerSocket) jdkContext.getServerSocketFactory().createServerSocket(0);
                ServerSocket proxy = new ServerSocket(0)) {
            async(() -> {
                // Two connections arrive here: the direct one first, then the one the proxy opens
                // for the tunnel.
                for (int i = 0; i < 2; i++) {
                    try (SSLSocket s = (SSLSocket) tls.accept()) {
                        s.startHandshake();
                        sessions.add(s.getSession().getProtocol() + " " + s.getSession().getCipherSuite());
                        echo(s.getInputStream(), s.getOutputStream(), "echo ");
                    }
                }
                return null;
            });
            async(() -> {
                try (Socket c = proxy.accept()) {
                    StringBuilder head = new StringBuilder();
                    // The CONNECT header ends at the empty line, and each header line is kept with
                    // an LF for the assertions.
                    for (String l = readLine(c.getInputStream()); !l.isEmpty(); l = readLine(c.getInputStream()))
                        head.append(l).append('\n');
                    proxyHeaders.add(head.toString());
                    // The request line looks like "CONNECT localhost:port HTTP/1.x", so the second
                    // space-separated token is host:port, and the part after its colon is the TLS
                    // server's port.
                    String target = head.toString().split(" ")[1];
                    try (Socket t = new Socket("localhost", Integer.parseInt(target.split(":")[1]))) {
                        // writeLine adds its own CRLF, so the status line is followed by an empty
                        // line, which ends the response header.
                        writeLine(c.getOutputStream(), "HTTP/1.0 200 Connection established\r\n");
                        // One pump runs in each direction; the pump that is returned ends when the
                        // client side closes, and try-with-resources then closes both sockets.
                        async(() -> t.getInputStream().transferTo(c.getOutputStream()));
                        return c.getInputStream().transferTo(t.getOutputStream());
                    }
                }
            });

            SciSocket direct = new SciSocket("localhost", tls.getLocalPort(), true, su(), "HTTP");
            assertEquals("echo hello", ask(direct, "hello"));
            direct.close();

            // The same TLS server, this time reached through a CONNECT tunnel on the proxy with
            // basic credentials.
            SciSocket tunnel = new SciSocket("localhost", tls.getLocalPort(), true, su(), "HTTP", 0, "localhost",
                    proxy.getLocalPort(), "user", "secret");
            assertEquals("echo through the proxy", ask(tunnel, "through the proxy"));
            tunnel.close();
        }
        // TLSProtocol=tls1.2 and StrongCipherSuite of the test settings, against a JDK peer that offers more
        assertEquals(List.of("TLSv1.2 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLSv1.2 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"), sessions);
        String head = proxyHeaders.get(0);
        assertTrue(head.startsWith("CONNECT localhost:"), head);
        // The expected header holds the base64 of "user:secret" after the scheme word, written the
        // way the client writes it.
        assertTrue(head.contains("Proxy-Authorization: basic "
                + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8))), head);
    }

    @Test
    void fipsModeKeepsTheTls12OfTheStrictSecurityMode() throws Exception {
        // The child JVM runs main below with FIPS mode on, security mode 3 and no TLSProtocol;
        // main's echo prefix carries the negotiated protocol, so the output shows which version
        // was chosen.
        TestSupport.Run run = TestSupport.runWith(TestSupport.settingsCopy(Map.of("security",
                Map.of("FIPSMode", "true", "SECURITY_MODE", "3", "TLSProtocol", ""))), null, SciSocketTest.class.getName());
        assertTrue(run.output.contains("echo TLSv1.2 hello"), run.output);
    }

    /** Run by fipsModeKeepsTheTls12OfTheStrictSecurityMode: a TLS client against a JDK peer. */
    public static void main(String[] args) throws Exception {
        keys();
        try (SSLServerSocket tls = (SSLServerSocket) jdkContext.getServerSocketFactory().createServerSocket(0)) {
            async(() -> {
                try (SSLSocket s = (SSLSocket) tls.accept()) {
                    s.startHandshake();
                    echo(s.getInputStream(), s.getOutputStream(), "echo " + s.getSession().getProtocol() + " ");
                }
                return null;
            });
            SciSocket client = new SciSocket("localhost", tls.getLocalPort(), true, su(), "HTTP");
            System.out.println(ask(client, "hello"));
            client.close();
        }
    }

    /** A JDK FTPS server that refuses AUTH TLS, and AUTH SSL too unless sslAllowed. */
    static CompletableFuture<List<String>> ftpServer(ServerSocket ss, boolean sslAllowed) {
        return async(() -> {
            // Records each command line the client sends before the echo phase, in order, for the
            // tests to compare.
            List<String> seen = new ArrayList<>();
            try (Socket plain = ss.accept()) {
                InputStream in = plain.getInputStream();
                OutputStream out = plain.getOutputStream();
                writeLine(out, "220 ready");
                seen.add(readLine(in));
                // Refusing AUTH TLS with 504 makes the client send AUTH SSL next, which is the
                // second line read.
                writeLine(out, "504 not TLS");
                seen.add(readLine(in));
                writeLine(out, sslAllowed ? "234 AUTH SSL OK." : "534 no security");
                if (sslAllowed) {
                    // The server end of the FTP connection plays the TLS server on the same
                    // socket, right after sending 234.
                    SSLSocket s = jdkTls(plain, false);
                    in = s.getInputStream();
                    out = s.getOutputStream();
                    seen.add(readLine(in));
                    writeLine(out, "200 PBSZ=0");
                    seen.add(readLine(in));
                    writeLine(out, "200 protection private");
                }
                // Later commands are answered with "200 " before their own text, so NOOP gets "200
                // NOOP"; the list is returned only after the client closes.
                echo(in, out, "200 ");
            }
            return seen;
        });
    }

    @Test
    void ftpCommandClientFallsBackToAuthSslOrStaysClearWhenSecurityIsRefused() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            CompletableFuture<List<String>> server = ftpServer(ss, true);
            SciSocket client = new SciSocket("localhost", ss.getLocalPort(), true, su(), "FTPCMD");
            assertEquals("200 NOOP", ask(client, "NOOP"));
            client.close();
            // AUTH TLS came first, AUTH SSL after the 504, then PBSZ 0 and PROT P over the
            // encrypted channel.
            assertEquals(List.of("AUTH TLS", "AUTH SSL", "PBSZ 0", "PROT P"), server.get(20, TimeUnit.SECONDS));

            // refused: with security optional the connection stays clear, with security required it fails
            server = ftpServer(ss, false);
            client = new SciSocket("localhost", ss.getLocalPort(), false, su(), "FTPCMD");
            assertEquals("200 NOOP", ask(client, "NOOP"));
            client.close();
            assertEquals(List.of("AUTH TLS", "AUTH SSL"), server.get(20, TimeUnit.SECONDS));

            server = ftpServer(ss, false);
            // A refusing server is started so the constructor has a peer to negotiate with;
            // because security is required, the 534 makes the constructor throw.
            assertThrows(SciSSLException.class, () -> new SciSocket("localhost", ss.getLocalPort(), true, su(), "FTPCMD"));
        }
    }

    @Test
    void dataChannelRunsTlsBetweenTheServerConnectedAndTheClientAcceptedSide() throws Exception {
        SciServerSocket listener = new SciServerSocket(0);
        // the FTP server connects to the client's data port and plays the TLS server
        CompletableFuture<String> serverSide = async(() -> {
            SciSocket s = new SciSocket("localhost", listener.getLocalPort(), true, su());
            String upload = ask(s, "file from the server");
            s.close();
            return upload;
        });
        // The accepted socket is wrapped as the client side of the data channel, and the listener
        // is closed after this single accept.
        SciSocket clientSide = new SciSocket(listener.accept(), true, su());
        listener.close();

        assertEquals("file from the server", readLine(clientSide.getInputStream()));
        writeLine(clientSide.getOutputStream(), "file from the client");
        // The server side reads the client's line and then closes, so the next read ends with
        // null.
        assertNull(readLine(clientSide.getInputStream()));
        clientSide.close();
        assertEquals("file from the client", serverSide.get(20, TimeUnit.SECONDS));
    }

    @Test
    void ftpsServerNegotiatesWithTwoOwnClientsThatKeepTheirOwnStreams() throws Exception {
        SciServerSocket server = new SciServerSocket("FTPCMD", 0, su(), true, "220 test server ready");
        List<CompletableFuture<Boolean>> sessions = new CopyOnWriteArrayList<>();
        CompletableFuture<Object> acceptor = async(() -> {
            for (int i = 1; i <= 2; i++) {
                // Each accepted session gets its own thread, since sslHandshake and echo block on
                // the client.
                SciSocket s = server.accept();
                String prefix = i + ": ";
                sessions.add(async(() -> {
                    // The first line the client sends after the greeting goes to sslHandshake,
                    // which returns whether the session became secure.
                    boolean secure = s.sslHandshake(readLine(s.getInputStream()));
                    echo(s, prefix);
                    s.close();
                    return secure;
                }));
            }
            return null;
        });
        // Each constructor returns only after the server session has answered its negotiation, so
        // one is accepted first and gets the prefix "1: ", and two gets "2: ".
        SciSocket one = new SciSocket("localhost", server.getLocalPort(), true, su(), "FTPCMD");
        SciSocket two = new SciSocket("localhost", server.getLocalPort(), true, su(), "FTPCMD");
        // Waiting for the acceptor makes sure both sessions are in the list before they are read
        // by index.
        acceptor.get(20, TimeUnit.SECONDS);
        server.close();

        writeLine(one.getOutputStream(), "from one");
        writeLine(two.getOutputStream(), "from two");
        // The replies are read in the opposite order to the writes, so each socket must be reading
        // from its own stream.
        assertEquals("2: from two", readLine(two.getInputStream()));
        assertEquals("1: from one", readLine(one.getInputStream()));
        one.close();
        // Closing one ends its echo loop and completes its session, while two still answers
        // afterwards.
        assertTrue(sessions.get(0).get(20, TimeUnit.SECONDS));
        assertEquals("2: still here", ask(two, "still here"));
        two.close();
        assertTrue(sessions.get(1).get(20, TimeUnit.SECONDS));
    }

    @Test
    void ftpsServerChallengesClearCommandsAndHttpServerAcceptsTls() throws Exception {
        SciServerSocket ftp = new SciServerSocket("FTPCMD", 0, su(), true, "220 test server ready");
        CompletableFuture<Boolean> session = async(() -> {
            SciSocket s = ftp.accept();
            return s.sslHandshake(readLine(s.getInputStream()));
        });
        // A plain JDK socket plays the client, so the server's clear-text replies can be checked
        // line by line.
        try (Socket plain = new Socket("localhost", ftp.getLocalPort())) {
            InputStream in = plain.getInputStream();
            OutputStream out = plain.getOutputStream();
            assertEquals("220 test server ready", readLine(in));
            // USER before AUTH is refused with 500.
            assertEquals("500 Secure connection is required", ask(in, out, "USER me"));
            // lower-case commands are answered like upper-case ones
            assertEquals("234 tls OK.", ask(in, out, "auth tls"));
            // After the 234 reply, the same connection becomes a TLS client socket.
            SSLSocket tls = jdkTls(plain, true);
            assertEquals("200 PBSZ 0 OK.", ask(tls.getInputStream(), tls.getOutputStream(), "pbsz 0"));
            // the JDK client offers TLS 1.3 too; the server keeps to TLSProtocol=tls1.2
            assertEquals("TLSv1.2", tls.getSession().getProtocol());
            assertEquals("200 PROT  p OK.", ask(tls.getInputStream(), tls.getOutputStream(), "prot p"));
            // sslHandshake returns true for this sequence of AUTH, PBSZ and PROT.
            assertTrue(session.get(20, TimeUnit.SECONDS));
        }
        ftp.close();

        SciServerSocket http = new SciServerSocket("HTTP", 0, su(), true, null);
        async(() -> {
            SciSocket s = http.accept();
            // The server answers each request line by repeating it after "HTTP/1.1 ", so one round
            // trip shows TLS data flowing both ways.
            echo(s, "HTTP/1.1 ");
            s.close();
            return null;
        });
        SciSocket client = new SciSocket("localhost", http.getLocalPort(), true, su(), "HTTP");
        assertEquals("HTTP/1.1 GET / HTTP/1.1", ask(client, "GET / HTTP/1.1"));
        client.close();
        http.close();
    }
}
