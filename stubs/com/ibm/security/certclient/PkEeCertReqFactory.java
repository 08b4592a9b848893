/*
 * Stand-in for com.ibm.security.certclient.PkEeCertReqFactory,
 * which no registry serves. It builds and signs the PKCS#10 request with BouncyCastle (bcpkix);
 * no certificate authority is contacted.
 */
package com.ibm.security.certclient;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Creates certificate requests for an end entity's key pair.
 */
public class PkEeCertReqFactory {
    // The provider that signs, if set.
    private static String s_provider;

    private static final String[] USAGE_NAMES = {"digital_signature", "non_repudiation",
        "key_encipherment", "data_encipherment", "encipher_only", "decipher_only"};
    private static final int[] USAGE_BITS = {KeyUsage.digitalSignature, KeyUsage.nonRepudiation,
        KeyUsage.keyEncipherment, KeyUsage.dataEncipherment, KeyUsage.encipherOnly, KeyUsage.decipherOnly};

    /**
     * Has no effect here: the stand-in is given the key pair itself, not the key store that holds it.
     */
    public static void setKeyStoreType(String type) {
    }

    public static void setProvider(String provider) {
        s_provider = provider;
    }

    /**
     * Has no effect here, as setKeyStoreType.
     */
    public static void setKeystorePwd(char[] password) {
    }

    /**
     * Builds a PKCS#10 request for subjectDN over the public key of keyPair, signed with its
     * private key using sigAlgorithm (through the provider set, if any), with a key usage extension request for keyUsage. The
     * arguments that only steer the exchange with a certificate authority (arg2, arg3, arg6,
     * arg10, arg11) are not used; subject alternative names and extended key usages are not
     * supported and must be null or empty.
     *
     * @param keyUsage names such as "digital_signature" or "key_encipherment"
     */
    public static PkEeCertReqTransaction newCertRequest(int keySize, String arg2, int arg3,
            String keyAlgorithm, String sigAlgorithm, boolean arg6, List<String> subjectAltNames,
            List<String> keyUsage, List<String> extKeyUsage, Object arg10, Object arg11,
            String subjectDN, KeyPair keyPair) throws Exception {
        if ((subjectAltNames != null && !subjectAltNames.isEmpty())
            || (extKeyUsage != null && !extKeyUsage.isEmpty())) {
            throw new IllegalArgumentException("subject alternative names and extended key usages are not supported");
        }
        PKCS10CertificationRequestBuilder builder =
            new JcaPKCS10CertificationRequestBuilder(new X500Principal(subjectDN), keyPair.getPublic());
        if (keyUsage != null && !keyUsage.isEmpty()) {
            int bits = 0;
            for (String name : keyUsage) {
                int i = Arrays.asList(USAGE_NAMES).indexOf(name);
                if (i < 0) {
                    throw new IllegalArgumentException("unknown key usage " + name);
                }
                bits |= USAGE_BITS[i];
            }
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(bits));
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        // Without a provider set, the signature engine is chosen by the key.
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder(sigAlgorithm);
        if (s_provider != null) {
            signer.setProvider(s_provider);
        }
        return new PkEeCertReqTransaction(builder.build(signer.build(keyPair.getPrivate())).getEncoded());
    }
}
