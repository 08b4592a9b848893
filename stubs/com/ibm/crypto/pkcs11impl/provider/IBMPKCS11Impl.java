/*
 * Stand-in for com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl (a PKCS#11 provider for a
 * hardware security module), which no registry serves. It hands every request on to the
 * JDK's SunPKCS11 provider, configured from the same file (name, library, slot or slotListIndex),
 * e.g. over a SoftHSM2 token.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.AuthProvider;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Provider "IBMPKCS11Impl": the services of one PKCS#11 token, with the key store type
 * "PKCS11IMPLKS" (the token's key store), the SecureRandom "PKCS11DeviceRNG" (the token's
 * generator) and the KeyManagerFactory "IbmX509" (the JDK's SunX509 one).
 */
public final class IBMPKCS11Impl extends Provider {
    private static final long serialVersionUID = 1L;

    // The JDK's PKCS#11 provider for the token; null until a configuration file is given.
    private transient Provider m_token;

    public IBMPKCS11Impl() {
        super("IBMPKCS11Impl", "1.0", "PKCS#11 token through the JDK's SunPKCS11");
    }

    public IBMPKCS11Impl(String configFile) {
        this();
        m_token = Security.getProvider("SunPKCS11").configure(configFile);
    }

    /**
     * Opens the token described by configFile and logs in with the user PIN.
     */
    public void Init(String configFile, char[] pin) throws LoginException {
        m_token = Security.getProvider("SunPKCS11").configure(configFile);
        ((AuthProvider) m_token).login(null, callbacks -> {
            for (Callback callback : callbacks) {
                if (!(callback instanceof PasswordCallback)) {
                    throw new UnsupportedCallbackException(callback);
                }
                ((PasswordCallback) callback).setPassword(pin);
            }
        });
    }

    /**
     * The token's service for type and algorithm, under this provider's names.
     */
    public Service getService(String type, String algorithm) {
        Provider target = m_token;
        String targetAlgorithm = algorithm;
        if ("KeyStore".equals(type) && "PKCS11IMPLKS".equalsIgnoreCase(algorithm)) {
            targetAlgorithm = "PKCS11";
        } else if ("SecureRandom".equals(type) && "PKCS11DeviceRNG".equalsIgnoreCase(algorithm)) {
            targetAlgorithm = "PKCS11";
        } else if ("KeyManagerFactory".equals(type) && "IbmX509".equalsIgnoreCase(algorithm)) {
            target = Security.getProvider("SunJSSE");
            targetAlgorithm = "SunX509";
        }
        Service service = (target == null) ? null : target.getService(type, targetAlgorithm);
        return (service == null) ? null : new Forward(this, type, algorithm, service);
    }

    /**
     * A service of this provider whose engines come from another provider's service.
     */
    private static final class Forward extends Service {
        private final Service m_target;

        Forward(Provider provider, String type, String algorithm, Service target) {
            super(provider, type, algorithm, target.getClassName(), null, null);
            m_target = target;
        }

        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return m_target.newInstance(constructorParameter);
        }

        public boolean supportsParameter(Object parameter) {
            return m_target.supportsParameter(parameter);
        }
    }
}
