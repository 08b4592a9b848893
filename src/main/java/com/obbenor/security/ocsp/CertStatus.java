/*
 * Models the OCSP certificate status CHOICE as an int code (GOOD 0, REVOKED 1, UNKNOWN 2), with a
 * revocation time and an optional CRL reason that are kept only for REVOKED. Decoding takes the
 * choice from the tag number of the DER value. For revoked, it reads the RevokedInfo sequence, and
 * encode builds the matching implicitly tagged value. The tag numbers used in encode and decode
 * are the same status codes, so a value round-trips.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

public class CertStatus {

    private int status;
    private Date revocationTime;
    private CRLReason crlReason;

    public static final int GOOD = 0;
    public static final int REVOKED = 1;
    public static final int UNKNOWN = 2;

    /**
     * Time and reason are stored only when the status is REVOKED, so the getters return null for
     * other codes. The reason may be null. Codes outside 0 to 2 are accepted here, but encode
     * throws for them.
     */
    public CertStatus(int status, Date revocationTime, CRLReason reason) {
        this.status = status;
        if (this.status == REVOKED) {
            if (revocationTime == null) {
                throw new IllegalArgumentException("Revocation time must be specified");
            }

            this.revocationTime = revocationTime;
            this.crlReason = reason;
        }
    }

    public CertStatus(byte[] encodedData) throws IOException{
        this(new DerValue(encodedData));
    }

    public CertStatus(DerValue der) throws IOException {
        // The low five bits of the identifier octet give the tag number, and the class bits are
        // ignored: 0x80 & 0x1f is 0 (good), 0xA1 & 0x1f is 1 (revoked).
        status = (der.getTag() & 0x1f);
        if (status == REVOKED) {
            // Replacing the implicit [1] tag with the SEQUENCE tag lets DerInputStream read
            // RevokedInfo as an ordinary sequence.
            der.resetTag(DerValue.tag_Sequence);
            DerInputStream dis = new DerInputStream(der.toByteArray());
            DerValue[] ders = dis.getSequence(2);

            revocationTime = ders[0].getGeneralizedTime();

            // A second element exists only when the optional [0] EXPLICIT reason is present;
            // getData steps inside that wrapper to reach the ENUMERATED.
            if (ders.length == 2) {
                int reason = ders[1].getData().getEnumerated().intValue();
                // Value 7 and any value above 10 reach the default branch and reject the input
                // with an IOException.
                switch (reason) {
                case 0:
                    crlReason = CRLReason.UNSPECIFIED;
                    break;
                case 1:
                    crlReason = CRLReason.KEY_COMPROMISE;
                    break;
                case 2:
                    crlReason = CRLReason.CA_COMPROMISE;
                    break;
                case 3:
                    crlReason = CRLReason.AFFILIATION_CHANGED;
                    break;
                case 4:
                    crlReason = CRLReason.SUPERSEDED;
                    break;
                case 5:
                    crlReason = CRLReason.CESSATION_OF_OPERATION;
                    break;
                case 6:
                    crlReason = CRLReason.CERTIFICATE_HOLD;
                    break;
                case 8:
                    crlReason = CRLReason.REMOVE_FROM_CRL;
                    break;
				case 9:
					crlReason = CRLReason.PRIVILEGE_WITHDRAWN;
					break;
				case 10:
					crlReason = CRLReason.AA_COMPROMISE;
					break;
                default:
                    throw new IOException("Invalid CRL reason");
                }

            }
        }
    }

    public int getStatus() {
        return status;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public CRLReason getRevocationReason() {
        return crlReason;
    }

    /**
     * Codes outside 0 to 2 print only the bare prefix.
     */
    public String toString() {

        switch (status) {
        case GOOD:
            return "CertStatus: good";
        case REVOKED:
            return "CertStatus: revoked";
        case UNKNOWN:
            return "CertStatus: unknown";
        default:
            return "CertStatus:";
        }
    }

	// CertStatus ::= CHOICE {
	//      good        [0]     IMPLICIT NULL,
	//      revoked     [1]     IMPLICIT RevokedInfo,
	//      unknown     [2]     IMPLICIT UnknownInfo }
	//
	// RevokedInfo ::= SEQUENCE {
	//      revocationTime              GeneralizedTime,
	//      revocationReason    [0]     EXPLICIT CRLReason OPTIONAL }

	// UnknownInfo ::= NULL

    public byte[] encode() throws IOException{
        DerOutputStream dos = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();

        switch (status) {
        case GOOD:
			dos.putNull();
            // writeImplicit puts the context tag in place of the NULL's own tag, so the choice is
            // told apart by tag alone. NULL is primitive, so the tag is too.
            temp.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte)0), dos);
            break;
        case REVOKED:
            DerOutputStream temp2 = new DerOutputStream();

			// encodes GeneralizedTime
            dos.putGeneralizedTime(revocationTime);

            DerValue der1 = new DerValue(dos.toByteArray());

			// if reason is not NULL, encodes CRLReason
            if (crlReason != null) {
                dos = new DerOutputStream();
                // The reason is wrapped in a constructed [0] because it is EXPLICIT, so its own
                // tag stays inside.
                dos.write(DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)0), crlReason.encode());
                DerValue der2 = new DerValue(dos.toByteArray());

				// creates a new DerValue with GeneralizedTime & CRLReason
                temp2.putSequence(new DerValue[] {der1, der2});
            }
            else {
                // creates a new DerValue with GeneralizedTime only
                temp2.putSequence(new DerValue[] {der1});
            }

            // The tag is constructed because RevokedInfo is a SEQUENCE. writeImplicit swaps the
            // SEQUENCE tag for [1], which the DerValue constructor undoes with resetTag.
            temp.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp2);

            break;

        case UNKNOWN:
			dos.putNull();
            temp.writeImplicit(DerValue.createTag((byte)DerValue.TAG_CONTEXT, false, (byte)2), dos);
            break;
        default:
            // Any status other than 0, 1 or 2 cannot be encoded.
            throw new IOException("Invalid cert status code");
        }

        return temp.toByteArray();

    }
}
