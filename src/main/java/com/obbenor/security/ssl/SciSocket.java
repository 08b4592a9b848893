package com.obbenor.security.ssl;

import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Implements secure and non-secure socket for FTP/HTTP
 */
public class SciSocket extends SciVirtualSocket {

    //
    // Instance variables
    //
    private String host = null;
    private int port = 0;
    private FtpProtReply line = null;
    private int localPortNumber = 0;
    private InputStream secureIS = null;
    private OutputStream secureOS = null;
    // Sets to true if "AUTH" has been received
    private boolean authSeen = false;
    // Sets to true if "PROT" has been received
    private boolean protSeen = false;
    // Sets to true if "PBSZ" has been received
    private boolean pbszSeen = false;
    private Class[] argsClass = {String.class};
    private static final String SOCKET_NULL = "Socket is null in SciSocket Constructor";
    private static final String INVALID_TYPE = "Invalid Socket type is specified for SciSocket Constructor";
    private static final String SSL_UTIL_NULL = "Input SSL Utility is null!";
    private static final String SECURE_CONNECTION_NOT_SUPPORTED = "Secure connection is not supported!";
    private static final String SSL_SOCKET_NULL = "SSL Socket not set!";
    private String cmdReceived = null;


    /**
     * Protected constructor
     */
    protected SciSocket() {

        if (LogService.out.debug)
            logDebug("Constructor :creating SciSocket() with no parameters.");

        cmdReceived = null;

    }

    public SciSocket(String host, int port, boolean requireSecure, SciSSLUtil su, String socketType)
            throws SciSSLException, IOException, UnknownHostException {

        this(host, port, requireSecure, su, socketType, (String) null, -1);

    }

    public SciSocket(String host, int port, boolean requireSecure, SciSSLUtil su, String socketType, int portNumber)
            throws SciSSLException, IOException, UnknownHostException {

        this(host, port, requireSecure, su, socketType, (String) null, portNumber);

    }


    /**
     * Creates a secure socket if necessary.
     *
     * @param host          hostname
     * @param port          port
     * @param requireSecure true(secure), false(non-secure)
     * @param su            SciSSLUtil
     * @param socketType    Socket type
     * @param localHost     String: localHost
     * @param portNumber    portnumber
     * @throws SciSSLException
     * @throws IOException
     */
    public SciSocket(String host, int port, boolean requireSecure, SciSSLUtil su, String socketType,
                     String localHost, int portNumber)
            throws SciSSLException, IOException, UnknownHostException {

        if (LogService.out.debug)
            logDebug("Constructor :creating SciSocket(): host: " + host + " port: " + port +
                    " requireSecure: " + requireSecure + " SciSSLUtil: " + su +
                    " socketType: " + socketType + " localhost: " + localHost + " portNumber: " + portNumber);

        // The proxy constructors and the host/port constructors do not call this one, so each sets
        // these fields itself and none logs through this path.
        this.host = host;
        this.port = port;
        localPortNumber = portNumber;
        this.su = su;
        type = socketType;
        this.requireSecure = requireSecure;
        // Checked before any connection is opened, so this failure never leaves a socket behind.
        if (requireSecure && su == null) {
            throw new SciSSLException(SSL_UTIL_NULL);
        }

        /*  Create general socket */
        try {
            // Binding choice: an explicit local address wins; otherwise a port above -1 binds that
            // port on the local host; -1 from the shorter constructors gives an unbound socket
            // with an ephemeral local port.
            if (localHost != null) {
                socket = new Socket(host, port, InetAddress.getByName(localHost), localPortNumber);
            }
            else if (localPortNumber > -1) {
                socket = new Socket(host, port, InetAddress.getLocalHost(), localPortNumber);
            }
            else {
                socket = new Socket(host, port);
            }
        }
        catch (UnknownHostException ue) {
            // Connection failures keep their own type; only other exceptions are wrapped in
            // SciSSLException.
            throw ue;
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (Exception e) {
            throw new SciSSLException(e.getMessage());
        }
        if (socket == null) {
            throw new SciSSLException(SOCKET_NULL);
        }

        /* Creates a secure socket */
        if (su != null) {
            // FTPCMD negotiates AUTH, PBSZ and PROT first and sets secureActive itself; FTPDATA
            // and HTTP start the client handshake at once.
            if (type.equalsIgnoreCase("FTPCMD")) {
                //The negotiation on the Secure or clear connection must happen
                //on the command channel.
                createFtpSSLCommandSocket();
            }
            else if (type.equalsIgnoreCase("FTPDATA") || type.equalsIgnoreCase("HTTP")) {
                createSecureSocket();
                secureActive = true;
            }
            else {
                // The plain socket opened above stays open when this is thrown.
                throw new SciSSLException(INVALID_TYPE);
            }
        }
    }

    /**
     * Constructor for Client-Accepted FTP Data Channel
     */
    public SciSocket(SciSocket sciSocket, boolean requireSecure, SciSSLUtil su)
            throws SciSSLException, IOException, UnknownHostException {

        if (LogService.out.debug)
            logDebug("Constructor :creating SciSocket(): SciSocket: " + sciSocket +
                    " requireSecure: " + requireSecure + " SciSSLUtil: " + su);

        /* Get the Socket */
        socket = sciSocket.getSocket();
        // The wrapped SciSocket's streams, security state and command fields are not carried over;
        // only its raw socket is shared.
        this.su = su;
        type = "FTPDATA";
        this.requireSecure = requireSecure;
        if (requireSecure && su == null) {
            throw new SciSSLException(SSL_UTIL_NULL);
        }

        /*  Retrieve peer info from socket  */
        port = socket.getPort();
        // getHostName may do a reverse lookup, so host can be a name even when the peer connected
        // by address.
        InetAddress iAdd = socket.getInetAddress();
        host = iAdd.getHostName();

        /* Create secure socket if necessary */
        if (su != null) {
            // Here the mere presence of su decides encryption; requireSecure only checks that su
            // is present.
            createSecureSocket();
            secureActive = true;
        }

    }

    /**
     * Constructor for Server-Connected FTP Data Channel.
     * Creates a socket, and if the secure data channel is reqired then the Socket
     * will be made secure.
     *
     * @param host
     * @param port
     * @param requireSecure
     * @param su
     */
    public SciSocket(String host, int port,
                     boolean requireSecure, SciSSLUtil su)
            throws SciSSLException, IOException, UnknownHostException {

        if (LogService.out.debug)
            logDebug("Constructor :creating SciSocket(): host: " + host + " port: " + port +
                    " requireSecure: " + requireSecure + " SciSSLUtil: " + su);

        this.host = host;
        this.port = port;
        this.su = su;
        this.requireSecure = requireSecure;
        this.type = "FTPDATA";

        // Unlike the general constructor, the connection is opened before the su check, so a
        // failed check throws with the socket already connected.
        socket = new Socket(host, port);
        if (requireSecure && su == null) {
            throw new SciSSLException(SSL_UTIL_NULL);
        }

        /* Perform the server side SSL handshake */
        if (requireSecure) {
            // This side plays the server in the TLS handshake even though it opened the
            // connection.
            createSSLServerSocket();
            secureActive = true;
        }
    }

    /**
     * This method will connect to the proxy server and will get
     * an output stream to send tunnel request, then get the reply
     * from proxy server in order to determine whether trasfer should proceed or not.
     *
     * @param host
     * @param port
     * @param requireSecure
     * @param su
     * @param socketType
     * @param plPort
     * @param phost
     * @param pport
     * @param proxyUser
     * @param proxyPassWd
     * @exception UnknownHostException
     * @exception SciSSLException
     * @exception IOException
     */
    public SciSocket(String host, int port, boolean requireSecure, SciSSLUtil su, String socketType,
                     int plPort, String phost, int pport,
                     String proxyUser, String proxyPassWd)
            throws SciSSLException, IOException, UnknownHostException {

        this.host = host;
        this.port = port;
        this.su = su;
        this.requireSecure = requireSecure;
        this.type = socketType;
        // With no proxy host no socket is created at all; socket stays null and every accessor
        // then throws SOCKET_NULL.
        if (phost != null) {
            socket = new Socket(phost, pport, InetAddress.getLocalHost(), plPort);
            tunnel(proxyUser, proxyPassWd);
        }
    }

    /**
     * Asks the proxy on socket for a tunnel to host and port, then starts TLS through it when
     * required. On any failure the proxy socket is closed before the exception leaves.
     */
    private void tunnel(String proxyUser, String proxyPassWd) throws SciSSLException, IOException {
        boolean tunnelled = false;
        try {
            // The tunnel must be confirmed before TLS starts, because the handshake bytes have to
            // reach the target host, not the proxy.
            doTHandshake(socket, host, port, proxyUser, proxyPassWd);
            // Both flags are needed here: requireSecure with a null su yields a plain tunnel
            // instead of an exception.
            if (requireSecure && su != null) {
                createSecureSocket();
                secureActive = true;
            }
            tunnelled = true;
        }
        finally {
            if (!tunnelled)
                socket.close();
        }
    }

    /**
     * This method will connect to the proxy server and will get
     * an output stream to send tunnel request, then get the reply
     * from proxy server in order to determine whether trasfer should proceed or not.
     *
     * @param host
     * @param port
     * @param requireSecure
     * @param su
     * @param socketType
     * @param plAddr
     * @param plPort
     * @param phost
     * @param pport
     * @param proxyUser
     * @param proxyPassWd
     * @exception UnknownHostException
     * @exception SciSSLException
     * @exception IOException
     */
    public SciSocket(String host, int port, boolean requireSecure, SciSSLUtil su, String socketType,
                     String plAddr, int plPort, String phost, int pport,
                     String proxyUser, String proxyPassWd)
            throws SciSSLException, IOException, UnknownHostException {

        this.host = host;
        this.port = port;
        this.su = su;
        this.requireSecure = requireSecure;
        this.type = socketType;
        if (phost != null) {
            // Same as the previous constructor except that the local bind address is resolved from
            // plAddr.
            socket = new Socket(phost, pport, InetAddress.getByName(plAddr), plPort);
            tunnel(proxyUser, proxyPassWd);
        }
    }

    /**
     * To Encode and return a base64 string
     *
     * @param encodeS
     * @return java.lang.String
     * @exception IOException
     */
    public String ebase64(String encodeS) throws IOException {
        // Any failure of the encoder is rethrown as IOException, so callers see only the I/O type.
        String encS = "";
        try {
            Base64 base64 = new Base64();
            encS = base64.encode(encodeS);
        }
        catch (Exception e) {
            throw new IOException(e.getMessage());
        }

        return encS;
    }

    /*
     * Do the HTTP tunnel handshake
     * How this works.
     *
     * 1. Sends message to the proxy to tunnel util to the host - port
     * + {"CONNECT %s:%d HTTP/1.0\r\n"} +{"Host: %s:$d\r\n"}
     * 2. Parse the reponse for a 200 success
     *
     */
    public void doTHandshake(Socket comm, String host, int port, String uid, String password)
            throws IOException {
        OutputStream ost = comm.getOutputStream();
        byte[] buf = null;
        String uAuth = null;
        String msg = null;
        int l = 0;
        int eolCount = 0;
        boolean headerDone = false;
        String reply = null;

        // A user with no password is still sent as "user:" so the credential always has the colon
        // separator.
        if (uid != null) {
            if (password == null)
                password = "";
            uAuth = ebase64(uid + ":" + password);
        }

        if (LogService.out.debug)
            logDebug("Proxy authorization " + (uAuth == null ? "not set" : "set"));

        // The request ends with an empty line; without it the proxy keeps waiting for more
        // headers.
        if (uAuth == null) {
            msg =
                    "CONNECT " + host + ":" + port + " HTTP/1.0\r\n" +
                            "Host: " + host + ":" + port + "\r\n" +
                            "\r\n";

        }
        else {

            msg =
                    "CONNECT " + host + ":" + port + " HTTP/1.0\r\n" +
                            "Host: " + host + ":" + port + "\r\n" +
                            "Proxy-Authorization: basic " + uAuth + "\r\n" +
                            "\r\n";
        }

        try {
            buf = msg.getBytes("ASCII7");
        }
        catch (java.io.UnsupportedEncodingException e) {
            // Not much we can do with this, fall back to the default charset
            buf = msg.getBytes();
        }
        ost.write(buf);
        ost.flush();

        // Only the first 255 bytes of the status line are kept; longer lines are cut, not
        // rejected.
        buf = new byte[255];
        InputStream in = comm.getInputStream();

        // Read until a blank line ends the headers; only the status line is kept
        while (eolCount < 2) {
            int i = in.read();
            if (i < 0)
                throw new IOException("Unexpected EOF.");
            // eolCount counts line feeds in a row, with carriage returns ignored, so two in a row
            // mark the blank line that ends the headers.
            if (i == '\n') {
                headerDone = true;
                eolCount++;
            }
            else if (i != '\r') {
                eolCount = 0;
                // After the first line feed headerDone stops storing, so header lines are read and
                // dropped.
                if (!headerDone && l < buf.length) {
                    buf[l++] = (byte) i;
                }
            }
        }

        try {
            reply = new String(buf, 0, l, "ASCII7");
        }
        catch (java.io.UnsupportedEncodingException e) {
            // Not much we can do here, just use the default charset
            reply = new String(buf, 0, l);
        }

        if (LogService.out.debug)
            logDebug("The reply is " + reply);

        // The minor version digit and the space after it are skipped without checking, e.g.
        // "HTTP/1.0 200 Connection established" leaves "200 Connection established".
        final String head = "HTTP/1.";
        String eMsg = "Failed to tunnel through proxy server.";

        // Needs at least 9 characters, e.g. "HTTP/1.1 ", or substring would throw.
        if (reply == null || reply.length() < head.length() + 2)
            throw new IOException(eMsg);

        String sHead = reply.substring(head.length() + 2);
        if (sHead == null)
            throw new IOException(eMsg);

        sHead = sHead.trim();
        // Only status 200 followed by a space counts; any other 2xx code is a failure.
        if (reply.startsWith(head) && sHead.startsWith("200 ")) {
            if (LogService.out.debug)
                logDebug("End of ssl socket");
            return;
        }
        else {
            throw new IOException(eMsg + ". Proxy returns \"" + reply + "\"");
        }
    }

    /**
     * Constructor for Server-Connected FTP Data Channel with specified local port.
     * Creates a socket, and if the secure data channel is reqired then the Socket
     * will be made secure.
     *
     * @param host
     * @param port
     * @param requireSecure
     * @param su
     */
    public SciSocket(String host, int port,
                     boolean requireSecure, SciSSLUtil su, int portNumber)
            throws SciSSLException, IOException, UnknownHostException {

        if (LogService.out.debug)
            logDebug("Constructor :creating SciSocket(): host: " + host + " port: " + port +
                    " requireSecure: " + requireSecure +
                    " SciSSLUtil: " + su + " portNumber: " + portNumber);
        this.host = host;
        this.port = port;
        this.su = su;
        localPortNumber = portNumber;
        this.requireSecure = requireSecure;
        this.type = "FTPDATA";
        // portNumber is always bound on the local host address; there is no unbound fallback here
        // as in the general constructor.
        socket = new Socket(host, port, InetAddress.getLocalHost(), portNumber);
        if (requireSecure && su == null) {
            throw new SciSSLException(SSL_UTIL_NULL);
        }

        /* Perform the server side SSL handshake */
        if (requireSecure) {
            createSSLServerSocket();
            secureActive = true;
        }
    }


    /**
     * Creates socket secure if necessary
     */
    private void createSecureSocket() throws IOException, SciSSLException {
        is = socket.getInputStream();
        // The plain streams are cached before the handshake; getInputStream and getOutputStream
        // ignore them once secureActive is set.
        os = socket.getOutputStream();
        // su holds one TLS socket at a time, so this connection keeps its own TLS streams.
        synchronized (su) {
            su.createClientConnection(socket, host, port);
            secureIS = su.getSSLInputStream();
            secureOS = su.getSSLOutputStream();
        }
    }

    /**
     * Performs server side SSL handshake
     */
    void createSSLServerSocket() throws IOException, SciSSLException {

        synchronized (su) {
            su.createServerConnection(socket, host, port);
            secureIS = su.getSSLInputStream();
            secureOS = su.getSSLOutputStream();
        }
    }

    /**
     * Set socket peer
     *
     * @param socket Socket
     */
    void setSocket(Socket socket) {
        // A stream failure is only printed; the socket is still replaced and is and os keep their
        // earlier values.
        this.socket = socket;
        try {
            is = this.socket.getInputStream();
            os = this.socket.getOutputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns Socket
     */
    private Socket getSocket() {
        return socket;
    }

    /**
     * Returns SciSocket object
     */
    public SciSocket getSciSocket() {
        return this;
    }

    /**
     * Get cmdReceived
     *
     * @return String
     */
    public String getCmdRcvd() {
        return cmdReceived;
    }

    /**
     * Reset cmdReceived
     */
    public void resetCmdRcvd() {
        cmdReceived = null;
    }

    /**
     * Set cmdReceived
     *
     * @param cmdReceived String
     */
    protected void setCmdRcvd(String cmdReceived) {
        this.cmdReceived = cmdReceived;
    }

    /**
     * Sets secureActive flag
     *
     * @param flag
     */
    @Override
    public void setSecureActive(boolean flag) {
        secureActive = flag;
    }

    /**
     * Sets input stream
     *
     * @param InputStream
     */
    public void setInput(InputStream inputStream) {
        is = inputStream;
    }

    /**
     * Sets output stream
     *
     * @param OutputStream
     */
    public void setOutput(OutputStream outputStream) {
        os = outputStream;
    }

    /**
     * Returns InputStream
     */
    public InputStream getInputStream() throws IOException {

        // secureActive takes precedence over a cached or injected plain stream; the plain stream
        // is fetched once and cached.
        if (secureActive)
            return secureIS;
        else if (is != null)
            return is;
        else if (socket == null)
            throw new IOException(SOCKET_NULL);

        is = socket.getInputStream();
        return is;
    }

    /**
     * Returns OutputStream
     */
    public OutputStream getOutputStream()
            throws IOException {

        // Same precedence and caching as getInputStream.
        if (secureActive)
            return secureOS;
        else if (os != null)
            return os;
        else if (socket == null)
            throw new IOException(SOCKET_NULL);

        os = socket.getOutputStream();
        return os;
    }

    /**
     * Set Socket read timeout value
     */
    public void setSoTimeout(int timeout)
            throws IOException, SocketException {
        if (socket == null)
            throw new IOException(SOCKET_NULL);
        socket.setSoTimeout(timeout);
    }

    /**
     * Retrieve local port
     */
    public int getLocalPort()
            throws IOException {
        if (socket == null)
            throw new IOException(SOCKET_NULL);
        return socket.getLocalPort();
    }

    /**
     * Retrieve local inetaddress
     */
    public InetAddress getLocalAddress()
            throws IOException {
        if (socket == null)
            throw new IOException(SOCKET_NULL);
        return socket.getLocalAddress();
    }

    /**
     * Retrieve peer port
     */
    public int getPort()
            throws IOException {
        if (socket == null)
            throw new IOException(SOCKET_NULL);
        return socket.getPort();
    }

    /**
     * Retrieve peer inetaddress
     */
    public InetAddress getInetAddress()
            throws IOException {
        if (socket == null)
            throw new IOException(SOCKET_NULL);
        return socket.getInetAddress();
    }

    /**
     * Close streams and socket
     */
    public void close() throws IOException {

        // Each resource is closed in its own try so one failure does not leave the rest open;
        // fields are nulled either way, so a second close skips them.
        try {
            // Closing the TLS output stream closes this connection's TLS socket.
            if (secureActive)
                secureOS.close();
        }
        catch (IOException ioe) {
            su = null;
        }
        try {
            if (is != null) {
                is.close();
                is = null;
            }
        }
        catch (IOException ioe) {
            is = null;
        }
        try {
            if (os != null) {
                os.close();
                os = null;
            }
        }
        catch (IOException ioe) {
            os = null;
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
        catch (IOException ioe) {
            socket = null;
        }
    }

    /**
     * Check reply type of line for error.
     */
    private void checkRecvLine(FtpProtReply line)
            throws FtpSSLError {
        if (LogService.out.debug)
            logDebug("checkRecvLine: Received from server " + line.getCode() +
                    " " + line.getMessage());
        // A type 5 reply becomes FtpSSLError; every other type is accepted.
        if (line.getType() == 5) {
            if (LogService.out.debug)
                logDebug("checkRecvLine: Received Error!!!!");
            throw new FtpSSLError(line.getCode() + " " + line.getMessage());
        }
    }

    /**
     * FTP Client connects. Client requests AUTH. Server replies to client.
     * Wait for negotiation on socket to happen on the Command Channel
     */
    private void createFtpSSLCommandSocket()
            throws IOException, SciSSLException {
        // Uses the plain streams since TLS has not started; the server greeting is read and
        // checked before AUTH is sent.
        try {
            is = socket.getInputStream();
            os = socket.getOutputStream();
            final String CMDTLS = "AUTH TLS";
            final String CMDSSL = "AUTH SSL";
            //Since the connection is not ready yet, use reader and writer
            ssr = new SciSendRecv("FTP", is, os);
            line = (FtpProtReply) ssr.readReply();
            checkRecvLine(line);
            // Any failure of AUTH TLS, including an error reply, falls back to AUTH SSL.
            try {
                line = (FtpProtReply) ssr.command(CMDTLS);
                checkRecvLine(line);
            }
            catch (Exception ee) {
                line = (FtpProtReply) ssr.command(CMDSSL);
                checkRecvLine(line);
            }
        }
        catch (FtpSSLError ssle) {
            // When security is optional a refused AUTH is swallowed and the connection stays clear.
            if (requireSecure) {
                throw new SciSSLException(SECURE_CONNECTION_NOT_SUPPORTED);
            }
            return;
        }

        su.setTruster(host);

        //kick off SSL negotiation on the SSL connection
        createSecureSocket();

        // From here the command reader and writer must use the TLS streams, since the peer now
        // expects encrypted commands.
        try {
            is = secureIS;
            os = secureOS;

            //Now that we have the secure channels, use those
            ssr.setInput(is);
            ssr.setOutput(os);
            //send required commands to the server
            line = (FtpProtReply) ssr.command("PBSZ 0");
            checkRecvLine(line);
            line = (FtpProtReply) ssr.command("PROT P");
            checkRecvLine(line);
        }
        catch (Exception e) {
            throw new SciSSLException(e.getMessage());
        }
        secureActive = true;
    }

    /**
     * FTP Server recvs data and runs this method.
     * This method checks for the AUTH command.
     * If AUTH is received, it sends a 234 response and waits for PBSZ and PROT commands.
     * If requireSecure is set and no AUTH is seen, the server challenges the client to perform
     * a secure connection.
     * The challenge is sent a maximum of 3 times.
     * If the 3 times expires and AUTH is still not seen, false is returned.
     */
    public boolean sslHandshake(String cmdRcvd) throws IOException, SciSSLException {

        if (LogService.out.debug)
            logDebug("sslHandshake: cmdRcvd: " + cmdRcvd);

        //make a ftp protcol command
        FtpProtCmd protcmd = new FtpProtCmd(cmdRcvd);

        //create the class used to write and read to the connection
        ssr = new SciSendRecv("FTP",
                getInputStream(),
                getOutputStream());

        // Sends a reply if necessary, or returns false
        String reply = null;

        //go into AUTH loop until AUTH is received
        while (!authSeen) {

            // Only reached with the first command or with the AUTH that ended the challenge loop
            // below.
            if (protcmd.cmd.equalsIgnoreCase("AUTH")) {
                /*if AUTH is received, send a response*/
                try {
                    // Any failure of the reflective call is answered with a 500 reply; authSeen
                    // then stays false.
                    reply = getReply(protcmd);
                }
                catch (Exception e) {
                    reply = "500 Secure connection is required";
                }
                //send the negotiation response
                ssr.reply(reply);
                // The reply goes out on the clear streams before the switch; setSSLSocket then
                // puts the TLS streams into is and os.
                setSSLSocket();
                ssr.setInput(is);
                ssr.setOutput(os);
            }
            // Not a AUTH command.
            // A secure connection is required. Send the challenge
            // only three times in case non-secure FTP Clients exist
            else if (requireSecure) {
                if (LogService.out.debug)
                    logDebug("Sending 500 Secure connection required challenge.");
                reply = "500 Secure connection is required";
                // After each challenge the next command is read; when it is AUTH the outer loop
                // runs again and handles it above.
                int challengeCtr = 0;
                while (!protcmd.cmd.equalsIgnoreCase("AUTH")) {
                    // The counter is checked before each challenge, so the command read after the
                    // last challenge is still examined by the loop condition.
                    if (challengeCtr++ >= 3)
                        return false;
                    //send challenge for AUTH
                    ssr.reply(reply);
                    protcmd = (FtpProtCmd) ssr.readCmd();
                }
            }
            //Normal FTP: no requireSecure required. Just go to the rest of the checks
            else {
                // Without AUTH and without requireSecure no negotiation happens and true is
                // returned on the clear connection.
                break;
            }
        }

        //go into PBSZ and PROT loop until PBSZ and PROT are seen
        while (authSeen && !(pbszSeen && protSeen)) {

            //get the commands
            protcmd = (FtpProtCmd) ssr.readCmd();
            if (LogService.out.debug)
                logDebug("Ftp Command received: " +
                        protcmd.cmd + " Value: " + protcmd.value);

            // Any command other than PBSZ or PROT gets a 500 reply and the loop keeps reading; it
            // only ends once both have been seen.
            try {
                reply = getReply(protcmd);
                //send the negotiation response
                ssr.reply(reply);
            }
            catch (Exception e) {
                reply = "500 command not understood, expecting PBSZ or PROT";
                //send error to the client
                ssr.reply(reply);
            }
        }

        // set secure flag if secure connection is made
        if (authSeen && pbszSeen && protSeen) {
            // Left unchanged on the plain path, so a connection without AUTH keeps its earlier
            // secureActive value.
            secureActive = true;
        }

        ssr.close();
        return true;
    }

    //method to invoke command and retrieve reply
    private String getReply(ProtCmd cmd) throws Exception {

        // The command name is used as a method name, case-sensitively, so it must match a public
        // method of this class taking one String; otherwise getMethod throws.
        FtpProtCmd ftpCmd = (FtpProtCmd) cmd;

        //get the method
        Method method = SciSocket.class.getMethod(ftpCmd.cmd, argsClass);

        //invoke the method
        String[] args = {ftpCmd.value};
        Object[] arg = args;

        return (String) method.invoke(this, arg);
    }

    //method corresponding to AUTH ftp command
    public String AUTH(String name) {
        // Setting authSeen ends the AUTH loop in sslHandshake.
        authSeen = true;
        return "234 " + name + " OK.";
    }

    //method corresponding to PBSZ ftp command
    public String PBSZ(String name) {
        pbszSeen = true;
        return "200 PBSZ " + name + " OK.";
    }

    //method corresponding to PROT ftp command
    public String PROT(String name) {
        protSeen = true;
        // Any value other than C, including unknown ones, leaves the data channel marked secure.
        if (name.equalsIgnoreCase("P")) {
            dataSecure = true;
        }
        else if (name.equalsIgnoreCase("C")) {
            dataSecure = false;
        }
        else {
            dataSecure = true;
        }
        return "200 PROT  " + name + " OK.";
    }

    /**
     * Set SciSSLUtil
     */
    public void setSSLUtil(SciSSLUtil su) {
        this.su = su;
    }

    /**
     * Server side SSL socket negotiation: the TLS server role on this connection.
     */
    private void setSSLSocket() throws IOException, SciSSLException {
        createSSLServerSocket();
        is = secureIS;
        os = secureOS;
    }

    /**
     * Returns clear inputstream
     */
    public InputStream getClearInputStream()
            throws IOException {
        if (socket == null)
            throw new IOException("Invalid socket");
        return socket.getInputStream();
    }

    /**
     * Returns clear outputstream
     */
    public OutputStream getClearOutputStream()
            throws IOException {
        if (socket == null)
            throw new IOException("Invalid socket");
        return socket.getOutputStream();
    }

    @Override
    public String toString() {
        return "SciSocket: host:" + host + " port: " + port + super.toString();
    }
}
