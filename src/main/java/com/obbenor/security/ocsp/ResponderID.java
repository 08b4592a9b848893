/*
 * Identifies an OCSP responder either by an X.500 name or by key-hash bytes, and each constructor
 * sets one of the two. Decoding picks the form from tag number 1 or 2. encode writes whichever
 * form is set as a constructed [1] or [2], and returns null when neither is set. Key-hash bytes
 * are kept as the encoded OCTET STRING, so the public-key and DER constructors store the same form
 * and encode emits it unchanged.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;
import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.nist.InvalidAlgorithmException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;

public class ResponderID {
    /*
	 * A Response ID can be a name or a public key hash.
	 * - The name takes the form of a X.500 name.
	 * - The public key hash is a SHA1 hash of the encoded public key
	 *   of the OCSP responder.
	 */

    private X500Name issuerName;
    private byte[] keyHash;

    public ResponderID(String name) throws IOException {
        issuerName = new X500Name(name);
    }

    public ResponderID(X500Name name) {
        issuerName = name;
    }

    /**
     * Hashes the key's encoded form with SHA1 from SCIMessageDigest. A key that returns no
     * encoding is rejected with an IOException.
     */
    public ResponderID(PublicKey pubKey) throws IOException {

        // Encode the public key

        byte[] data = pubKey.getEncoded();
        if (data == null) {
            throw new IOException("The key does not support encoding.");
        }

        SCIMessageDigest sha1 = null;

        keyHash = new byte[20];

        try {
            sha1 = SCIMessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException ex) {
            // Each of the three lookup failures is rethrown as an IOException, with the original
            // exception kept as the cause.
            throw (IOException)new IOException(ex.getMessage()).initCause(ex);
        }
        catch (NoSuchProviderException ex) {
            throw (IOException)new IOException(ex.getMessage()).initCause(ex);
        }
        catch (InvalidAlgorithmException ex) {
            throw (IOException)new IOException(ex.getMessage()).initCause(ex);
        }

        sha1.update(data);
        // keyHash holds the contents of [2]: the hash wrapped in an OCTET STRING.
        keyHash = new DerValue(DerValue.tag_OctetString, sha1.digest()).toByteArray();
    }

    public ResponderID(byte[] encodedData) throws IOException {
        this(new DerValue(encodedData));
    }

    public ResponderID(DerValue der) throws IOException {
        // The low five bits give the tag number, and the class bits are ignored: 0xA1 & 0x1f is 1
        // (name), 0xA2 & 0x1f is 2 (key hash).
        int tag = (der.getTag() & 0x1f);
        switch (tag) {
        case 1:
            // The content inside the explicit [1] is read as the X.500 name.
            issuerName = new X500Name(der.getData());
            break;

        case 2:
            // The bytes inside [2], that is the OCTET STRING with its tag and length, are kept
            // as-is, matching the public-key constructor.
            keyHash = der.getData().toByteArray();
            break;

        default:
            throw new IOException("Invalid tag");
        }

    }

    /**
     * When both forms are set, the name is preferred. The keyHash bytes become the content of [2]
     * without further wrapping.
     */
    public byte[] encode() throws IOException {
        DerValue der = null;
        if (issuerName != null) {
            byte[] name = issuerName.getEncoded();
            der = new DerValue(DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)1), name);
        }
        else if (keyHash != null) {
            der = new DerValue(DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)2), keyHash);
        }

        if (der != null) {
            return der.toByteArray();
        }
        else {
            return null;
        }
    }

    public X500Name getName() {
        return issuerName;
    }

    public byte[] getKeyHash() {
        return keyHash;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ResponderID:[\n");

        if (issuerName != null) {
            sb.append(issuerName.toString() + "]");
        }
        else if (keyHash != null) {
            sb.append(SCIOCSPBase.hexDump(keyHash));
        }

        return sb.toString();
    }
}
