package com.obbenor.security.ssl;

import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Common state of SciSocket and SciServerSocket: the plain socket, the TLS helper, the socket
 * type ("FTPCMD", "FTPDATA" or "HTTP"), the security flags and the cached streams.
 */
public abstract class SciVirtualSocket {

    // the plain TCP socket
    protected Socket socket = null;
    // TLS helper
    protected SciSSLUtil su = null;
    // "FTPCMD", "FTPDATA" or "HTTP"
    protected String type = null;
    // security is mandatory
    protected boolean requireSecure = false;
    // the TLS streams are in use
    protected boolean secureActive = false;
    // the FTP data channel is protected (PROT P)
    protected boolean dataSecure = false;
    // cached streams
    protected InputStream is = null;
    protected OutputStream os = null;
    // FTP command and reply lines
    protected SciSendRecv ssr = null;

    /**
     * Writes a debug message; callers test LogService.out.debug first.
     */
    protected void logDebug(String msg) {
        LogService.out.logDebug(getClass().getSimpleName() + ": " + msg);
    }

    /**
     * Sets secureActive flag
     */
    public void setSecureActive(boolean flag) {
        secureActive = flag;
    }

    /**
     * Sets requireSecure flag
     */
    public void setSecureRequire(boolean flag) {
        requireSecure = flag;
    }

    @Override
    public String toString() {
        return " type: " + type + " requireSecure: " + requireSecure +
                " secureActive: " + secureActive + " dataSecure: " + dataSecure;
    }
}
