/*
 * Builds and applies an 802.1X (WPA-EAP) Wi-Fi network profile through WifiManager, and afterwards
 * tells a provisioning server over HTTP that the device is provisioned. The one-argument
 * constructor resolves reflective handles to the enterprise fields of WifiConfiguration and to the
 * value/setValue methods of its nested EnterpriseField class. setConfig reads the SSID, EAP
 * method, identity, password, certificate aliases and proxy from the shared AsynchTaskParameter,
 * and writes them through those handles. It then replaces any saved profile with the same SSID and
 * enables the new one. reconnect and sendWifiProvisonedNotification use the same parameter object.
 */
package com.cisco.cpm.util;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cisco.cpm.spw.AsynchTaskParameter;
import com.cisco.cpm.spw.SPWWifiConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every instance method works from the parameter object, and the enterprise setters also need the
 * reflective handles. Both are set only by the one-argument constructor, so the no-argument
 * constructor leaves them all null.
 */
public class WifiConfiguratorUtility {

	 /**
	  * Accessor methods looked up on the EnterpriseField class: wcefSetValue is invoked on the
	  * object read from each wcef* field to store a string.
	  */
	 Method wcefValue = null;
	 Method wcefSetValue = null;
	 Class wifiEnterpriseClass = null;
	 Activity activity = null;
	 /**
	  * Public WifiConfiguration fields matched by exact name in setFieldNames; any name not
	  * present on the runtime class stays null.
	  */
	 Field wcefCaCert = null;
	 Field wcefClientCert= null;
	 Field wcefEap= null;
	 Field wcefIdentity= null;
	 Field wcefPassword= null;
	 Field wcefPhase2= null;
	 Field wcefPrivateKey= null;
	 Field wcefkeyId= null;
	 Field wcefEngine= null;
	 Field wcefEngineId= null;
	 Field wcefLinkProperties=null;
	 private static final String CA_CERT= "ca_cert";
	 private static final String CLIENT_CERT = "client_cert";
	 private static final String EAP = "eap";
	 private static final String IDENTITY = "identity";
	 private static final String PASSWORD = "password";
	 private static final String PRIVATE_KEY = "private_key";
	 private static final String PHASE2 = "phase2";
	 private static final String ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
	 /**
	  * Supplies the WifiManager, the wifi settings, the session id and the server-certificate
	  * choice to every instance method.
	  */
	 AsynchTaskParameter parameter=null;
	     
	    public WifiConfiguratorUtility()
		{
	    	
		}
	    public WifiConfiguratorUtility(AsynchTaskParameter para)
		{
			parameter=para;
			// Must run in the constructor, because every set* helper dereferences the handles it
			// fills.
			setFieldNames();
		}

	   public void reconnect()
	   {
		  WifiManager wifi=parameter.getWifiMgr();
		  if(wifi.getConnectionInfo()!=null)
		  {
			  // Bounces the current network: it is disabled, then re-enabled with disableOthers
			  // set to true, so the device reassociates with the same network id.
			  int connId=wifi.getConnectionInfo().getNetworkId();
			  SPWLog.getLogger().i("Connected to network :"+connId);
			  boolean state=wifi.disableNetwork(connId);
			  SPWLog.getLogger().i("Disabled the network :"+state);
			  state=wifi.enableNetwork(connId, true);
			  SPWLog.getLogger().i("Enabled the network :"+state);
		  }
	  }
	    
	    public boolean setConfig() throws Exception
	    {
	    	SPWWifiConfig config = parameter.getSPWWifiConfig();
	    	boolean configExists = false;
	    	int existingNetworkId = 0;
	    	WifiConfiguration wifi = new WifiConfiguration(); 
	    	// If this list is null, size() throws inside the try below and setConfig returns
	    	// false.
	    	List<WifiConfiguration>wifiList = parameter.getWifiMgr().getConfiguredNetworks();
	    	try
	    	{
	    		for (int i=0; i<wifiList.size();i++) 	
	    	        {
	    	        	WifiConfiguration wifiObject = wifiList.get(i); 
	                    // Saved SSIDs carry surrounding double quotes, so the plain SSID is
	                    // wrapped before a case-insensitive compare. The first match wins and its
	                    // networkId is kept for removal.
	                    if (wifiObject.SSID.equalsIgnoreCase("\"" + config.getCurrentConnectionSetting().getSSID() + "\""))
	                    {
	                       	configExists = true;
	                       	existingNetworkId = wifiObject.networkId;
	                       	break;
	                       }
	            }
	            // Same quoting as the lookup, e.g. Corp becomes "Corp".
	            wifi.SSID = "\"".concat(config.getCurrentConnectionSetting().getSSID()).concat("\"");
	            wifi.status = WifiConfiguration.Status.ENABLED;
	            // Marks the network as hidden so it is probed for even when it does not broadcast
	            // its SSID, and gives it priority 1.
	            wifi.hiddenSSID=true;
	            wifi.priority=1;
	            // Each bit set is cleared first, so only the key management, ciphers and protocols
	            // set below are allowed: 802.1X/WPA-EAP, WEP40/WEP104/TKIP/CCMP group ciphers,
	            // TKIP/CCMP pairwise, and RSN/WPA.
	            wifi.allowedKeyManagement.clear();
	            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
	            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP); 
	            wifi.allowedAuthAlgorithms.clear();
	            wifi.allowedGroupCiphers.clear();
	         	wifi.allowedPairwiseCiphers.clear();   
	        	wifi.allowedProtocols.clear();
				wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				if(config.getIdentity() != null){
					setIdentity(wifi, config.getIdentity());
				}
	            // The certificate info is only logged here; the certificate itself reaches the
	            // profile only through the keystore aliases built below.
	            String certTempId = config.getCurrentConnectionSetting().getCertTemplateId();
	            if (config.getCertInfo(certTempId) != null)
	            {
	               	if (config.getCertInfo(certTempId).getCert() != null)
	               	{
	               		SPWLog.getLogger().i("Certificate Info: " + config.getCertInfo(certTempId).getCert().toString());
	               	}
	            }
	            if (config.getCurrentConnectionSetting().getOuterEAPMethod() != null)
	            {
	               	setEapMethod(wifi,config.getCurrentConnectionSetting().getOuterEAPMethod());
	                if (config.getCurrentConnectionSetting().getOuterEAPMethod().equalsIgnoreCase(SPWConstants.EAP_TLS_METHOD))
	                {   
	                	setPrivateKey(wifi,"USRPKEY_" + config.getIdentityWithoutSpecialCharacters().concat("_").
	                			concat(certTempId.replaceAll("[^A-Za-z0-9]","")));
	                	setClientCert(wifi,"keystore://USRCERT_" + config.getIdentityWithoutSpecialCharacters().concat("_")
	                			.concat(certTempId.replaceAll("[^A-Za-z0-9]", "")));
	                	setCaCert(wifi,"keystore://CACERT_iseca");
	                }
	                else if (config.getCurrentConnectionSetting().getOuterEAPMethod().equalsIgnoreCase(SPWConstants.EAP_PEAP_METHOD))
	                {
	                	// PEAP gets the password. Any other outer EAP method gets only the EAP
	                	// value and the identity.
	                	setPassword(wifi,config.getPassword()); 
	                }
	            }
	            if (config.getCurrentConnectionSetting().getProxyAddress() != null)
	            {
	            	// Proxy failures are swallowed inside setWifiProxySettings, so the profile is
	            	// still saved without a proxy.
	            	setWifiProxySettings(wifi, config.getCurrentConnectionSetting().getProxyAddress(),
	            					   config.getCurrentConnectionSetting().getProxyPort());
	            }	          
	            else
	            {	
	            	SPWLog.getLogger().i("No proxy configuration available");
	            }
	            // Drops the current association before the profile is swapped.
	            parameter.getWifiMgr().disableNetwork(parameter.getWifiMgr().
	            							getConnectionInfo().getNetworkId());
	            if (configExists)
	            {
	            	// Removing the old entry first keeps only one saved profile per SSID.
	            	parameter.getWifiMgr().removeNetwork(existingNetworkId);
	            }
		        // The variable now holds the id returned by addNetwork, which is the id that is
		        // then enabled.
		        existingNetworkId=parameter.getWifiMgr().addNetwork(wifi);
			    // A save failure returns false before the network is enabled.
			    if(!parameter.getWifiMgr().saveConfiguration())
			    {
		        	SPWLog.getLogger().e("Save configuration of "+wifi.SSID+" failed");
		        	return false;
		        }
	            
			    if(!parameter.getWifiMgr().enableNetwork(existingNetworkId, true))
			    {
		        	SPWLog.getLogger().e("Enabling of ssid "+config.getCurrentConnectionSetting().getSSID()+" failed");
		        	return false;
				}
			    // Even after a successful enable, false is returned when the Wi-Fi radio itself is
			    // off.
			    if(!parameter.getWifiMgr().isWifiEnabled())
			    {
			     	return false;
			    }
	            SPWLog.getLogger().i("Connecting to Wifi to String" + wifi.toString());
	                
	        }
	        catch (Exception e) {
	        	// Any reflective or WifiManager exception from the steps above ends here, so
	        	// setConfig reports failure by returning false rather than by throwing.
	        	SPWLog.getLogger().e("Exception applying config :" + e.getMessage());
	        	SPWLog.getLogger().e("Exception applying config :", e);
	        	return false;
	        }
	        return true;
	    }
	    
	    // Looks up the hidden enterprise fields of WifiConfiguration and the accessors of EnterpriseField via reflection
	    private void setFieldNames() {
	       
	        // getFields returns only public fields, including inherited ones. Each name is
	        // compared after trimming, and continue skips the remaining comparisons once one
	        // matches.
	        Field fields[] = (WifiConfiguration.class).getFields();
	        for (Field f : fields) {
	            if (f.getName().trim().equals(CA_CERT)) {	
	                wcefCaCert = f;
	                continue;
	            }
	            if (f.getName().trim().equals(CLIENT_CERT)) {
	                wcefClientCert = f;
	                continue;
	            }
	            if (f.getName().trim().equals(EAP)) {
	                wcefEap = f;
	                continue;
	            }
	            if (f.getName().trim().equals(IDENTITY)) {
	                wcefIdentity = f;
	                continue;
	            }
	            if (f.getName().trim().equals(PASSWORD)) {
	                wcefPassword = f;
	                continue;
	            }
	            if (f.getName().trim().equals(PRIVATE_KEY)) {
	                wcefPrivateKey = f;
	                continue;
	            }
	            if (f.getName().trim().equals(PHASE2)) {
	                wcefPhase2 = f;
	                continue;
	            }
	            if(f.getName().trim().equals("key_id")){
	            	wcefkeyId = f;
	            	continue;
	            }
	            if(f.getName().trim().equals("engine")){
	            	wcefEngine = f;
	            	continue;
	            }
	            if(f.getName().trim().equals("engine_id")){
	            	wcefEngineId = f;
	            	continue;
	            }
	            if(f.getName().trim().equals("linkProperties")){
	            	wcefLinkProperties = f;
	            	continue;
	            }
	            		
	        }
	        
	        Class classes[] = (WifiConfiguration.class).getClasses();
	        for (Class cls : classes) {
	            if (cls.getName().equals(ENTERPRISEFIELD_NAME)) {
	                wifiEnterpriseClass = cls;
	                break;
	            }
	            
	        }
	        // If several methods share a name, the last one in the returned array is the one kept.
	        Method methods[] = wifiEnterpriseClass.getMethods();

	        for (Method m : methods) {
	        	
	        	if (m.getName().trim().equals("value")) {
	        		wcefValue = m;
	            }
	            if (m.getName().trim().equals("setValue")) {
	            	wcefSetValue = m;
	            }
	        }

	    }

	    	public void setEapMethod(WifiConfiguration wc, String eapMethod) throws Exception {
	    		// Reads the EnterpriseField object held in the eap field of this configuration and
	    		// calls its setValue with the method name. The other single-value setters below
	    		// follow the same pattern.
	    		wcefSetValue.invoke(wcefEap.get(wc), eapMethod);
	    	}
	    	
	    	public void setCaCert(WifiConfiguration wc, String pCaCert) throws Exception {
	    		wcefSetValue.invoke(wcefCaCert.get(wc), pCaCert);    		
	    	}
	    	
	    	public void setPrivateKey(WifiConfiguration wc,String privKey) throws Exception {

	    		if(wcefPrivateKey != null)
	    			wcefSetValue.invoke(wcefPrivateKey.get(wc), "keystore://"+privKey);
	    		else{
	    			wcefSetValue.invoke(wcefkeyId.get(wc), privKey);
	    			wcefSetValue.invoke(wcefEngine.get(wc), "1");
	    			wcefSetValue.invoke(wcefEngineId.get(wc), "keystore");    			
	    		}    		
	    	}

	    	public void setIdentity(WifiConfiguration wc,String id) throws Exception {
	    		wcefSetValue.invoke(wcefIdentity.get(wc), id);
	    		
	    	}
	    	
	    	public void setPassword(WifiConfiguration wc,String pass) throws Exception {
	    		wcefSetValue.invoke(wcefPassword.get(wc), pass);    		
	    	}

	    	public void setClientCert(WifiConfiguration wc,String pClientCert) throws Exception {
	    		
	    		wcefSetValue.invoke(wcefClientCert.get(wc), pClientCert);
	    		
	    	}
	    	public void setPhase2(WifiConfiguration wc,String phase2) throws Exception {
	    		wcefSetValue.invoke(wcefPhase2.get(wc), phase2);
	    		
	    	}
	    	
	    	public void setWifiProxySettings(WifiConfiguration wc, String proxy, int proxyPort)
	    	{
	    		try	    		{
	    			
	    			// Runs only when a public linkProperties field was found; otherwise the call
	    			// does nothing and logs nothing.
	    			if(wcefLinkProperties != null)
	    			{
		    			Object proxyProperties;
		    			Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
		    			Class[] setHttpProxyParams = new Class[1];
			    		setHttpProxyParams[0] = proxyPropertiesClass;
			    		Class lpClass = Class.forName("android.net.LinkProperties");
		        		// setHttpProxy is looked up on LinkProperties with the ProxyProperties
		        		// type as its single parameter, and made accessible before it is invoked.
		        		Method setHttpProxy = lpClass.getDeclaredMethod("setHttpProxy", setHttpProxyParams);
		        		setHttpProxy.setAccessible(true);
		        		
		        		Class[] proxyPropertiesCtorParamTypes 
		    			= new Class[]{String.class,int.class,String.class};
		        		// Uses the ProxyProperties constructor that takes host, port and a string;
		        		// the host and port come from the caller and the third argument is an
		        		// empty string.
		        		Constructor proxyPropertiesCtor = proxyPropertiesClass.getConstructor(proxyPropertiesCtorParamTypes);
		    			Object[] proxyPropertiesCtorParams = new Object[3];
		    			proxyPropertiesCtorParams[0] = proxy;
		    			proxyPropertiesCtorParams[1] = proxyPort;
		    			proxyPropertiesCtorParams[2] = "";
		    			proxyProperties = proxyPropertiesCtor.newInstance(proxyPropertiesCtorParams);	
		    			String type = "STATIC";
		    			
			    		Object[] params = new Object[1];
			    		params[0] = proxyProperties;					    		
			    		
			    		// The proxy is stored on this configuration's own LinkProperties instance,
			    		// then the proxySettings field is set to STATIC so the stored proxy
			    		// applies.
			    		setHttpProxy.invoke((wcefLinkProperties.get(wc)),params); 
			    		setProxySettings(wc,type); 			    		
	    			}	
	    		}
	    		catch(Exception e)
	    		{
	    			// Logged at info level only, so the caller cannot tell that the proxy was not
	    			// applied.
	    			SPWLog.getLogger().i("GOT the following exception while setting proxy: " + e.toString());
	    		}
	    	}
	    	public void setProxySettings(Object o,String type) 
	    	    	    	throws SecurityException, NoSuchFieldException, 
	    	    	    	IllegalArgumentException, IllegalAccessException {
	    	    	    	  
	    	    	    	  // Looks up a public field named proxySettings on the runtime class
	    	    	    	  // of the object passed in. Enum.valueOf throws
	    	    	    	  // IllegalArgumentException if the field's enum type has no constant
	    	    	    	  // spelled exactly like type.
	    	    	    	  Field f = o.getClass().getField("proxySettings");
	    	    	    	  f.set(o, Enum.valueOf((Class<Enum>) f.getType(), type));
	    	    	    	}
	    	
	    public void sendWifiProvisonedNotification()
	    {
	    	SPWLog.getLogger().i("Sending Provisioned-status request:");
	        HttpURLConnection httpConnection = null;
	        SPWWifiConfig config = parameter.getSPWWifiConfig();
	        String sessionId=parameter.getSessionId();
	        try
	        {	URL pkiRestUrl = new URL (config.getPKIUrl());
		        if(config.getPKIUrl().startsWith("https"))
		        {
		        	// HTTPS connections use the application's own SSLSocketFactory instead of the
		        	// platform default once the user has chosen to trust the server's certificate.
		        	httpConnection = (HttpsURLConnection)(pkiRestUrl.openConnection());
		        	if (!parameter.validateServerCert())
		        		((HttpsURLConnection) httpConnection).setSSLSocketFactory(new SPWSSLSocketFactory());
		        }
		        else
		        {
		        	httpConnection = (HttpURLConnection)(pkiRestUrl.openConnection());
		        }
		       	// Redirects are not followed, so a 3xx reply is treated like any other non-200
		       	// status.
		       	httpConnection.setInstanceFollowRedirects(false);
		       	httpConnection.setDoOutput(true); 
	           	// Each call sends a fresh random UUID as the nonce, together with the session id
	           	// and the operation name.
	           	httpConnection.setRequestProperty("Sender-Nonce", UUID.randomUUID().toString());
	           	httpConnection.setRequestProperty("Session-Id", sessionId);
	           	httpConnection.setRequestProperty("Operation","Provisioned");
	            // getResponseCode is the call that actually sends the request.
	            if(httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
		        {
	        		StringBuffer retStr = new StringBuffer();
	        		if(httpConnection.getErrorStream() != null)
		        	{
	        			// Error-body lines are concatenated with no separator before logging.
	        			BufferedReader in = new BufferedReader(new InputStreamReader(httpConnection.getErrorStream()));
	        			String line;
	        			while ((line = in.readLine()) != null)
	        			{
	        				retStr.append(line);
	        			}
		        	}
	        		SPWLog.getLogger().i("Unable to make Provisioned-status request:" + retStr);		            			            	
		        }       	
	        }
	        catch (Exception e)
	        {	        	
	        	// Failures are only logged, so provisioning still counts as complete to the
	        	// caller.
	        	SPWLog.getLogger().e("Unable to make http connection to send Provisioned-status:",e);
	        }	        
	    }
    	

}
