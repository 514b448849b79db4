/*
 * Supplies X509TrustManager callbacks for the SSL handler it is constructed with. The two-argument
 * constructor keeps the given certificate strings and otherwise leaves an empty array.
 * checkServerTrusted only logs the call.
 */
package com.cisco.cpm.util;

import com.cisco.cpm.spw.SPWSSLHandler;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class SPWTrustManager implements X509TrustManager {
	
	String[] trustedCertificate 	= new String[0];
	
	SPWSSLHandler handler = null;
	
	public SPWTrustManager(SPWSSLHandler handler){
		this.handler = handler;
	}
	
	public SPWTrustManager(String[] trustedCertificate, SPWSSLHandler handler){
		
		// A null argument keeps the empty array, so the field is never null.
		if(trustedCertificate != null)
			this.trustedCertificate =trustedCertificate;
		
		this.handler = handler;
	}
	
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		// By default all certs are trusted for this class call. 
		SPWLog.getLogger().i("checkServerTrusted call");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

}
