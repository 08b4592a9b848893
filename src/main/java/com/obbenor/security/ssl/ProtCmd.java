package com.obbenor.security.ssl;

/**
 * A command line received on a protocol connection; FtpProtCmd is the FTP form.
 */
public class ProtCmd {
}
