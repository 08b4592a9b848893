/*
 * Hands out one shared Logger for the cryptologger id, fetching it from LogService on the first
 * get call and keeping it in a static field once set.
 */
package com.obbenor.security.log;

import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

public class CryptoLogger {
	
	private static final String CRYPTO_LOGID = "cryptologger";
	private static Logger logger = null;
	
	public static Logger get()
	{
		if(logger == null)
			init();
		return logger;
	}
	
	private static void init() 
	{
		logger = LogService.getLogger(CRYPTO_LOGID);
	}
}
