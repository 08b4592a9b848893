package com.obbenor.security.ssl;

import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class TLSVersions {
	// protocol constants
	public static final String TLS1 = "TLSv1" ;
	public static final String TLS1_1 = "TLSv1.1" ;
	public static final String TLS1_2 = "TLSv1.2" ;
	
	// fields
	private ArrayList<String> tlsVersions ;
	private String tlsAlias ;
	private String versions = null;
	
	/**
	 * Create a new TLSVersions object. 
	 * 
	 * @param versions - string value of the TLS versions
	 */
	public TLSVersions(String versions) {
		tlsVersions = new ArrayList<String>() ;
		tlsAlias = TLS1_2 ;
		// "ssl3-tls1" is mapped straight to "tls1" because the replaceFirst below would turn it
		// into "tls1-tls1", which matches no case and would fall through to TLSv1.2 only.
		if("ssl3-tls1".equalsIgnoreCase(versions))
			this.versions="tls1";
		else
			this.versions=versions;
		
		// A null argument throws NullPointerException here. Only the first "ssl3" is rewritten,
		// e.g. "SSL3-TLS1.2" becomes "tls1-tls1.2".
		this.versions = this.versions.toLowerCase().replaceFirst("ssl3", "tls1") ;
			
		// Ranges list every protocol from low to high, oldest first, and use the alias
		// "SSL_TLSv2".
		if("tls1-tls1.2".equalsIgnoreCase(this.versions) ) {
			tlsVersions.add(TLS1) ;
			tlsVersions.add(TLS1_1);
			tlsVersions.add(TLS1_2) ;
			tlsAlias = "SSL_TLSv2" ;
		}
		else if("tls1-tls1.1".equalsIgnoreCase(this.versions) ) {
			tlsVersions.add(TLS1) ;
			tlsVersions.add(TLS1_1);
			tlsAlias="SSL_TLSv2" ;
		}
		else if("tls1.1-tls1.2".equalsIgnoreCase(this.versions) ) {
			tlsVersions.add(TLS1_1);
			tlsVersions.add(TLS1_2) ;
			tlsAlias="SSL_TLSv2" ;
		}
		else {
			// "tls", "tls1" and "tls1-only" all mean TLSv1 alone.
			if("tls".equalsIgnoreCase(this.versions) || "tls1".equalsIgnoreCase(this.versions) || "tls1-only".equalsIgnoreCase(this.versions)) {
				tlsVersions.add(TLS1) ;
				tlsAlias=TLS1 ;
			}
			else if("tls1.1".equalsIgnoreCase(this.versions) || "tls1.1-only".equalsIgnoreCase(this.versions)) {
				tlsVersions.add(TLS1_1);
				tlsAlias=TLS1_1 ;
			}
			else {
				// default do tls1.2 only
				tlsVersions.add(TLS1_2) ;
				tlsAlias=TLS1_2 ;
			}
		}
	}
	
	/*
	 * Has only TLS 1.2 protocol been set.
	 */
	public boolean isTLS1_2Only() {
		// A range that includes TLSv1.2 still answers false here.
		if(tlsVersions.size()!=1) {
			return false ;
		}
		return isTLS1_2Supported() ;
	}
	
	/*
	 * Has TLS 1 protocol been set.
	 */
	public boolean isTLS1Supported() {
		return tlsVersions.contains(TLS1);
	}
	
	/*
	 * Has TLS 1.1 protocol been set.
	 */
	public boolean isTLS1_1Supported() {
		return tlsVersions.contains(TLS1_1);
	}
	
	/*
	 * Has TLS 1.2 protocol been set.
	 */
	public boolean isTLS1_2Supported() {
		return tlsVersions.contains(TLS1_2);
	}

	/*
	 * Return the TLS alias, TLSv1, TLSv1.1, TLSv1.2, or SSL_TLSv2
	 */
	public String getTLSAlias(){
		return tlsAlias ;
	}

	/*
	 * Get the list of TLS protocols enabled.
	 */
	public ArrayList<String> getTlsVersions() {
		// This is the live list, so changes made through it alter what getNewProtocols and
		// setNewProtocols apply.
		return tlsVersions;
	}

	/*
	 * Return a string representation with space separated protocols.
	 */
	public String getTlsVersionsSeparatedBySpace() {
		// Returns null only for an empty list, e.g. "TLSv1.1 TLSv1.2" for the "tls1.1-tls1.2"
		// setting.
		Iterator<String> i=tlsVersions.iterator();
		String strVersions=null ;
		while(i.hasNext()){
			if ( strVersions==null ){
				strVersions = i.next();
			} else {
				strVersions = strVersions + ' ' + i.next();
			}
		}
		return strVersions;
	}

	/*
	 * Set the protocols on a SSL Socket.
	 */
	public void setNewProtocols(SSLSocket socket) {
		socket.setEnabledProtocols(getNewProtocols());
	}

	/*
	 * Set the protocols on a SSL Server Socket.
	 */
	public void setNewProtocols(SSLServerSocket socket) {
		socket.setEnabledProtocols(getNewProtocols());
	}
	
	/*
	 * Gets a string array with the protocols. 
	 */
	public String[] getNewProtocols(){
		return (String[]) tlsVersions.toArray(new String[tlsVersions.size()]) ;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer() ;
		sb.append( "TLSVersions: versions=" + versions ) ;
		sb.append(" tlsAlias="+tlsAlias) ;
		sb.append(" tlsVersions="+tlsVersions) ;
		return sb.toString() ;
	}
}
