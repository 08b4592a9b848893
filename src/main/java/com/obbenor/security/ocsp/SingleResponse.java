/*
 * Models one OCSP SingleResponse, made of cert ID, status, thisUpdate, optional nextUpdate and
 * optional extensions, and converts it to and from DER. The field constructor enforces the three
 * required fields. The byte constructor parses the outer sequence in the standard layout first; if
 * that fails, it reads thisUpdate and the status from inside the second element and nextUpdate
 * from the third. Trailing elements are dispatched by context tag. encode writes the fields back
 * in ASN.1 order, wrapping nextUpdate and the extensions in explicit tags [0] and [1].
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.Extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/*
	OCSP RFC 2560
   SingleResponse ::= SEQUENCE {
      certID                       CertID,
      certStatus                   CertStatus,
      thisUpdate                   GeneralizedTime,
      nextUpdate         [0]       EXPLICIT GeneralizedTime OPTIONAL,
      singleExtensions   [1]       EXPLICIT Extensions OPTIONAL }
*/

/**
 * This class is used to decode and hold single response data
 * from OCSP server.
 */
public class SingleResponse {

   private CertID certId;
   private CertStatus certStatus;
   private Date thisUpdate;
   private Date nextUpdate;
   /**
    * Null means no singleExtensions; encode and toString then skip the field, and getExtension
    * returns null.
    */
   private List<Extension> extensions;

   private static ISCIOCSPLogger m_Logger = null;
   static
   {
	   m_Logger = new SCIOCSPTempLogger();
   }
   
   private static final String CLASS_NAME = "SingleResponse";
   
   /**
    *  Constructor.
    */
   public SingleResponse(CertID certId, CertStatus status, Date thisUpdate,
	                  Date nextUpdate, List<Extension> exts) {

      // These three fields are mandatory in the ASN.1 and are dereferenced without checks by
      // toString and encode; nextUpdate and exts may be null.
      if (certId == null) {
         throw new NullPointerException("CertID can not be null");
      }    
      if (status == null) {
         throw new NullPointerException("CertStatus can not be null");
      }    
      if (thisUpdate == null) {
         throw new NullPointerException("thisUpdate can not be null");
      }    
      this.certId = certId;
      this.certStatus = status;
      this.thisUpdate = thisUpdate;
      this.nextUpdate = nextUpdate;
      this.extensions = exts;
   }

   /** Created from the DER encoded byte array.
     * @param encodedData byte array that contains the DER encoded bytes.
   */
   public SingleResponse(byte[] encodedData) throws IOException {

      DerInputStream dis = new DerInputStream(encodedData);
      DerValue[] ders = dis.getSequence(3);

      // getSequence's argument only sizes the initial buffer, so this check enforces the minimum
      // of certID, certStatus and thisUpdate.
      if (ders.length < 3) {
         throw new IOException("encoded data do not contain all required data fields");
      }
      certId = new CertID(ders[0]);

      // The standard layout has CertStatus as the second element and a GeneralizedTime as the
      // third. If either decode fails, the catch block re-reads them in the alternate layout.
      try {
		   certStatus = new CertStatus(ders[1]);
		   thisUpdate = ders[2].getGeneralizedTime();
      } catch (Exception ex) {
		   thisUpdate = ders[1].getData().getGeneralizedTime();
		   certStatus = new CertStatus(ders[1].getData().getDerValue());
		   nextUpdate = ders[2].getGeneralizedTime();
      }

      if (ders.length > 3) {
         for (int i=3; i<ders.length; i++) {
            // The low five bits give the context tag number: 0xA0 gives 0 (nextUpdate) and 0xA1
            // gives 1 (extensions). Any other number fails the parse. A later [0] overwrites a
            // nextUpdate taken in the fallback path, and a repeated [1] replaces the earlier list.
            int tag = (ders[i].getTag() & 0x1F);
            switch (tag) {
               case 0: 
                  nextUpdate = ders[i].getData().getGeneralizedTime();
                  break;
               case 1:
                  DerInputStream temp = ders[i].getData();
                  DerValue[] values = temp.getSequence(1);
                  extensions = new ArrayList<Extension>();
                  for (int j=0; j<values.length; j++) {
		            Extension ext = new Extension(values[j]);
                     extensions.add(ext);
                  }
                  break;
               default:
                  throw new IOException("invalid tag");
            }
         }
      }
   }
	
   /** Created from the DER encoded byte array.
     * @param der DerValue containing the encoded bytes
   */
	public SingleResponse(DerValue der) throws IOException {
      // Re-encodes the value and parses the bytes through the byte-array constructor.
      this(der.toByteArray());
	}

   /**
    * getCertID
    * Returns the certId.
    */
	public CertID getCertID() {
      return certId;
	}

   /**
    * getCertStatus
    * Returns the certStatus.
    */
	public CertStatus getCertStatus() {
      return certStatus;
	}

   /**
    * getThisUpdate
    * Returns the thisUpdate.
    */
	public Date getThisUpdate() {
      return thisUpdate;
	}

   /**
    * getNextUpdate
    * Returns the nextUpdate.
    */
	public Date getNextUpdate() {
      return nextUpdate;
	}

   /**
    * getExtension
    * @param oidstring the OID (dot notation string) of the desired Extension
    * @returns the Extension if an Extension with the specific OID is found
    *          else, NULL
    */
   public Extension getExtension(String oidstring) {
      ObjectIdentifier oid = null;
      try {
         // A malformed OID string is logged and yields null before the extensions are searched.
         oid = new ObjectIdentifier(oidstring);
      } catch (IOException ex) {
			m_Logger.logDebug(CLASS_NAME+" unable to construct OID");
			m_Logger.logException(ex.getMessage(), ex);
         return null;
      }

      if (extensions == null) {
         return null;
      }

      Iterator<Extension> it = extensions.iterator();
      while (it.hasNext()) {

			Extension ext = (Extension)it.next();
         // Returns the first extension whose OID equals the requested one.
         if (ext.getExtensionId().equals(oid)) {
			  return ext;
         }
      }
      return null;
   }

   /**
    * getExtensions
    * Returns the extensions.
    */
	public List<Extension> getExtensions() {
      return extensions;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SingleResponse:[\n");
		// Pieces are appended without separators beyond the newlines shown, relying on the nested
		// toString output for layout.
		sb.append(certId.toString());
		sb.append(certStatus.toString()+"\n");
		sb.append("  thisUpdate: "+thisUpdate.toString()+"\n");
		if (nextUpdate != null) {
			sb.append("  nextUpdate: "+nextUpdate.toString() + "\n");  
		}
		
		if (extensions != null)
		{
			Iterator<Extension> it = extensions.iterator();
			sb.append("  extensions:[\n");
			while(it.hasNext())
			{
				sb.append(it.next().toString());
			}
			sb.append("]");
		}

		return sb.toString();	
	}
	

   /**
    * Returns the DER encoded byte array.
    * @return the byte array containing the encoded form
    * @exception IOException on error.
    */
   public byte[] encode() throws IOException {

      // Elements are collected in SEQUENCE order (certID, certStatus, thisUpdate), then the
      // optional tagged fields are appended so that [0] always precedes [1].
      java.util.ArrayList<DerValue> alist = new ArrayList<DerValue>();
      byte[] temp = certId.encode();
      alist.add(new DerValue(temp));
      alist.add(new DerValue(certStatus.encode()));

      DerOutputStream dos = new DerOutputStream();
      dos.putGeneralizedTime(thisUpdate);
      alist.add(new DerValue(dos.toByteArray()));

      if (nextUpdate != null) {
         dos = new DerOutputStream();
         dos.putGeneralizedTime(nextUpdate);
         // Context class 0x80 with the constructed flag and tag number 0 gives tag byte 0xA0,
         // explicitly wrapping the GeneralizedTime.
         DerValue der3 = new DerValue(DerValue.createTag((byte)0x80, true, (byte)0x00), dos.toByteArray());
         alist.add(der3);
      }

      if (extensions != null) {
         // Each extension is DER-encoded separately in list order; an empty list yields an empty
         // SEQUENCE under [1].
         DerValue der4, ders[] = new DerValue[extensions.size()];
         Iterator<Extension> it = extensions.iterator();
         int count = 0;

         while (it.hasNext()) {

	        Extension ext = (Extension)it.next();
	        dos = new DerOutputStream();
            ext.encode(dos);
            ders[count] = new DerValue(dos.toByteArray());
            count++;
         }
         dos = new DerOutputStream();
         dos.putSequence(ders);
         // Same construction with tag number 1, giving 0xA1 around the SEQUENCE of extensions.
         der4 = new DerValue(DerValue.createTag((byte)0x80, true, (byte)0x01), dos.toByteArray());
         alist.add(der4);
      }

      DerValue[] values = new DerValue[alist.size()];
      alist.toArray(values);
      dos = new DerOutputStream();
      // Wraps all collected elements in the outer SingleResponse SEQUENCE.
      dos.putSequence(values);
      return dos.toByteArray();
   }
	
}
