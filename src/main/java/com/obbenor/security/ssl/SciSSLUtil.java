/*
 * Builds one TLS setup and holds the single TLS socket layered over an existing plain socket.
 * Provider names are read once, when the class loads, from the "security" properties; per-instance
 * flags come from the on-disk copy of those properties, read in the constructor. The expected
 * order is setVersion to create the SSLContext, then loadKeyCert and loadTrustedRoot to fill the
 * key and trust factories, then initContext, and only then createClientConnection or
 * createServerConnection. The stream getters and close all act on the socket made last, and
 * cleanup drops the context, so setVersion must run again before the instance is reused.
 */
package com.obbenor.security.ssl;

import com.obbenor.security.control.Controller;
import com.obbenor.security.nist.SCISecurityMode;
import com.obbenor.security.provider.SCIRandom;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SciSSLUtil {
	/**
	 * Stays null until setVersion runs; initContext and both connection methods dereference it, so
	 * calling them first throws a NullPointerException.
	 */
	private SSLContext context = null;

	private SecureRandom rnd;

	private KeyStore keyStore;

	private KeyStore truststore;

	/**
	 * Replaced by loadKeyCert and read by initContext; while it is null, initContext passes no new
	 * key managers and the SSLContext falls back to its provider defaults for a null array.
	 */
	private KeyManagerFactory kmFactory;

	private TrustManagerFactory tmFactory;

	/**
	 * Kept between initContext calls: when a factory is null, the array from the previous call (or
	 * null the first time) is passed again.
	 */
	KeyManager[] keymaneger = null;

	TrustManager[] trustmanager = null;

	/**
	 * Holds only the most recent connection; each createClientConnection or createServerConnection
	 * overwrites it, and the stream getters and close use whatever is here.
	 */
	private SSLSocket sslSocket = null;

	/**
	 * DER encodings of the certificates accepted by the last loadTrustedRoot, in the same order as
	 * their TrustedCertN aliases.
	 */
	private ArrayList<byte[]> trustedCerts = new ArrayList<byte[]>();

	private TLSCipherSuites tlsCipherSuites = new TLSCipherSuites();


	private boolean clientAuth = false;
	public static final String m_ssPropKey = "security";
	public static final String m_ssDumpPropName = "DumpSSLLeafCertsTo";
	public static final String m_ssTracePropName = "TraceSSLMessages";	
	public static final String m_ssAcceptEmptyCertRequestsPropName = "AcceptEmptyCertRequests";

	/**
	 * Static, so a directory set by any instance's init is seen by all instances. It always ends
	 * with the platform file separator, e.g. "/tmp/certs" becomes "/tmp/certs/" where the
	 * separator is a slash.
	 */
	private static String m_ssDumpSSLLeafCertsTo = null;

	public static final String CIPHER_ALL = "All";

	public static final String CIPHER_STRONG = "Strong";

	public static final String CIPHER_WEAK = "Weak";
	public static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----"; 
	public static final String END_CERTIFICATE = "-----END CERTIFICATE-----"; 

	private static final String CREATE_SSL_SERVER_SOCKET_IOEXCEPTION = "SciCCLUtil createSSLServerSocket received java.io.IOException";
	private static final String CREATE_SSL_SOCKET_IOEXCEPTION = "SciCCLUtil createSSLSocket received java.io.IOException";
	private static final String CREATE_SSL_SOCKET_UNKNOWN_HOST_EXCEPTION = "SciCCLUtil createSSLSocket received java.net.UnknownHostException";
	private static final String SET_VERSION_ILLEGAL_ARGUMENT_EXCEPTION = "SciCCLUtil setVersion received java.lang.IllegalArgumentException";

	private static final String TLSv1dot2 = "TLSv1.2";
	private static final String TLSv1dot1 = "TLSv1.1";
	/**
	 * Copied from the log service in init, so turning debug logging on later does not enable this
	 * instance's debug output.
	 */
	public boolean m_bDebug = false;
	public boolean m_bSSLTracOn = false;
	public boolean m_bAcceptEmptyCertRequests = false;
	public boolean m_bSendEmptyCertRequests = false;
	private int timeout = 60000;

	public static boolean DISABLE_SSLV3 = false;
	public static String JSSEPROVIDER_NAME;
	public static String JCE_PROVIDER;
	public static String FACTORY_TRUSTMANAGERALGORITHM_NAME;
	public static String CERTPATH_PROVIDER_NAME;

	static {
		// Runs once when the class loads. A missing "security" property set leaves DISABLE_SSLV3
		// false and makes every provider name below take its built-in default.
		Properties securityProps = com.obbenor.woodstock.util.frame.Manager.getProperties("security");
		if (securityProps != null) {
			String disableSSLv3 = securityProps.getProperty("disableSSLv3");

			if (LogService.out.debug) {
				LogService.logDebug("disableSSLv3 is " + disableSSLv3);
			}

			// "true" in any letter case sets the flag; any other value, or none, keeps it false.
			if ("true".equalsIgnoreCase(disableSSLv3)) {
				DISABLE_SSLV3 = true;
			}
		}

		// An empty Properties lets the getProperty defaults below apply the same way whether or
		// not the set existed.
		if (securityProps == null) {
			securityProps = new Properties();
		}
		JSSEPROVIDER_NAME = securityProps.getProperty("JSSEProvider", "IBMJSSE2");
		JCE_PROVIDER = securityProps.getProperty("JCEProvider", "IBMJCE");
		FACTORY_TRUSTMANAGERALGORITHM_NAME = securityProps.getProperty("FactoryTrustManagerAlgorithm", "IbmX509");
		CERTPATH_PROVIDER_NAME = securityProps.getProperty("CertPathProvider", "IBMCertPath");

		if (LogService.out.debug) {
			LogService.logDebug("JSSEProvider is " + JSSEPROVIDER_NAME);
			LogService.logDebug("JCEProvider is " + JCE_PROVIDER);
			LogService.logDebug("FactoryTrustManagerAlgorithm is " + FACTORY_TRUSTMANAGERALGORITHM_NAME);
			LogService.logDebug("CertPathProvider is " + CERTPATH_PROVIDER_NAME);
		}
	}

	/**
	 * Reads the on-disk copy of the "security" properties rather than the copy the static block
	 * uses. The dump directory and the trace flag are read only when debug logging is on, while
	 * AcceptEmptyCertRequests is read either way; a value counts as true only if it equals "true"
	 * ignoring case.
	 */
	void init() {
		m_bDebug = LogService.out.debug;
		try {
			Properties props = com.obbenor.woodstock.util.frame.Manager.getPropertiesFromDisk(m_ssPropKey);
			String ssTemp = null;
			if (props != null) {
				if (m_bDebug) {
					ssTemp = props.getProperty(m_ssDumpPropName);
					if (ssTemp != null && ssTemp.length() != 0) {
						m_ssDumpSSLLeafCertsTo = ssTemp;
						String pathSeparator = System.getProperty("file.separator");
						if (!m_ssDumpSSLLeafCertsTo.endsWith(pathSeparator)) {
							m_ssDumpSSLLeafCertsTo = m_ssDumpSSLLeafCertsTo+ pathSeparator;
						}
						LogService.out.logDebug("Trusted certs will be dumped to "+ m_ssDumpSSLLeafCertsTo);
					}

					ssTemp = props.getProperty(m_ssTracePropName);
					if (ssTemp != null && ssTemp.length() != 0 && ssTemp.compareToIgnoreCase("true") == 0) {
						m_bSSLTracOn = true;
						LogService.out.logDebug("SSL tracing is enabled");
					}
				}	
				ssTemp = props.getProperty(m_ssAcceptEmptyCertRequestsPropName);				
				if (ssTemp != null && ssTemp.length() != 0 && ssTemp.compareToIgnoreCase("true") == 0) {
					m_bAcceptEmptyCertRequests = true;				
					LogService.out.logDebug("SSL tracing is enabled");
				}
			}
		} catch (Exception e) {
			// Any failure while reading clears the shared dump directory for every instance; flags
			// set before the failure keep their values.
			m_ssDumpSSLLeafCertsTo = null;
			LogService.out.logException("Exception initializing DNameCheck", e);
		}
	}

	public SciSSLUtil() {
		init();
		if (m_bDebug)
			logDebug("SciSSLUtil constructor.");
	}

	/**
	 * Must follow setVersion, and should follow loadKeyCert and loadTrustedRoot, because the
	 * managers are taken from the factories at this point; factories loaded later have no effect
	 * until initContext runs again. A KeyManagementException becomes an unchecked
	 * IllegalStateException that keeps the cause.
	 */
	public void initContext() {
		if (m_bDebug)
			logDebug("initContext is being called now");
		try {
			if (kmFactory != null)
				keymaneger = kmFactory.getKeyManagers();
			if (tmFactory != null)
			{
				trustmanager = tmFactory.getTrustManagers();
			}
			context.init(keymaneger, trustmanager, SCIRandom.getRandom());
		} catch (KeyManagementException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Set the SSL version to the default.
	 * 
	 * @throws SciSSLException
	 * 
	 */
	public void setVersion() throws SciSSLException {
		if (m_bDebug)
			logDebug("Set default SSL version TLS1/2HI.");

		setVersion(null);
	}

	/**
	 * Set the SSL context version for secure session.
	 * 
	 * @param version
	 *            version. Can be null to use the default.
	 * @throws SciSSLException
	 */
	public void setVersion(String version) throws SciSSLException {
		if (m_bDebug)
			logDebug("Set SSL version:" + version + ".");

		try {
			// With no argument, the configured TLSProto alias wins; if none is configured,
			// security mode 3 gives TLSv1.2 and any other mode gives TLSv1.1. An explicit version
			// is ignored in mode 3, which always uses TLSv1.2.
			if (version == null) {
				String proto = Controller.getTLSProto();
				if (proto == null) {
					if (SCISecurityMode.SECURITY_MODE == 3) {
						context = SSLContext.getInstance(TLSv1dot2, JSSEPROVIDER_NAME);
					} else {
						context = SSLContext.getInstance(TLSv1dot1, JSSEPROVIDER_NAME);
					}
				} else {
					context = SSLContext.getInstance(new TLSVersions(proto).getTLSAlias(), JSSEPROVIDER_NAME);
				}
			} else if (SCISecurityMode.SECURITY_MODE == 3) {
				context = SSLContext.getInstance(TLSv1dot2, JSSEPROVIDER_NAME);
			} else {
				context = SSLContext.getInstance(version, JSSEPROVIDER_NAME);
			}

			// In FIPS mode, any context whose protocol is not TLSv1.2 is replaced by TLSv1.1; for
			// example, an explicit "TLSv1" outside mode 3 ends as TLSv1.1.
			if (Controller.getFIPSMode() && !TLSv1dot2.equals(context.getProtocol()))
				context = SSLContext.getInstance(TLSv1dot1, JSSEPROVIDER_NAME);
		} catch (IllegalArgumentException e) {
			LogService.out.logException("SCISSLUtil exception in setVersion", e);
			// Each failure is logged and then rethrown as a checked SciSSLException that carries
			// only the message, so the original stack trace survives only in the log.
			throw new SciSSLException(	SET_VERSION_ILLEGAL_ARGUMENT_EXCEPTION + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			LogService.out.logException("SCISSLUtil exception in setVersion", e);
			throw new SciSSLException(e.getMessage());
		} catch (NoSuchProviderException e) {
			LogService.out.logException("SCISSLUtil exception in setVersion", e);
			throw new SciSSLException(e.getMessage());
		}
	}

	public String[] getCipherSuites() {
		return tlsCipherSuites.getCipherSuites();
	}

	/**
	 * Enable all secure cipher suites.
	 */
	public void setAllCipherSuite() {
		tlsCipherSuites.setAllCipherSuites();
	}

	/**
	 * Enable secure cipher suites only.
	 */
	public void setStrongCipherSuite() {
		tlsCipherSuites.setStrongCipherSuites();
	}

	/**
	 * Enable weak (export) cipher suites.
	 */
	public void setExportCipherSuite() {
		tlsCipherSuites.setWeakCipherSuites();
	}

	public void seedRandom() {
		if (m_bDebug)
			logDebug("seedRandom.");

		rnd = SCIRandom.getRandom();
	}

	/**
	 * 
	 * @param is
	 * @param passphrase
	 * @throws SciSSLException
	 * @throws FileNotFoundException
	 */
	public void loadKeyCert(InputStream is, String passphrase)
			throws SciSSLException, FileNotFoundException {
		if (m_bDebug)
			logDebug("loadKeyCert input stream");

		// The same passphrase opens the store and initialises the key manager factory, so each key
		// entry must use that password too. A null passphrase throws a NullPointerException, which
		// is not wrapped, and the stream is left open here.
		try {
			keyStore = KeyStore.getInstance("JKS", JCE_PROVIDER);
			keyStore.load(is, passphrase.toCharArray());
			kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), JSSEPROVIDER_NAME);
			kmFactory.init(keyStore, passphrase.toCharArray());
		} catch (GeneralSecurityException | IOException e) {
			throw new SciSSLException(e.getMessage());
		}
	}

	/**
	 * Setup the trusted root certificates for the secure session.
	 * 
	 * @param is
	 * @throws SciSSLException
	 * @throws FileNotFoundException
	 */
	public void loadTrustedRoot(InputStream is) throws SciSSLException,
			FileNotFoundException {
		if (m_bDebug)
			logDebug("loadTrustedRoot input stream: " + is + ".");
		try {
			byte[] trusted = null;
			// The list and the store are reset before the null check, so a null stream leaves an
			// empty store and list but keeps any TrustManagerFactory from an earlier call, which
			// initContext will still use.
			trustedCerts.clear();
			truststore = KeyStore.getInstance("JKS", JCE_PROVIDER);
			// load(null, null) creates an empty store; entries cannot be added to a KeyStore that
			// was never loaded.
			truststore.load(null, null);
			if(is == null){
				return;
			}
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int read = 0;
				// Reads the whole stream into memory; read returns -1 only at the end of the
				// stream, and the finally block below closes the stream even if reading fails.
				while ((read = is.read(buf)) > -1) {
					bos.write(buf, 0, read);
				}
				trusted = bos.toByteArray();
			} finally {
				is.close();
			}
			// Only the PEM blocks survive trimming, so comments or other text around the
			// certificates never reach the certificate parser.
			byte[] tempbyte = trimCerts(trusted);
			ByteArrayInputStream bis = new ByteArrayInputStream(tempbyte);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", CERTPATH_PROVIDER_NAME);
			Collection c = cf.generateCertificates(bis);

			int i = 0;
			for (Iterator itr = c.iterator(); itr.hasNext();) {
				X509Certificate cert = (X509Certificate) itr.next();
				// An expired or not-yet-valid certificate throws here and aborts the whole load
				// through the catch below, leaving the store partly filled and tmFactory as it was
				// before this call.
				cert.checkValidity();
				// Aliases run TrustedCert0, TrustedCert1 and so on in file order, so they stay
				// unique within one load.
				truststore.setCertificateEntry("TrustedCert" + (i++), cert);
				
				trustedCerts.add(cert.getEncoded());
			}

			tmFactory = TrustManagerFactory.getInstance(FACTORY_TRUSTMANAGERALGORITHM_NAME, JSSEPROVIDER_NAME);
			tmFactory.init(truststore);

		} catch (Exception e) {
			 LogService.out.logException("Exception setting CA and trusted certificate list",e);
			throw new SciSSLException(e.getMessage());
		}
	}

	
	/**
	 * The last createSocket argument, false, means closing the TLS socket leaves the plain socket
	 * open. Sockets from the factory start in client mode, so no mode is set here. An IOException
	 * clears sslSocket and becomes an IllegalStateException.
	 */
	protected void createClientConnection(Socket socket, String host, int port) {
		if (m_bDebug)
			logDebug("createClientConnection is being called");
		try {
			sslSocket = (SSLSocket) context.getSocketFactory().createSocket( socket, host, port,false);
			setProtocols();
			sslSocket.setEnabledCipherSuites(tlsCipherSuites.getCipherSuites());
		} catch (IOException e) {
			sslSocket = null;
			throw new IllegalStateException(CREATE_SSL_SOCKET_IOEXCEPTION, e);
		}
	}

	/**
	 * Uses the same layering as the client side but switches to server mode before protocols,
	 * suites and the client-auth requirement are applied. No handshake is started here, and
	 * IOExceptions propagate to the caller.
	 */
	protected void createServerConnection(Socket socket, String host, int port)
			throws IOException, SciSSLException {
		sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket,host, port, false);
		sslSocket.setUseClientMode(false);
		setProtocols();
		sslSocket.setEnabledCipherSuites( tlsCipherSuites.getCipherSuites());
		sslSocket.setNeedClientAuth(clientAuth);
	}

	/** The socket keeps to the protocols of the TLSProtocol setting, when it is set. */
	private void setProtocols() {
		String proto = Controller.getTLSProto();
		if (proto != null)
			new TLSVersions(proto).setNewProtocols(sslSocket);
	}

	/**
	 * Returns null instead of throwing when the stream cannot be obtained, so callers must check
	 * for null; a null sslSocket still throws a NullPointerException.
	 */
	protected InputStream getSSLInputStream() {
		InputStream temp = null;
		try {
			temp = sslSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return temp;
	}

	/**
	 * Follows the same null-on-failure rule as getSSLInputStream.
	 */
	protected OutputStream getSSLOutputStream() {
		OutputStream temp = null;
		try {
			temp = sslSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return temp;
	}

	/**
	 * Closes only the TLS layer of the last connection; the plain socket it wraps stays open
	 * because it was created with autoClose false.
	 */
	protected void close() throws IOException {
		if (m_bDebug)
			logDebug("close sslSocket");
		sslSocket.close();
	}
	
	/**
	 * Set client authentication required.
	 * 
	 * @param clientAuth
	 *            true if client authentication is required; false otherwise. If
	 *            not set, default value is false.
	 */
	public void setClientAuth(boolean clientAuth) {
		if (m_bDebug)
			logDebug("setClientAuth clientAuth: " + clientAuth + ".");

		this.clientAuth = clientAuth;
	}

	/**
	 * Get the client authentication setting. Default is false.
	 * 
	 * @return true if client authentication is required; false otherwise.
	 */
	public boolean getClientAuth() {
		return this.clientAuth;
	}

	/**
	 * Set the trusted client. Currently only logs the host name.
	 */
	public void setTruster(String hostname) {
		if (m_bDebug)
			logDebug("setTruster hostname: " + hostname + ".");
	}

	/**
	 * Cleanup SciSSLUtil state by dropping the SSL context.
	 */
	public void cleanup() {
		if (m_bDebug)
			logDebug("SciSSLUtil cleanup.");

		// After this, initContext and the connection methods fail until setVersion creates a new
		// context; the key and trust factories and the cipher settings are kept.
		context = null;
	}

	@Override
	public String toString() {
		String s = null;
		s = " SciSSLUtil: CipherSuites: ";
		s += Arrays.toString(getCipherSuites());

		if (context != null) {
			s += " TLS Context: ";
			s += context.toString();
		}
		return s;
	}

	private void logDebug(String msg) {
		if (m_bDebug) {
			LogService.out.logDebug(msg);
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	public int getTimeout() {
		return timeout;
	}
	public boolean getAcceptEmptyCertRequest() {
		return m_bAcceptEmptyCertRequests;
	}
	public boolean getSendEmptyCertRequest() {
		return m_bSendEmptyCertRequests;
	}
	/**
	 * Returns the other array itself, not a copy, when one argument is null. Otherwise it keeps
	 * all of first, including its own repeats, then adds the entries of second not already
	 * present; e.g. {"A","B","A"} and {"B","C"} give {"A","B","A","C"}.
	 */
	public static String[] concatenateCiphers(String[] first, String[] second) {
		if (first == null) return second;
		if (second == null) return first;
		
		String[] t = new String[first.length + second.length ];
		ArrayList<String> newList = new ArrayList<String>();

		for (String s : first) {
			newList.add(s);
		}
		for (String s : second) {
			if(!newList.contains(s)) {
				newList.add(s);
			}
		}
		return newList.toArray(new String[0]);
	}
	/**
	 * Copies each BEGIN marker through the next END marker after it, adding a newline after each
	 * block, and drops the text between blocks. Scanning stops at a BEGIN with no END, so an
	 * unterminated last block is lost; e.g. "x BEGIN a END y BEGIN b" yields "BEGIN a END\n". No
	 * blocks gives an empty array, and null comes only from the encoding branches.
	 */
	public byte[] trimCerts(byte[] certData) {
		String certStr;
		try {
			certStr = new String(certData, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int begin=0;
		int end=0;
		while(begin >=0 ) {
			begin = certStr.indexOf(BEGIN_CERTIFICATE,begin);
			if(begin < 0) {
				break;
			}
			end = certStr.indexOf(END_CERTIFICATE,begin);
			if(end < 0) 
				break;
			String cert = certStr.substring(begin,end + END_CERTIFICATE.length());
			sb.append(cert).append("\n");
			// Resuming after the END marker keeps a block from being matched twice.
			begin = end + END_CERTIFICATE.length();
			
		}
		try {
			return sb.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
