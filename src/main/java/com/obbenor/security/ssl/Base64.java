package com.obbenor.security.ssl;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of a text (its UTF-8 bytes), e.g. for proxy Basic authorization; hands on to the
 * framework's Base64.
 */
public class Base64 {

    public String encode(String s) {
        return new String(com.obbenor.woodstock.util.Base64.encode(s.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.US_ASCII);
    }
}
