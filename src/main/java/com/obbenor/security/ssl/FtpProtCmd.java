package com.obbenor.security.ssl;

import java.util.Locale;

/**
 * An FTP command line split into its verb and its argument, e.g. "AUTH TLS".
 * The verb is upper-cased, since it names the SciSocket method that answers it.
 */
public class FtpProtCmd extends ProtCmd {

    // the verb, upper case
    String cmd = null;
    // the argument, or null when there is none
    String value = null;

    /**
     * @param line the command line, with or without its line end
     */
    public FtpProtCmd(String line) {
        String s = line.trim();
        int space = s.indexOf(' ');
        if (space < 0) {
            cmd = s.toUpperCase(Locale.ROOT);
        }
        else {
            cmd = s.substring(0, space).toUpperCase(Locale.ROOT);
            value = s.substring(space + 1).trim();
        }
    }
}
