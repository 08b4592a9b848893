/*
 * Stand-in for com.yantra.yfc.util.YFCException, which no
 * registry serves. An unchecked exception that carries named attributes.
 */
package com.yantra.yfc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An unchecked exception with name/value attributes that describe what failed.
 */
public class YFCException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> m_attributes = new LinkedHashMap<String, String>();

    public YFCException(Throwable cause) {
        super(cause);
    }

    public void setAttribute(String name, String value) {
        m_attributes.put(name, value);
    }

    /**
     * The cause's message followed by the attributes.
     */
    public String getMessage() {
        return m_attributes.isEmpty() ? super.getMessage() : super.getMessage() + " " + m_attributes;
    }
}
