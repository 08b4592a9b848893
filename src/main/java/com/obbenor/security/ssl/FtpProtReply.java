package com.obbenor.security.ssl;

/**
 * An FTP reply: the three digit code and the text (the lines of a multi-line reply are joined
 * with "\n").
 */
public class FtpProtReply {

    private int code = 0;
    private String message = null;

    public FtpProtReply(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return the first digit of the code: 1 preliminary, 2 completed, 3 intermediate,
     *         4 transient error, 5 permanent error
     */
    public int getType() {
        return code / 100;
    }
}
