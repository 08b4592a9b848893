/*
 * Wraps one javax.crypto Cipher for asymmetric key transport. The constructor resolves the Java
 * algorithm name through Controller, builds an algorithm/mode/padding transformation and obtains
 * the cipher, picking the provider by whether FIPS mode was on when the class loaded. A key then
 * goes into m_RawKey, either through setRawKey or through an init overload that pulls it from an
 * SCIKeyReference. One of the init methods puts the cipher into encrypt, decrypt, wrap or unwrap
 * mode with that key. The processing methods then pass straight through to the cipher, so the call
 * order is: construct, set a key, init, then process.
 */
package com.obbenor.security.control;

import com.obbenor.security.kcapi.CertificateHeldException;
import com.obbenor.security.kcapi.CertificateRevokedException;
import com.obbenor.security.kcapi.IssuerNotFoundException;
import com.obbenor.security.log.CryptoLogger;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.nist.SCISecurityMode;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ExemptionMechanism;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Each instance keeps one Cipher for its whole life, and only the key and the cipher's mode change
 * between init calls. Nothing here is synchronized, so callers sharing an instance must serialize
 * its use.
 */
public class SCIKeyTransport {

    /**
     * Default cipher mode.
     */
    public static final String DEFAULT_MODE = "ECB";

    /**
     * Default padding.
     */
    public static final String DEFAULT_PADDING = "PKCS1Padding";


    /**
     * static control over FIPS mode
     */
    private static boolean fipsMode = Controller.getFIPSMode();

    /**
     * Provider name
     */
    private final String m_sProvider;

    /**
     * Underlying cipher
     */
    private final transient Cipher m_CipherObject;

    /**
     * Algorithm name
     */
    private String m_sAlgorithm = null;

    /**
     * Mode
     */
    private String m_sMode = DEFAULT_MODE;

    /**
     * Padding
     */
    private String m_sPadding = DEFAULT_PADDING;

    /**
     * Key bit length
     */
    private int m_iKeyLen = 0;

    /**
     * Logger
     */
    private static final Logger LOG = CryptoLogger.get();

    /**
     * RawKey
     */
    private transient Key m_RawKey = null;

    /**
     * Does nothing.
     */
    @Override
    protected void finalize() {
    }


    /**
     * Public Factory Constructor.
     *
     * @param sAlgorithm Name of the algorithm.
     * @param sMode Name of the cipher mode.
     * @param sPadding Padding type.
     * @return An instance of an SCIKeyTransport class.
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmException
     */
    public static SCIKeyTransport getInstance(String sAlgorithm, String sMode, String sPadding) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmException {
        // Passes a null provider. Outside FIPS mode the cipher then comes from the default
        // provider search, and in FIPS mode from the configured FIPS provider.
        return new SCIKeyTransport(sAlgorithm, sMode, sPadding, null);

    }

    /**
     * Public Factory Constructor.
     *
     * @param sAlgorithm Name of the algorithm.
     * @param sMode Name of the cipher mode.
     * @param sPadding Padding type.
     * @param ssRequestedProvider Name of the provider.
     * @return An instance of an SCIKeyTransport class.
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmException
     */
    public static SCIKeyTransport getInstance(String sAlgorithm, String sMode, String sPadding,
                                              String ssRequestedProvider) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmException {
        // Outside FIPS mode the requested provider is used as given. In FIPS mode it is only
        // checked, and a name the FIPS rules do not accept makes the constructor throw
        // NoSuchProviderException.
        return new SCIKeyTransport(sAlgorithm, sMode, sPadding, ssRequestedProvider);
    }


    /**
     * Protected Constructor.
     *
     * @param sAlgorithm Name of the algorithm.
     * @param sMode Name of the cipher mode.
     * @param sPadding Padding type.
     * @param ssRequestedProvider Name of the provider.
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmException
     */
    protected SCIKeyTransport(String sAlgorithm, String sMode, String sPadding,
                              String ssRequestedProvider) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmException {

        /**
         * determine algorithm name and Key Len
         */
        final SCIAlgData algData = Controller.getKeyTransAlgInfo(sAlgorithm);
        // The caller's name is only a lookup key; the cipher gets the Java name from the algorithm
        // data. For example, if the lookup gives "RSA" and mode and padding are null, the non-FIPS
        // transformation becomes "RSA/ECB/PKCS1Padding".
        m_sAlgorithm = algData.getJavaName();
        m_iKeyLen = algData.getKeyLen();

        // A null mode or padding keeps the field default. An empty string is not treated as null
        // and goes into the transformation as is.
        if (sMode != null)
            m_sMode = sMode;

        if (sPadding != null)
            m_sPadding = sPadding;

        // Only security modes 2 and 3 run the restriction check, and it runs before any cipher is
        // requested. Every other mode value goes straight to provider selection.
        if ((SCISecurityMode.SECURITY_MODE == 3) ||
            (SCISecurityMode.SECURITY_MODE == 2)) {  // if mode is restricted
            SCICrypto.AlgorithmRestrictionCheck(m_sAlgorithm); // check if the algorithm is restricted or not
        }

        // fipsMode was read from Controller once, when the class loaded, so every instance takes
        // the same branch.
        if (!fipsMode) {
            // m_sProvider is final and assigned once in each branch. Here it stays null when no
            // provider was requested; getProvider still reports the real provider through the
            // cipher.
            m_sProvider = ssRequestedProvider;
            if (m_sProvider != null)
                m_CipherObject = SCICipher.getInstance(m_sAlgorithm + "/" + m_sMode + "/" + m_sPadding, m_sProvider);
            else {
                // Without a provider name, the JCA searches the installed providers in preference
                // order and takes the first one that supports the transformation.
                m_CipherObject = SCICipher.getInstance(m_sAlgorithm + "/" + m_sMode + "/" + m_sPadding);
            }
            // The debug flag is tested first, so the provider text is only built when debug
            // logging is on.
            if (LOG.debug)
                LOG.logDebug(" SCIKeyTransport is provided by " + m_CipherObject.getProvider());
        } else { //FIPS MODE
            // The Controller instance is requested before the FIPS provider name is read, and its
            // return value is not kept.
            Controller.getInstance();
            m_sProvider = Controller.getFIPSProvider();
            // A missing FIPS provider setting is fatal here; there is no fallback to the default
            // provider search.
            if (m_sProvider == null)
                throw new NoSuchProviderException("Provider must be specified in FIPS mode ");
            // A requested provider passes if it matches the FIPS provider ignoring case ("abc"
            // against "ABC") or if Controller accepts it as another FIPS key transport provider.
            // Even when it passes, the cipher below still comes from m_sProvider, not from the
            // requested name.
            if ((ssRequestedProvider != null) && !ssRequestedProvider.equalsIgnoreCase(m_sProvider) &&
                    !Controller.isOtherFIPSKeyTransProvider(ssRequestedProvider))
                throw new NoSuchProviderException("In FIPS mode cannot use requested provider " + ssRequestedProvider);

            m_CipherObject = SCICipher.getInstance(m_sAlgorithm + "/" + " /" + m_sPadding, m_sProvider);
            if (LOG.debug)
                LOG.logDebug(" SCIKeyTransport is provided by " + m_CipherObject.getProvider());
        }

    }


    /**
     * Stores the key by reference for later no-argument init calls. Setting it does not
     * re-initialize the cipher, so a new key takes effect only at the next init.
     */
    public final void setRawKey(Key RawKey) {
        m_RawKey = RawKey;
    }

    public final void setRawIV(byte[] bRawIV) {
    }


    /**
     * Shared by every init method. It hands the mode constant and the current m_RawKey to
     * Cipher.init, which discards any state left from an earlier init or an unfinished operation.
     * The key must already be set.
     */
    private final void initInternal(int iMode)
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {

        m_CipherObject.init(iMode, m_RawKey);
    }

    /**
     * Uses whatever key is in m_RawKey, so setRawKey or a key-reference overload must have run
     * first. This class does not check whether that key is public or private; the provider
     * decides.
     */
    public final void initEncryption()
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {
        initInternal(Cipher.ENCRYPT_MODE);
    }


    /**
     * Replaces m_RawKey with the reference's public key, and later no-argument init calls reuse
     * it. If retrievePublicKey throws, m_RawKey keeps its old value and the cipher is left as it
     * was.
     */
    public final void initEncryption(SCIKeyReference thePublicKey)
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {
        m_RawKey = thePublicKey.retrievePublicKey();
        initInternal(Cipher.ENCRYPT_MODE);
    }


    /**
     * Decrypts with the key stored earlier, and pairing it with a private key is up to the caller.
     */
    public final void initDecryption()
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {
        initInternal(Cipher.DECRYPT_MODE);
    }


    /**
     * Stores the reference's private key in m_RawKey before the init, so it stays in place for
     * later no-argument init calls.
     */
    public final void initDecryption(SCIKeyReference thePrivateKey)
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {
        m_RawKey = thePrivateKey.retrievePrivateKey();
        initInternal(Cipher.DECRYPT_MODE);
    }


    /**
     * After this, wrap is usable. update and doFinal throw IllegalStateException until the cipher
     * is put back into encrypt or decrypt mode.
     */
    public final void initKeyWrap()
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {
        initInternal(Cipher.WRAP_MODE);
    }


    /**
     * Same key handling as the public-key encryption overload, followed by wrap mode.
     */
    public final void initKeyWrap(SCIKeyReference thePublicKey)
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {
        m_RawKey = thePublicKey.retrievePublicKey();
        initInternal(Cipher.WRAP_MODE);
    }


    /**
     * unwrap only works after this or the overload below, and it uses the key already stored.
     */
    public final void initKeyUnwrap()
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {
        initInternal(Cipher.UNWRAP_MODE);
    }


    /**
     * Stores the reference's private key, then enters unwrap mode.
     */
    public final void initKeyUnwrap(SCIKeyReference thePrivateKey)
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidParameterSpecException, InvalidKeyException,
               InvalidAlgorithmParameterException,
               CertificateException, CertificateExpiredException,
               CertificateNotYetValidException, CertificateHeldException,
               CertificateRevokedException, IssuerNotFoundException,
               InvalidKeyException {
        m_RawKey = thePrivateKey.retrievePrivateKey();
        initInternal(Cipher.UNWRAP_MODE);
    }


    /**
     * Reports the provider the cipher actually came from, which is known even when m_sProvider is
     * null.
     */
    public final Provider getProvider() {
        return m_CipherObject.getProvider();
    }


    /**
     * Returns the full transformation string given to the cipher, such as "RSA/ECB/PKCS1Padding",
     * not just m_sAlgorithm.
     */
    public final String getAlgorithm() {
        return m_CipherObject.getAlgorithm();
    }

    public final int getBlockSize() {
        return m_CipherObject.getBlockSize();
    }

    /**
     * Throws IllegalStateException if no init method has run yet.
     */
    public final int getOutputSize(int inputLen)
        throws IllegalStateException {
        return m_CipherObject.getOutputSize(inputLen);
    }

    public final byte[] getIV() {
        return m_CipherObject.getIV();
    }

    public final AlgorithmParameters getParameters() {
        return m_CipherObject.getParameters();
    }

    public final ExemptionMechanism getExemptionMechanism() {
        return m_CipherObject.getExemptionMechanism();
    }

    /**
     * Feeds input to the cipher. It may return null when no output is ready yet, so callers must
     * not assume a non-null array.
     */
    public final byte[] update(byte[] input, int inputOffset, int inputLen)
        throws IllegalStateException {
        return m_CipherObject.update(input, inputOffset, inputLen);
    }

    public final int update(byte[] input, int inputOffset, int inputLen,
                            byte[] output)
        throws IllegalStateException, ShortBufferException {
        return m_CipherObject.update(input, inputOffset, inputLen, output);
    }

    public final int update(byte[] input, int inputOffset, int inputLen,
                            byte[] output, int outputOffset)
        throws IllegalStateException, ShortBufferException {
        return m_CipherObject.update(input, inputOffset, inputLen, output,
                                     outputOffset);
    }

    /**
     * Finishes the operation begun by any update calls, then resets the cipher to the state of its
     * last init. Further operations reuse the same key and mode without another init.
     */
    public final byte[] doFinal()
        throws IllegalStateException,
               IllegalBlockSizeException,
               BadPaddingException {
        return m_CipherObject.doFinal();
    }

    public final int doFinal(byte[] output, int outputOffset)
        throws IllegalStateException,
               IllegalBlockSizeException, ShortBufferException,
               BadPaddingException {
        return m_CipherObject.doFinal(output, outputOffset);
    }

    public final byte[] doFinal(byte[] input)
        throws IllegalStateException,
               IllegalBlockSizeException,
               BadPaddingException {
        return m_CipherObject.doFinal(input);
    }

    public final byte[] doFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalStateException,
               IllegalBlockSizeException,
               BadPaddingException {
        return m_CipherObject.doFinal(input, inputOffset, inputLen);
    }

    public final int doFinal(byte[] input, int inputOffset, int inputLen,
                             byte[] output)
        throws IllegalStateException, ShortBufferException,
               IllegalBlockSizeException,
               BadPaddingException {
        return m_CipherObject.doFinal(input, inputOffset, inputLen, output);
    }

    public final int doFinal(byte[] input, int inputOffset, int inputLen,
                             byte[] output, int outputOffset)
        throws IllegalStateException, ShortBufferException,
               IllegalBlockSizeException,
               BadPaddingException {
        return m_CipherObject.doFinal(input, inputOffset, inputLen, output,
                                      outputOffset);
    }

    /**
     * Needs a prior initKeyWrap; in any other mode the cipher throws IllegalStateException.
     */
    public final byte[] wrap(Key key)
        throws IllegalStateException,
               IllegalBlockSizeException, InvalidKeyException {
        return m_CipherObject.wrap(key);
    }

    /**
     * Needs a prior initKeyUnwrap. wrappedKeyType is a Cipher constant such as Cipher.SECRET_KEY,
     * and wrappedKeyAlgorithm names the recovered key's algorithm.
     */
    public final Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                            int wrappedKeyType)
        throws IllegalStateException, InvalidKeyException,
               NoSuchAlgorithmException {
        return m_CipherObject.unwrap(wrappedKey, wrappedKeyAlgorithm,
                                     wrappedKeyType);
    }

}
