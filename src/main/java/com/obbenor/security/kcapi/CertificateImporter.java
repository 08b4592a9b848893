package com.obbenor.security.kcapi;

import com.obbenor.security.nist.SCICertificateFactory;
import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a blob of one or several X.509 certificates (DER, PKCS#7, or PEM text with one or more
 * blocks) into a list of Certificate objects, for CertificateInfoBase.parseCertificateBlob.
 */
public class CertificateImporter
{
	// One PEM block of any label (CERTIFICATE, PKCS7, ...); text around the blocks is skipped.
	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN [^-]+-----.*?-----END [^-]+-----", Pattern.DOTALL);

	public LinkedList getCertificates(byte[] bInput) throws Exception
	{
		return getCertificates(bInput, false, null, null, null);
	}

	/**
	 * PEM blocks are parsed one by one, anything else as one DER or PKCS#7 item. An item that does
	 * not parse is added to errorInfos as a message and the other items are still returned;
	 * without an errorInfos list the failure is thrown. With bDebug each item is logged to aLogger
	 * (LogService.out when null), its messages starting with ssLoggerPrefix. The NIST algorithm
	 * check is left to the store (addToLocalUserDBTable), so none is made here.
	 */
	public LinkedList getCertificates(byte[] bInput, boolean bDebug, LinkedList errorInfos, Logger aLogger, String ssLoggerPrefix) throws Exception
	{
		Logger aLog = (aLogger != null) ? aLogger : LogService.out;
		String ssPrefix = (ssLoggerPrefix != null) ? ssLoggerPrefix : "";
		SCICertificateFactory aFactory = SCICertificateFactory.getInstance("X.509");
		LinkedList aList = new LinkedList();
		Matcher aMatcher = PEM_BLOCK.matcher(new String(bInput, StandardCharsets.ISO_8859_1));
		boolean bPEM = aMatcher.find();
		int iItem = 0;
		do
		{
			iItem++;
			byte[] bItem = bPEM ? aMatcher.group().getBytes(StandardCharsets.ISO_8859_1) : bInput;
			try
			{
				Collection certs = aFactory.generateCertificates(new ByteArrayInputStream(bItem), true);
				aList.addAll(certs);
				if (bDebug)
					aLog.logDebug(ssPrefix + "Item " + iItem + ": " + certs.size() + " certificate(s) parsed");
			}
			catch (Exception e)
			{
				if (errorInfos == null)
					throw e;
				errorInfos.add(ssPrefix + "Item " + iItem + ": " + e.getMessage());
				if (bDebug)
					aLog.logDebug(ssPrefix + "Item " + iItem + " not parsed: " + e.toString());
			}
		}
		while (bPEM && aMatcher.find());
		return aList;
	}
}
