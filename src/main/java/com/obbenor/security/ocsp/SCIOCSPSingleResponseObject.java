/*
 * Holds the fields of one OCSP single response as mutable state and converts between them and a
 * SingleResponse in both directions. parse copies the cert ID, status, revocation data, update
 * times and nonce out of a decoded SingleResponse. create builds a new SingleResponse from the
 * fields and throws if no cert ID is set. The nonce is the only extension carried across:
 * decodeExtensions stores it and create re-encodes it as an octet string. The name-keyed table
 * filled by setExtension is read only by getExtension and toString.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.Extension;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Hashtable;

/**
 *  This class is used to hold single OCSP response data.
 */
public class SCIOCSPSingleResponseObject extends SCIOCSPBase
{
	public static final transient String CLASS_NAME = "SCIOCSPSingleResponseObject ";	
	/**
	 * Status code as used by parse and create: 0 good, 1 revoked; create encodes any other value
	 * as unknown.
	 */
	private int m_iCertStatus = 0;
	/**
	 * Set by parse only for status 1. create fills it with the current time when it is null and
	 * the status is 1. toString prints the revocation lines only when it is non-null.
	 */
	Date m_RevocationTime = null;
	/**
	 * CRL reason code of a revoked certificate. Printed by toString only when a revocation time
	 * is set.
	 */
	private int m_iRevocationReason = 0;
	Date m_thisUpdate = null;
	Date m_nextUpdate = null;
	/**
	 * Created on the first setExtension call. While it is null, toString prints "Extensions:
	 * none"; parse never fills it.
	 */
	private Hashtable m_Extensions = null;
	/**
	 * Raw value of the OCSP nonce extension found by decodeExtensions; when it is non-null, create
	 * emits a nonce extension.
	 */
	private byte[] m_Nonce = null;
	/**
	 * Required by create; parse replaces it with a freshly parsed instance.
	 */
	private SCIOCSPCertID m_CertID = null;
	
	/**
	 *  Constructor.
	 */
	public SCIOCSPSingleResponseObject()
	{
	}
	
	/**
	 *  Getter function.
	 */
	public int getCertStatus()
	{
		return m_iCertStatus;
	}

	/**
	 *  Setter function.
	 */
	public void setCertStatus(int iStatus)
	{
		m_iCertStatus = iStatus;
	}
	
	/**
	 *  Getter function.
	 */
	public Date getRevocationTime()
	{
		return m_RevocationTime;
	}
	
	/**
	 *  Setter function.
	 */
	public void setRevocationTime(Date newTime)
	{
		m_RevocationTime = newTime;
	}

	/**
	 *  Getter function.
	 */
	public int getRevocationReason()
	{
		return m_iRevocationReason;
	}
	
	/**
	 *  Setter function.
	 */
	public void setRevocationReason(int iReason)
	{
		m_iRevocationReason = iReason;
	}

	/**
	 *  Getter function.
	 */
	public Date getThisUpdate()
	{
		return m_thisUpdate;
	}

	/**
	 *  Setter function.
	 */
	public void setThisUpdate(Date newTime)
	{
		m_thisUpdate = newTime;
	}

	/**
	 *  Getter function.
	 */	
	public Date getNextUpdate()
	{
		return m_nextUpdate;
	}

	/**
	 *  Setter function.
	 */
	public void setNextUpdate(Date newTime)
	{
		m_nextUpdate = newTime;
	}

	/**
	 *  Getter function.
	 */	
	public SCIOCSPCertID getCertID()
	{
		return m_CertID;
	}
	
	/**
	 *  Setter function.
	 */
	public void setCertID(SCIOCSPCertID theID)
	{
		m_CertID = theID;
	}

	/**
	 *  Getter function.
	 */
	public byte[] getExtension(String ssName)
	{
		if (m_Extensions != null)
		{
			// Returns null for an unknown name or before any extension has been set; Hashtable.get
			// throws NullPointerException for a null name.
			return (byte[])(byte[])m_Extensions.get(ssName);
		}
		else
			return null;
	}
	
	/**
	 *  Setter function.
	 */	
	public void setExtension(String ssName, byte[] bValue)
	{
		if (m_Extensions == null)
		{
			m_Extensions = new Hashtable();
		}
		// Hashtable.put rejects a null name or value with NullPointerException, and a repeated
		// name replaces the earlier value.
		m_Extensions.put(ssName,bValue);
	}
		
	/**
	 *  Handle decoding  of extensions.
	 */
	public void decodeExtensions(java.util.List<Extension> theExtensions)
	{
		logDebug(CLASS_NAME+" iterating extensions");
		// The list must be non-null; parse checks this before calling.
		for(int i = 0; i<theExtensions.size(); i++)
		{
			Extension ext = (Extension)theExtensions.get(i);
			logDebug(CLASS_NAME+" found extension under OCSP Single Response is: "+ext+" value "+hexDump(ext.getExtensionValue()));
			// Matches the dotted OID text of the OCSP nonce. Other extensions are only logged, and
			// if several nonce extensions appear, the last one wins.
			if (ext.getExtensionId().toString().equals("1.3.6.1.5.5.7.48.1.2"))
			{
				logDebug(CLASS_NAME+" getting nonce extension...");
				m_Nonce = ext.getExtensionValue();
				if (m_Nonce != null)
				{
					logDebug(CLASS_NAME+" found nonce under OCSP Single Response Extensions: "+hexDump(m_Nonce));
				}	
			}
		}
		logDebug(CLASS_NAME+" done getting nonce extension in OCSP Single Response...");
	}
	
	/**
	 *  This function is used to parse a single OCSP response.
	 */
	public void parse(SingleResponse theResponse)
	{
		logDebug(CLASS_NAME+" decoding single OCSP response...");
		
		logDebug(CLASS_NAME+" Retrieving CertID...");
		CertID theCertID = theResponse.getCertID();
		m_CertID = new SCIOCSPCertID();
		m_CertID.parse(theCertID);		
		
		logDebug(CLASS_NAME+" Retrieving CertStatus...");
		m_iCertStatus = theResponse.getCertStatus().getStatus();
		// Only status 1 copies revocation data, so a revocation time or reason left by an earlier
		// parse or setter survives other statuses.
		switch (m_iCertStatus)
		{
			case 0: // good
				logDebug(CLASS_NAME+" cert status is good");
				break;
			case 1: // revoked
				m_RevocationTime = theResponse.getCertStatus().getRevocationTime();
				// With no reason in the response, m_iRevocationReason keeps its previous value, 0
				// by default.
				if (theResponse.getCertStatus().getRevocationReason() != null)
				{
					m_iRevocationReason = theResponse.getCertStatus().getRevocationReason().getCode();
					logDebug(CLASS_NAME+" cert status is revoked with info "+theResponse.getCertStatus().getRevocationReason().toString());
				}
				else
				{
					logDebug(CLASS_NAME+" cert status is revoked");					
				}
				break;
			case 2: // unknown
				logDebug(CLASS_NAME+" cert status is unknown");
				break;
			default:
				break;	
		}
		
		logDebug(CLASS_NAME+" Retrieving thisUpdate...");
		m_thisUpdate = theResponse.getThisUpdate();
		logDebug(CLASS_NAME+" thisUpdate is "+m_thisUpdate);

		logDebug(CLASS_NAME+" Retrieving nextUpdate...");		
		// nextUpdate is optional in the response and may be null here.
		m_nextUpdate = theResponse.getNextUpdate();	
		logDebug(CLASS_NAME+" nextUpdate is "+m_nextUpdate);
		
		logDebug(CLASS_NAME+" Retrieving extensions...");		
		java.util.List<Extension> exts = theResponse.getExtensions();
		// Without extensions, m_Nonce keeps any value from an earlier parse.
		if (exts != null)
		{
			logDebug(CLASS_NAME+" decoding extensions...");
			decodeExtensions(exts);
		}		
		
		logDebug(CLASS_NAME+" done decoding single OCSP response");
	}
	
	/**
	 *  This function outputs human readable format of data.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(CLASS_NAME);
		if (m_CertID != null)
		{
			sb.append(m_CertID.toString());
		}		
		sb.append("\r\nCertStatus: "+m_iCertStatus);
		if (m_RevocationTime != null)
		{	
			sb.append("\r\nRevocationTime: "+m_RevocationTime);
			sb.append("\r\nRevocationReason: "+m_iRevocationReason);
		}
		if (m_thisUpdate != null)
			sb.append("\r\nThisUpdate: "+m_thisUpdate);
		if (m_nextUpdate != null)
			sb.append("\r\nNextUpdate: "+m_nextUpdate);
		// Lists only the setExtension table; the nonce is not printed.
		if (m_Extensions == null)
		{
			sb.append("\r\nExtensions: none");
		}
		else
		{
			sb.append("\r\nExtensions: ");
			java.util.Set aSet = m_Extensions.keySet();
			java.util.Iterator anIterator = aSet.iterator();
			while(anIterator.hasNext())
			{
				String ssTemp = (String)anIterator.next();
				byte[] bData =(byte[])(byte[])m_Extensions.get(ssTemp);
				sb.append("\r\n  "+ssTemp+" "+hexDump(bData));
			}
		}
		return sb.toString();	
 	}
	
	/**
	 *  This function creates a single OCSP response.
	 */
	public SingleResponse create() throws IllegalStateException, IOException, NoSuchAlgorithmException
	{
		logDebug(CLASS_NAME+"encoding single OCSP response");
		if (m_CertID == null)
		{
			throw new IllegalStateException("CertID not set");
		}
		
		logDebug(CLASS_NAME+"encoding CertID");
		CertID theCertID = m_CertID.create();
		
		logDebug(CLASS_NAME+"encoding CertStatus");	
		CertStatus theStatus = null;
		// Values other than 0 and 1 fall to the default branch, so for example 2 and 7 both yield
		// CertStatus.UNKNOWN.
		switch (m_iCertStatus)
		{
			case 0: // good
				logDebug(CLASS_NAME+"Attempting to return status of good");
				theStatus = new CertStatus(m_iCertStatus,null,null);
				break;
			case 1: // revoked
				logDebug(CLASS_NAME+"Attempting to return status of revoked");
				if (m_RevocationTime == null)
				{
					// The generated time is stored in the field, so later create calls reuse it
					// and toString shows it.
					m_RevocationTime = new Date();
				}
				// A reason is always sent for revoked status, as code 0 when none was set.
				theStatus = new CertStatus(m_iCertStatus,m_RevocationTime,new CRLReason(m_iRevocationReason));
				break;
			default:
				logDebug(CLASS_NAME+"Attempting to return status of unknown");
				theStatus = new CertStatus(CertStatus.UNKNOWN,null,null);
				break;	
		}

		java.util.List<Extension> exts = null;
		if (m_Nonce != null)
		{
			exts = new java.util.ArrayList<Extension>();
			DerOutputStream nonceDER = new DerOutputStream();
			nonceDER.putOctetString(m_Nonce);
			// The nonce extension is marked non-critical and its value is the nonce wrapped in a
			// DER OCTET STRING.
			exts.add(new Extension(new ObjectIdentifier("1.3.6.1.5.5.7.48.1.2"), false, nonceDER.toByteArray()));			
		}
		
		// thisUpdate is the current time unless one was set. nextUpdate is passed through and may be
		// null. No extension list is passed when there is no nonce.
		SingleResponse aSingleResponse = new SingleResponse(theCertID, theStatus, m_thisUpdate != null ? m_thisUpdate : new java.util.Date(), m_nextUpdate, exts);
 		logDebug(CLASS_NAME+"done encoding single OCSP response..."+aSingleResponse.toString());
 		return aSingleResponse;		
	}	
}
