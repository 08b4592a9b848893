/*
 * Encodes an OCSP ResponseData by wrapping the encodings of a responder ID, an array of single
 * responses and an optional array of extensions, with the current time added as producedAt. The
 * constructor rejects a null responder ID or null single responses, while null extensions simply
 * drop the [1] field. Each call to encode reads the clock again, so two calls on the same object
 * can give different bytes. toString prints the responder and single responses but not the
 * extensions.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.Extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds the DER encoding of an OCSP ResponseData. The order of entries in alist sets the field
 * order in the output: the responder ID, the produced-at time, the sequence of single responses,
 * then the [1] response extensions. The version is v1, the DEFAULT, so DER leaves it out.
 */
public class ResponseData {
    private ResponderID responderId;
    private SingleResponse[] singleResponses;
    private Extension[] extensions;
    /**
     * Static logger shared by all instances; only toString writes to it, and only when building
     * the text throws.
     */
    private static ISCIOCSPLogger m_Logger = null;

    static {
        m_Logger = new SCIOCSPTempLogger();
    }

    public ResponseData(ResponderID responderId, SingleResponse[] singleResponses, Extension[] extensions) {
        if (responderId == null) {
            throw new NullPointerException("ResponderID can not be null");
        }

        if (singleResponses == null) {
            throw new NullPointerException("SingleResponses can not be null");
        }

        // The arrays are kept by reference, so later changes to the caller's arrays show up in the
        // next encode.
        this.responderId = responderId;
        this.singleResponses = singleResponses;
        this.extensions = extensions;
    }

    public byte[] encode() throws IOException {
        ArrayList<DerValue> alist = new ArrayList<DerValue>();

        DerValue der1 = new DerValue(responderId.encode());
        alist.add(der1);

        DerOutputStream respData = new DerOutputStream();
        // producedAt is taken at encode time, not when the object is constructed.
        respData.putGeneralizedTime(new Date());
        DerValue der2 = new DerValue(respData.toByteArray());
        alist.add(der2);

        // Each single response is encoded and parsed back into a DerValue so it can go into the
        // SEQUENCE OF; an empty array still yields an empty SEQUENCE.
        DerValue[] ders = new DerValue[singleResponses.length];
        for (int i = 0; i < singleResponses.length; i++) {
            respData = new DerOutputStream();
            respData.write(singleResponses[i].encode());
            ders[i] = new DerValue(respData.toByteArray());
        }
        respData = new DerOutputStream();
        respData.putSequence(ders);
        DerValue der3 = new DerValue(respData.toByteArray());
        alist.add(der3);

        // A non-null but empty extensions array still writes [1] around an empty SEQUENCE.
        if (extensions != null) {
            DerValue[] exts = new DerValue[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                respData = new DerOutputStream();
                extensions[i].encode(respData);
                exts[i] = new DerValue(respData.toByteArray());
            }
            respData = new DerOutputStream();
            respData.putSequence(exts);
            // [1] EXPLICIT around the SEQUENCE OF Extension
            alist.add(new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 0x01), respData.toByteArray()));
        }

        DerValue[] values = new DerValue[alist.size()];
        alist.toArray(values);
        respData = new DerOutputStream();
        respData.putSequence(values);
        return respData.toByteArray();
    }

    @Override
    public String toString() {
        StringBuffer ar = new StringBuffer();
        try {
            ar.append("ResponseData \n");
            ar.append("ResponderID: " + responderId.toString() + "\n");
            for (int i = 0; i < singleResponses.length; i++) {
                ar.append("SingleResponse: " + i + " is: " + singleResponses[i].toString() + "\n");
            }
        } catch (Exception e) {
            m_Logger.logException(e.getMessage(), e);
        }
        return ar.toString();
    }
}
