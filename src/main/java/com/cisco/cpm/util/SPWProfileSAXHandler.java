/*
 * Parses a provisioning-profile XML string with SAX into one SPWWifiConfig. getSPWProfileObject
 * creates a fresh config and passes this handler to the parser. startElement resets the text
 * buffer and opens a new connection setting at each ConnectionSetting, and characters accumulates
 * text. endElement matches the closing tag name case-insensitively and stores the text on the
 * config, on its current connection setting or on its current cert info. Cert parameters that
 * arrive before any cert info exists are parked in handler fields and applied when the enclosing
 * ConnectionSetting closes, provided a challenge password was parked.
 */
package com.cisco.cpm.util;

import android.os.Build;

import com.cisco.cpm.spw.SPWWifiConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SPWProfileSAXHandler extends DefaultHandler{
	private final String 	CONNECTION_SETTING 			= "ConnectionSetting";
	private final String 	CONNECTIONTYPE 				= "connectionType";
	private final String 	SECURITYTYPE 				= "SecurityType";
	private final String 	CERT_TEMPLATE_ID 			= "certTemplateId";
	private final String 	USERID 						= "UserID";
	private final String 	SUBJECT 					= "Subject";
	private final String 	SSID 						= "SSID";
	private final String 	ENABLESERVERCERTVALIDATION 	= "enableServerCertValidation";
	private final String 	PKIURL 						= "PKIURL";
	private final String 	REDIRECTURL 				= "RedirectURL";
	private final String 	SESSIONID 					= "SessionID";
	private final String 	CHALLENGE_PWD 				= "ChallengePwd";
	private final String 	CACERTDATA 					= "Data";
	private final String 	MAC 						= "MACAddress";
	private final String 	IS_SCEP_ENABLED 			= "isSCEPEnabled";
	private final String 	GUID 						= "GUID";
	private final String 	PROXY_AUTO_CONFIG			= "proxyAutoConfigFileURL";
	private final String 	PROXY_ADDRESS 				= "proxyHost";
	private final String 	PROXY_PORT 					= "proxyPort";
	private final String 	KEY_TYPE 					= "keyType";
	private final String 	KEY_SIZE 					= "keySize";
	private final String 	CURVE_TYPE 					= "curveType";
	private final String 	EST_URL 			        = "ESTURL";
	private final String 	EST_CERT_CHAIN 		        = "ESTCertChain";
	/**
	 * Holds the text of the element being read and is replaced at every startElement. For A
	 * containing x, then B holding y, then z, B closes with "y", and A then closes with "yz"
	 * because z lands in the same buffer.
	 */
	private StringBuffer 	currentElementValue;
	private SPWWifiConfig  	config 				        = null;
	/**
	 * Challenge password, key size, key type, curve type and subject are parked here only while no
	 * current cert info exists. keySize starts at 2048, which is applied when no key size element
	 * was seen.
	 */
	private String 			challengePwd 		        = null;
	private int 			keySize 			        = 2048; 
	private SPWWifiConfig.CertInfo.KeyType   keyType    = null;
	private SPWWifiConfig.CertInfo.CurveType curveType  = null;
	private String 			subject 			        = null;
	/**
	 * Set whenever any value is parked; it gates the ConnectionSetting branch of endElement.
	 */
	private boolean 		bAddCertInfo 		        = false;

	public SPWProfileSAXHandler ()
	{
	}
	
	/**
	 * Reads the file named by the first argument (or a fixed path), joins its lines without
	 * newlines, parses the result and prints selected fields plus PEM blocks rebuilt from the
	 * intermediate certs.
	 */
	public static void main(String args[]){
		// The buffer is seeded with an apostrophe; every apostrophe, including any inside the
		// file, is stripped before printing and parsing.
		StringBuffer xml = new StringBuffer("'");
		
		try
		{
			FileInputStream fstream = new FileInputStream(args.length > 0 ? args[0] : "/Users/sampleuser/13wiredwirelessspw.xml");
            
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            
            String strLine;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null)   {
            	xml.append(strLine);
            }
            in.close();
        }catch (Exception e){//Catch exception if any
            System.err.println("Error: " + e.getMessage());
        }
		
		System.out.println("XML:"+xml.toString().replaceAll("'", ""));
		SPWWifiConfig config = new SPWProfileSAXHandler().getSPWProfileObject(xml.toString().replaceAll("'", ""));
		System.out.println("keysize:"+config.getCurrentCertInfo().getKeySize());
		System.out.println("chPwd:"+config.getCurrentCertInfo().getChPwd());
		System.out.println("Security:"+config.getCurrentConnectionSetting().getEncryptionType());
		System.out.println("EAP-Type:"+config.getCurrentConnectionSetting().getOuterEAPMethod());
		System.out.println("cert-size:"+config.getIntermediateCerts().size());	
		System.out.println("user:"+config.getIdentity());
		System.out.println("session:"+config.getSession());
		System.out.println("ssid:"+config.getCurrentConnectionSetting().getSSID());
		
		StringBuffer caCertStr = new StringBuffer();
		// Wraps each stored intermediate-cert string in PEM begin and end markers, one block per
		// entry in list order.
		for(int i=0; i<config.getIntermediateCerts().size(); i++)
		{
			caCertStr.append("-----BEGIN CERTIFICATE-----\n").append(config.getIntermediateCerts().get(i));
			caCertStr.append("\n-----END CERTIFICATE-----");
			caCertStr.append("\n");
		}
		System.out.println("caCertStr:"+caCertStr);
	}
	
	/**
	 * Returns the filled config, or null when the parser throws, because the local is assigned
	 * only after parse completes without an exception.
	 */
	public SPWWifiConfig getSPWProfileObject(String xml)
	{
		SPWWifiConfig config =null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities; ignored where the parser lacks the feature
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Exception e) {
		}
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
	    try {
	        // The config must exist before parsing, since every callback dereferences it.
	        this.config = new SPWWifiConfig();
	    	SAXParser parser = factory.newSAXParser();
	    	InputSource is = new InputSource(new StringReader(xml));
	    	parser.parse(is, this);
	    	config =this.config;

	    } catch (Exception e) {
	    	e.printStackTrace();
	    	SPWLog.getLogger().e(e.getMessage(),e.fillInStackTrace());
	    }
	    return config;
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes atrs) throws SAXException {		
		currentElementValue = new StringBuffer();
		// Each ConnectionSetting start makes a new current setting, so connection fields that
		// follow are stored on it.
		if (name.equalsIgnoreCase(CONNECTION_SETTING)){
			config.createAndSetCurrentConnSetting();
		}
	 }

    @Override
	public void endElement(String uri, String localName,
			 String name) throws SAXException {	
    	// The first matching branch wins, and names are compared ignoring case, so "ssid" matches
    	// SSID. Tags not listed here are ignored. A ConnectionSetting end does nothing unless
    	// bAddCertInfo is set.
    	if (name.equalsIgnoreCase(CONNECTIONTYPE)){
    		config.getCurrentConnectionSetting().setConnectionType(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(SSID)){
    		config.getCurrentConnectionSetting().setSSID(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(SECURITYTYPE)){
    		config.getCurrentConnectionSetting().setEncryptionType(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(ENABLESERVERCERTVALIDATION)){
    		// Only the text "true" in any case yields true; "1" or "yes" yield false.
    		config.getCurrentConnectionSetting().setEnableServerCertValidation(currentElementValue.toString().equalsIgnoreCase("true"));			
    	}else if (name.equalsIgnoreCase(USERID)){
    		config.setIdentity(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(SUBJECT)){
    		String subject = currentElementValue.toString();
    		
    		if(config.getCurrentCertInfo() != null) {
    			config.getCurrentCertInfo().setSubject(subject);
    		}else {
    			this.subject = subject;
    			bAddCertInfo = true;
    		}
    	}else if (name.equalsIgnoreCase(CERT_TEMPLATE_ID)){
    		String tempId = currentElementValue.toString();
    		config.getCurrentConnectionSetting().setCertTemplateId(tempId);
    		// A new current cert info is created only when config.isNewTemplate reports the id as
    		// new; otherwise the existing current cert info stays.
    		if(config.isNewTemplate(tempId)) {
    			config.createAndSetCurrentCertInfo(tempId);
    		}
    	}else if (name.equalsIgnoreCase(IS_SCEP_ENABLED)){
    		// parseBoolean does not trim, so " true" gives false.
    		boolean isSCEPEnabled = Boolean.parseBoolean(currentElementValue.toString());
    		SPWLog.getLogger().i("SCEP flag from GUI :"+isSCEPEnabled);
    		config.setUseSCEPEnrollment(isSCEPEnabled);
    	}
    	else if (name.equalsIgnoreCase(PKIURL)){
    		config.setPKIUrl(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(REDIRECTURL)){
    		config.setRedirectURL(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(SESSIONID)){
    		config.setSession(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(MAC)){
    		config.setMAC(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(GUID)){
    		config.setGUID(currentElementValue.toString());
    	}else if (name.equalsIgnoreCase(CHALLENGE_PWD)){
    		
    		if(config.getCurrentCertInfo() != null) {
    			
    			config.getCurrentCertInfo().setChPwd(currentElementValue.toString());
    			
    		}else {
    			
    			challengePwd = currentElementValue.toString();
    			bAddCertInfo = true;
    		}
    		
    	}else if (name.equalsIgnoreCase(CACERTDATA)){
    		System.out.println("Adding cert data ="+currentElementValue);
    		// Each Data element appends one entry, in document order.
    		config.getIntermediateCerts().add(currentElementValue.toString());
    	}else if(name.equalsIgnoreCase("EAPType")) {
    		
    		String typeValue = currentElementValue.toString().trim();
    		
    		config.getCurrentConnectionSetting().setOuterEAPMethod(typeValue);
    		// PEAP turns on the password requirement and TLS sets the TLS flag; other types are
    		// only stored.
    		if(typeValue.equalsIgnoreCase(SPWConstants.EAP_PEAP_METHOD)){
    			config.setRequirePwd(true);
    			
    		}else if(typeValue.equalsIgnoreCase(SPWConstants.EAP_TLS_METHOD)) {
    			config.setHasTLS(true);
    		}
    		
    	}else if(name.equalsIgnoreCase(KEY_TYPE)) {
    		
    		String typeValue = currentElementValue.toString().trim();
    		
    		// valueOf needs the exact enum constant name, so an unknown or differently cased value
    		// throws, ending the parse, and getSPWProfileObject then returns null.
    		SPWWifiConfig.CertInfo.KeyType keyType = SPWWifiConfig.CertInfo.KeyType.valueOf(typeValue);
    		
    		if(config.getCurrentCertInfo() != null) {
    			config.getCurrentCertInfo().setKeyType(keyType);
    		}else {
    			this.keyType = keyType;
    			bAddCertInfo = true;
    		}
    			
    	}else if(name.equalsIgnoreCase(CURVE_TYPE)) {
    		
    		String typeValue = currentElementValue.toString().trim();
    		
    		SPWWifiConfig.CertInfo.CurveType curveType = SPWWifiConfig.CertInfo.CurveType.valueOf(typeValue);
    		
    		if(config.getCurrentCertInfo() != null) {
    			config.getCurrentCertInfo().setCurveType(curveType);
    		}else {
    			this.curveType = curveType;
    			bAddCertInfo = true;
    		}
    			
    	}else if(name.equalsIgnoreCase(KEY_SIZE)) {
    		
    		String s = currentElementValue.toString().trim(); 
    		
    		// Non-numeric text falls back to 1024, so "2k" gives 1024, while an absent element
    		// leaves the parked default of 2048.
    		int size = 1024;
    		try {
    			size = Integer.parseInt(s.trim());
    		}catch(NumberFormatException ex) {
    			
    		}
    			
    		if(config.getCurrentCertInfo() != null) {
    			
    			config.getCurrentCertInfo().setKeySize(size);
    			
    		}else {
        		
        		this.keySize = size;    			
    			bAddCertInfo = true;
    		}
    		
    	}else if(name.equalsIgnoreCase("CertFailRetryInterval")) {
    			// The retry settings are stored as trimmed strings without numeric conversion.
    			String typeValue = currentElementValue.toString().trim();
    			config.setSCEPInitialTimeout(typeValue);
    			
    	}else if(name.equalsIgnoreCase("CertFailRetryCount")) {
    		String typeValue = currentElementValue.toString().trim();
    		config.setSCEPInitialRetryCnt(typeValue);
    			
    	}else if(name.equalsIgnoreCase("CertPendingRetryInterval")) {
    		String typeValue = currentElementValue.toString().trim();
    		config.setSCEPPendingTimeout(typeValue);
    			
    	}else if(name.equalsIgnoreCase("CertPendingRetryCount")) {
    		String typeValue = currentElementValue.toString().trim();
    		config.setSCEPPendingRetryCnt(typeValue);
    			
    	}else if(name.equalsIgnoreCase(PROXY_ADDRESS)) {
    		String typeValue = currentElementValue.toString().trim();
    		config.getCurrentConnectionSetting().setProxyAddress(typeValue);
    			
    	}else if(name.equalsIgnoreCase(PROXY_PORT)) {
    		String typeValue = currentElementValue.toString().trim();
    		// A non-numeric or empty port gives 8080.
    		int port = 8080;
    		try {
    			port = Integer.parseInt(typeValue.trim());
    		}catch(NumberFormatException e) {
    			
    		}
    		
    		config.getCurrentConnectionSetting().setProxyPort(port);
    			
    	}else if(name.equalsIgnoreCase(PROXY_AUTO_CONFIG)) {
    		String typeValue = currentElementValue.toString().trim();
    		config.getCurrentConnectionSetting().setProxyAutoConfig(typeValue);
    			
    	}else if(name.equalsIgnoreCase(CONNECTION_SETTING) && bAddCertInfo) {
    		
    		// The template id is the text after the last colon of the challenge password, so
    		// "a:b:T1" gives "T1", and text without a colon gives the whole string. The parked key
    		// size is always applied, and the other values only when set. Without a parked
    		// password, nothing parked is applied.
    		if(challengePwd != null) {
    			
    			String tempId = challengePwd.substring(challengePwd.lastIndexOf(":")+1);
    			config.getCurrentConnectionSetting().setCertTemplateId(tempId);
    			if(config.isNewTemplate(tempId)) {
    				config.createAndSetCurrentCertInfo(tempId);
    			}		
    			
    			config.getCurrentCertInfo().setKeySize(keySize);
    			
    			if(keyType != null) {
    				config.getCurrentCertInfo().setKeyType(keyType);
    			}
    			
    			if(curveType != null) {
    				config.getCurrentCertInfo().setCurveType(curveType);
    			}
    			
    			if(subject != null) {
    				config.getCurrentCertInfo().setSubject(subject);
    			}
    			
    			config.getCurrentCertInfo().setChPwd(challengePwd);
    			
    			SPWLog.getLogger().i("Cert Params: Subject = "+subject+" keySize = "
    						+keySize+"Template Id = "+tempId);
    		}
    	}else if(name.equalsIgnoreCase(EST_URL)) {
    		/*This parsed value is from ISE based client profile. Its type is String and its value is string separated by ":"
    		*https://est-server.example:8084/  
    		*/
    		
    		String url = currentElementValue.toString().trim();
    		
    		String searchStr = "https://";
    		int loc1 = url.indexOf(searchStr);
    		int loc2 = url.indexOf(":", loc1+searchStr.length());
    		
    		if(loc1 != -1 && loc2 != -1) {
    			
    			String iseServer = url.substring(loc1+searchStr.length(), loc2);
        		SPWLog.getLogger().i("EST Server ="+iseServer);
        		
        		int port;
        		int loc3 = url.indexOf("/", loc2+1);
        		
        		if(loc3 != -1) {
        			port = Integer.parseInt(url.substring(loc2+1, loc3));
        		}else {
        			port = Integer.parseInt(url.substring(loc2+1));
        		}
        		
        		// A zero or negative port is replaced by 8084.
        		if(port<=0) 
        			port = 8084;
        		SPWLog.getLogger().i("EST Server port ="+port);
        		
        		config.setESTSvrHost(iseServer);
        		config.setESTSvrPort(port);
        		config.setUseESTNativeClient(true);	
        		
        		// From API level M upward, the EST path also requires a password.
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        			config.setRequirePwd(true);
        		}
        		
    		}else {
    			SPWLog.getLogger().i("Unable to parse EST server URL : "+url);
    		}
    		 			
    	}else if(name.equalsIgnoreCase(EST_CERT_CHAIN)) {
    		/* String in the format [{cn="server.example", ou="", o="ExampleOrg", st="", c="US"}, {cn="subCA", ou="", 
    		o="ExampleOrg", st="", c="US"}, {cn="RootCA", ou="", o="", st="", c="US"}]*/
    		
    		String s = currentElementValue.toString().trim();
    		// The chain text is stored trimmed and unparsed.
    		config.setESTSvrCertChain(s);			
    			
    	}
    	
	}

	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException {
		// SAX may deliver one element's text in several calls, so each piece is appended.
		String str = new String(buf, offset, len);
		currentElementValue.append(str);
	}

}
