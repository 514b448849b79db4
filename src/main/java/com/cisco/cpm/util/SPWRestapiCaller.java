/*
 * Runs on its own thread and fetches an XML profile over HTTPS, reading the response body line by
 * line into a single string without line breaks. Hostname checks are delegated to the platform
 * default verifier, and makeISEHttpsCall catches any exception from the fetch.
 */
package com.cisco.cpm.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SPWRestapiCaller extends Thread{
	
	@Override
	public void run()
	{
		makeISEHttpsCall();
	}
	
	/**
	 * Delegates to HttpsURLConnection's default verifier, so hostname checks behave as they would
	 * without it.
	 */
	public class MyVerified implements HostnameVerifier {
	 
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	 
	} 
	
	public void makeISEHttpsCall()
	{
		try {
			readXMLFromISE("https://172.21.75.73:8905/auth/profile.xml");
		} catch (Exception e) {
		}	
	}
	
	 private String readXMLFromISE(String urlStr) throws Exception {
		URL url = new URL(urlStr);
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setHostnameVerifier(new MyVerified());
		connection.setDoOutput(true);
		
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line;
		
		StringBuffer retStr = new StringBuffer();
		while ((line = in.readLine()) != null){
			retStr.append(line);
		}
		return retStr.toString();
	}
}
