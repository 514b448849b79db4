/*
 * Obtains an X.509 client certificate for a supplied key pair by building a signed PKCS#10 request
 * and sending it to a certificate server over one of two paths. The first constructor sets up a
 * SCEP-style HTTP exchange. On that path, getCertificate posts the request, and if the server
 * answers Pending, it polls with a query under the same transaction ID until the answer is Issued
 * or the retries run out. The second constructor loads a native library and hands the request to
 * its enrollCert function with EST server details and credentials, then parses the PEM it writes
 * back. Both paths share generatePKCS10Request, which builds the subject, SAN and
 * challenge-password attributes.
 */
package com.cisco.cpm.util;

import android.os.Build;
import android.os.Environment;

import com.cisco.cpm.exception.SPWSCEPRequestPendingException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;

public class EnrollmentUtility {

	/**
	 * Lowercase hex digits indexed by nibble value 0 to 15, used by toHex.
	 */
	static final byte[] HEX_CHAR_TABLE = {
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
	    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
	};

	/**
	 * Common name placed first in the request subject; the EST constructor sets it to the user
	 * name.
	 */
	private String subject;
	private String userName = null;
	private String password = null;
	private String certParametersString;
	private KeyPair keyPair;
	private String challengePwd;
	private String transactionID;
	private String urlStr = null;
	private String macAddr = null;
	private String GUID = null;
	/**
	 * These defaults stay when the constructor strings fail to parse; counts are attempts, and
	 * times are seconds converted to milliseconds before each wait.
	 */
	private int mInitialRetryCnt = 3;
	private int mInitialRetryTime = 4;
	private int mPendingRetryCnt = 5;
	private int mPendingRetryTime = 4;
	private String serverName = null;
	private int serverPort = 0;
	private String curve = null;
	private String ESTSvrCAChain = null;
	/**
	 * Chooses the path in getCertificate: false for the HTTP constructor, true for the EST
	 * constructor.
	 */
	private boolean bUseESTClient = false;
	/**
	 * this flag is true by default. Set to false to disable
	 * SSL certificate validation
	 */
	private boolean mValidateServerCert = true;

	private SimpleDateFormat formater = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

	private static final String RSA_SIGN = "SHA256withRSA";
	private static final String EC_SIGN = "SHA256withECDSA";

	/**
	 * Kept after the request is built because the pending poll re-sends its subject.
	 */
	PKCS10CertificationRequest pkCS10request = null;

	/**
	 * Configures the HTTP path. Each retry string goes through Integer.parseInt, and a null or
	 * non-numeric value raises NumberFormatException. That exception is swallowed, so the field
	 * keeps its default; for example, initialRetryCnt "abc" leaves 3 attempts.
	 */
	public EnrollmentUtility(String subject, String certParametersString,
			String challengePwd, String urlStr, KeyPair keypair,
			String macAddr, String GUID, String initialRetryCnt,
			String initialRetryTime, String pendingRetryCnt,
			String pendingRetryTime, boolean bValidateServerCert) {
		this.subject = subject;
		this.certParametersString = certParametersString;
		this.urlStr = urlStr;
		this.keyPair = keypair;
		this.challengePwd = challengePwd;
		this.macAddr = macAddr;
		this.GUID = GUID;
		this.mValidateServerCert =  bValidateServerCert;
		bUseESTClient = false;
		try{
			mInitialRetryCnt = Integer.parseInt(initialRetryCnt);
		}catch (NumberFormatException e) {}
		try{
			mInitialRetryTime = Integer.parseInt(initialRetryTime);
		}catch (NumberFormatException e) {}
		try{
			mPendingRetryCnt = Integer.parseInt(pendingRetryCnt);
		}catch (NumberFormatException e) {}
		try{
			mPendingRetryTime = Integer.parseInt(pendingRetryTime);
		}catch (NumberFormatException e) {}
	}

	/**
	 * Static, so the log thread is started once per process no matter how many EST instances are
	 * made.
	 */
	private static boolean s_bESTLoggerInitialized = false;

	/**
	 * Starts a background thread that creates estlog.txt in the external Downloads folder, or in
	 * the external storage root when Downloads is absent, and passes its absolute path to the
	 * native setUpLogfile. The flag is set right after start, not after the thread finishes, so
	 * later calls return at once.
	 */
	private void initESTLogger() {
		try {
			if (!s_bESTLoggerInitialized) {
				Thread lThread = new Thread() {
					public void run() {
						File root = Environment.getExternalStorageDirectory();
						File downloadDir = new File(root, Environment.DIRECTORY_DOWNLOADS);
						if (!downloadDir.exists()) {
							downloadDir = root; //try to write to root external storage
						}
						File estLog = new File(downloadDir, "estlog.txt");
						if (!estLog.exists()) {
							try {
								estLog.createNewFile();
							} catch (IOException e1) {
								// A failed create is only logged; the native logger is still given
								// the path.
								SPWLog.getLogger().e("Exception creating file: " + e1.toString() + " Exception: " + e1);
							}
						}
						SPWLog.getLogger().i("Calling native logger init with : " + estLog.getAbsolutePath());
						setUpLogfile(estLog.getAbsolutePath());
					}
				};
				lThread.start();
				s_bESTLoggerInitialized = true;
			}
		} catch(Exception e) {
			SPWLog.getLogger().e("EnrollmentUtility: Got exception while initializing logger for stderr " + e.toString() + " Exception: " + e);
		}
	}
	
	/**
	 * Configures the EST path: the user name doubles as the subject CN, and the CA chain and
	 * server address go to the native call. The native library must load before initESTLogger
	 * reaches into it.
	 */
	public EnrollmentUtility(String userName, String password, String certParamString,
							 String challengePwd, KeyPair keypair, String macAddr,
							 String GUID, String serverName, int serverPort, String curve,
							 String cachain){
		subject   = userName;
		this.userName = userName;
		this.password = password;
		this.certParametersString = certParamString;
		this.keyPair = keypair;
		this.challengePwd = challengePwd;
		this.macAddr  = macAddr;
		this.GUID = GUID;
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.curve = curve;
		bUseESTClient = true;
		ESTSvrCAChain = cachain;
		System.loadLibrary("estwrap");
		initESTLogger();
	}

	/**
	 * Dispatches by constructor. The EST path throws on failure, while the HTTP path can also
	 * return null for errors other than a failed server chain check.
	 */
	public X509Certificate getCertificate() throws Exception {
		return bUseESTClient?getCertificateOverESTClient():getCertificateOverHttp();
	}

	public X509Certificate getCertificateOverESTClient() throws Exception {
		X509Certificate cert = null;
		SPWLog.getLogger().i("Going to call EST server with args: cn = " + userName + ", un= " +
			  userName +", sn= " + serverName + ", sp =" + serverPort + ", cur= " + curve + ", ca_certs length = " + ESTSvrCAChain.length());
		pkCS10request = generatePKCS10Request(keyPair, subject, challengePwd, certParametersString);
		// Output buffer for the native call; the certificate is parsed from this whole 16384-byte
		// array, so the PEM written into it must fit.
		final int pemSize  = 16384;
		byte[] pem = new byte[pemSize];

		int ret = enrollCert(ESTSvrCAChain, serverName, serverPort, userName, password, pkCS10request.getEncoded(), pem);
		SPWLog.getLogger().i("EnrollCert Native returned pem len = " + pem.length);
		// Any nonzero return is treated as failure and the buffer is not read.
		if(ret != 0) {
			SPWLog.getLogger().e("Unable to get certificate from EST server");
			throw new Exception("Certificate request failed");
		} else {
			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(pem));
			SPWLog.getLogger().i("Generated cert from EST server = " + cert.toString());
		}
		return cert;
	
	}

	public X509Certificate getCertificateOverHttp() throws Exception {
		X509Certificate cert = null;
		assert keyPair.getPublic() != null;

		// Computed before any request because the initial and pending calls both send it as
		// Trans-Id; it depends only on the public key, so it stays the same between them.
		transactionID = getTransactionId();
		try {
			pkCS10request = generatePKCS10Request(keyPair, subject, challengePwd, certParametersString);
		} catch (Exception e) {
			throw e;
		}

		// A Pending answer from the first exchange arrives as SPWSCEPRequestPendingException and
		// switches to polling.
		try {
			cert = makeInitalCertRequestCall(pkCS10request.getEncoded());
		} catch (SPWSCEPRequestPendingException e) {
			SPWLog.getLogger().i("Cert request pending - Making pending  cert call");
			try {
				cert = makePendingCertRequestCall();
			}catch(SSLHandshakeException se) {
				if (se.getMessage().contains("CertPathValidatorException")) {
					throw se;
				}
				SPWLog.getLogger().e("Exception in pending cert call", se);
			} catch (Exception e1) {
				SPWLog.getLogger().e("Exception in pending cert call", e1);
			}
		}catch(SSLHandshakeException se) {
			if (se.getMessage().contains("CertPathValidatorException")) {
				throw se;
			}

			SPWLog.getLogger().e("Exception in pending cert call", se);
		} catch (Exception e) {

			// Other failures, including the Exception thrown once the initial retries run out, end
			// here, and null is returned.
			SPWLog.getLogger().e("Cert call", e);
		}

		return cert;

	}

	/**
	 * Builds and signs a PKCS#10 request. Its attribute set holds an extension request carrying a
	 * non-critical subject alternative name, plus a challengePassword attribute. Signing and the
	 * key type check use the keyPair field, not the pair parameter.
	 */
	private PKCS10CertificationRequest generatePKCS10Request(KeyPair pair, String subject,
															 String passPhrase, String certParametersString) 
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException {
		PKCS10CertificationRequest request = null;

		ASN1EncodableVector altnameattr = new ASN1EncodableVector();
		altnameattr.add(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);

		// Prepare SAN extension
		Vector<DERObjectIdentifier> oidvec = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> valuevec = new Vector<X509Extension>();

		// On Android 10 (API 29) and later with a non-empty GUID, the SAN holds the MAC address as
		// an rfc822Name plus the GUID as a URI; otherwise only the MAC address entry is added.
		if(GUID != null && !GUID.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			List<GeneralName> altNames = new ArrayList<GeneralName>();
			altNames.add(new GeneralName(GeneralName.rfc822Name, macAddr));
			altNames.add(new GeneralName(GeneralName.uniformResourceIdentifier, GUID));
			GeneralNames subjectAltNames = new GeneralNames(altNames.toArray(new GeneralName[0]));
			ByteArrayOutputStream  extOut1 = new ByteArrayOutputStream();
			DEROutputStream        derOut1 = new DEROutputStream(extOut1);
			try {
				derOut1.writeObject(subjectAltNames);
			} catch (IOException e) {
				throw new IllegalArgumentException("error encoding value: " + e);
			}
			oidvec.add(X509Extension.subjectAlternativeName);
			valuevec.add(new X509Extension(false, new DEROctetString(extOut1.toByteArray())));
		} else {
			GeneralNames subjectAltName = new GeneralNames(new GeneralName(GeneralName.rfc822Name, macAddr));

			ByteArrayOutputStream  extOut = new ByteArrayOutputStream();
			DEROutputStream        derOut = new DEROutputStream(extOut);
			try {
				derOut.writeObject(subjectAltName);
			} catch (IOException e) {
				throw new IllegalArgumentException("error encoding value: " + e);
			}
			oidvec.add(X509Extension.subjectAlternativeName);
			valuevec.add(new X509Extension(false, new DEROctetString(extOut.toByteArray())));
		}
		X509Extensions exts = new X509Extensions(oidvec, valuevec);

		altnameattr.add(new DERSet(exts));

		ASN1EncodableVector pwdattr = new ASN1EncodableVector();
		pwdattr.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
		ASN1EncodableVector pwdvalues = new ASN1EncodableVector();

		// The challenge password is encoded as a PrintableString.
		pwdvalues.add(new DERPrintableString(passPhrase));
		pwdattr.add(new DERSet(pwdvalues));

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERSequence(altnameattr));
		v.add(new DERSequence(pwdattr));
		DERSet attributes = new DERSet(v);

		boolean isSubjectParameters = true;
		// Extract the component values from certParametersString
		Vector<DERObjectIdentifier> subjectOidVec = new Vector<DERObjectIdentifier>();
		// CN is always the first subject component, followed by any parsed components in their
		// input order.
		subjectOidVec.add(X509Name.CN);
		Vector values=new Vector();
		values.add(subject);
		if (certParametersString == null || certParametersString.length() == 0)
			isSubjectParameters = false;

		if (isSubjectParameters == true) {
			SPWLog.getLogger().i("SPW profile is having certificate parameters");
			int i;
			int valueStartIndex;
			// Splits on commas with no trimming and keeps only items starting with OU=, O=, L=,
			// ST= or C=; all others are dropped. For example, "OU=Eng,O=Acme,C=US" gives CN,
			// OU=Eng, O=Acme, C=US, but in "OU=Eng, O=Acme" the second item starts with a space
			// and is skipped.
			String[] certAttributesValues = certParametersString.split(",");
			String[] certAttributes = new String[certAttributesValues.length];
			for (i = 0; i < certAttributesValues.length; i++) {
				if (certAttributesValues[i].startsWith("OU=")) {
					certAttributes[i] = "OU";
					subjectOidVec.add(X509Name.OU);
					valueStartIndex = 3;
					certAttributesValues[i] = certAttributesValues[i].substring(
							valueStartIndex, certAttributesValues[i].length());
					values.add(certAttributesValues[i]);
				} else if (certAttributesValues[i].startsWith("O=")) {
					certAttributes[i] = "O";
					subjectOidVec.add(X509Name.O);
					valueStartIndex = 2;
					certAttributesValues[i] = certAttributesValues[i].substring(
							valueStartIndex, certAttributesValues[i].length());
					values.add(certAttributesValues[i]);
				} else if (certAttributesValues[i].startsWith("L=")) {
					certAttributes[i] = "L";
					subjectOidVec.add(X509Name.L);
					valueStartIndex = 2;
					certAttributesValues[i] = certAttributesValues[i].substring(
							valueStartIndex, certAttributesValues[i].length());
					values.add(certAttributesValues[i]);
				} else if (certAttributesValues[i].startsWith("ST=")) {
					certAttributes[i] = "ST";
					subjectOidVec.add(X509Name.ST);
					valueStartIndex = 3;
					certAttributesValues[i] = certAttributesValues[i].substring(
							valueStartIndex, certAttributesValues[i].length());
					values.add(certAttributesValues[i]);
				} else if (certAttributesValues[i].startsWith("C=")) {
					certAttributes[i] = "C";
					subjectOidVec.add(X509Name.C);
					valueStartIndex = 2;
					certAttributesValues[i] = certAttributesValues[i].substring(
							valueStartIndex, certAttributesValues[i].length());
					values.add(certAttributesValues[i]);
				} 
			}

		} else {
			SPWLog.getLogger().i("SPW profile haven't recieved the certificate paramaters");
		}

		X509Name name = new X509Name(subjectOidVec,values);

		// RSA keys sign with SHA256withRSA and EC keys with SHA256withECDSA; any other key type is
		// rejected.
		if(keyPair.getPublic() instanceof RSAPublicKey) {
			request  = new PKCS10CertificationRequest(
					RSA_SIGN,
					name,
					keyPair.getPublic(),
					attributes,
					keyPair.getPrivate()
			);
		} else if(keyPair.getPublic() instanceof ECPublicKey) {
			request  = new PKCS10CertificationRequest(
					EC_SIGN,
					name,
					keyPair.getPublic(),
					attributes,
					keyPair.getPrivate()
			);
		} else {
			throw new InvalidKeyException("Key pair must be either an RSA or an EC based key pair.");
		}
		return request;
	}

	/**
	 * Posts the DER request as a CertReq up to mInitialRetryCnt times, on a fresh connection each
	 * time with redirects off. A 200 response with Trans-Status Issued parses the body as a
	 * certificate using the SC provider, Pending throws SPWSCEPRequestPendingException at once,
	 * and any other status throws. Only a non-200 answer leads to a retry. With defaults, three
	 * failed attempts each wait 4 seconds, about 12 seconds in all, before the final exception. A
	 * count of zero or less sends nothing and throws.
	 */
	private X509Certificate makeInitalCertRequestCall(byte[]encodedPKCS10request) throws Exception, SPWSCEPRequestPendingException  {

		X509Certificate cert = null;
		HttpURLConnection connection;

		int count = 0;
		while (count < mInitialRetryCnt) { // SCEP retry logic
			URL url = new URL(urlStr);

			if (urlStr.startsWith("https")) {
				connection = (HttpsURLConnection) url.openConnection();
				if(!mValidateServerCert) {
					((HttpsURLConnection)connection).setSSLSocketFactory(new SPWSSLSocketFactory());
				}
				connection.setInstanceFollowRedirects(false);
			} else {
				connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(false);
			}
			
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Length",
					"" + encodedPKCS10request.length);
			connection.setRequestProperty("Content-Type",
					"application/x-pki-message");
			connection.setRequestProperty("Operation", "CertReq");
			connection.setRequestProperty("Trans-Id", transactionID);
			// Each attempt sends a new random nonce while Trans-Id stays fixed.
			connection.setRequestProperty("Sender-Nonce",
					UUID.randomUUID().toString());

			connection.getOutputStream().write(encodedPKCS10request);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String status = connection.getHeaderField("Trans-Status");
				if ("Issued".equalsIgnoreCase(status)) {
					CertificateFactory fact = CertificateFactory.getInstance("X.509","SC");
					cert = (X509Certificate) fact.generateCertificate(connection.getInputStream());
					SPWLog.getLogger().i("Generated cert from SCEP server = " + cert.toString());
					break;
				}

				else if("Pending".equals(status)) {
					throw new SPWSCEPRequestPendingException();
				} else {
					SPWLog.getLogger().e("Invalid status from SCEP server = " + status);

					throw new Exception("Certifcate request failed");
				}

			} else {
				// The error body is read only so it can be logged.
				StringBuffer retStr = new StringBuffer();
				if (connection.getErrorStream() != null) {
					BufferedReader in = new BufferedReader(new InputStreamReader(
							connection.getErrorStream()));
					String line = null;
					while ((line = in.readLine()) != null) {
						retStr.append(line);
					}
				}
				SPWLog.getLogger().i("Unable to make initial SCEP request:" + retStr);
			}
			// Waiting under the object's lock pauses for mInitialRetryTime seconds, or less if
			// another thread notifies this object; the pause also follows the last failed attempt.
			synchronized (this) {
				this.wait(mInitialRetryTime * 1000);
				count++;
			}
		}

		if(cert == null) {
			SPWLog.getLogger().e("Unable to make initial SCEP request after "+mInitialRetryCnt+"counts. Bailing out");
			throw new Exception("Certificate request failed");
		}

		return cert;
	}

	/**
	 * Polls with CertQuery operations, waiting mPendingRetryTime seconds before each poll, up to
	 * mPendingRetryCnt polls. The body is the DER-encoded subject of the stored request, so
	 * generatePKCS10Request must have run first, and Content-Length is set to that encoding's
	 * length. Only the Trans-Status header decides the outcome: Issued parses the certificate with
	 * the default provider, Pending polls again, and anything else throws. With defaults, five
	 * Pending answers mean at least 20 seconds of waiting before the exception.
	 */
	private X509Certificate makePendingCertRequestCall() throws Exception, SPWSCEPRequestPendingException {
		X509Certificate cert = null;
		int count = 0;

		int subjectLength = pkCS10request.getCertificationRequestInfo()
				.getSubject().getEncoded().length;

		while (count < mPendingRetryCnt) { // SCEP retry logic
			count++;
			synchronized (this) {
				this.wait(mPendingRetryTime * 1000);
			}

			HttpURLConnection connection = null;
			URL url = new URL(urlStr);
			if (urlStr.startsWith("https")) {
				connection = (HttpsURLConnection) url.openConnection();
				if(!mValidateServerCert) {
					((HttpsURLConnection)connection).setSSLSocketFactory(new SPWSSLSocketFactory());
				}
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			connection.setInstanceFollowRedirects(false);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-pki-message");
			connection.setRequestProperty("Content-Length", "" + subjectLength);
			connection.setRequestProperty("Operation", "CertQuery");
			connection.setRequestProperty("Trans-Id", transactionID);
			connection.setRequestProperty("Sender-Nonce",
					UUID.randomUUID().toString());

			connection.getOutputStream().write(
					pkCS10request.getCertificationRequestInfo().getSubject()
							.getEncoded());

			String status = connection.getHeaderField("Trans-Status");

			if ("Issued".equalsIgnoreCase(status)) {
				
				CertificateFactory fact = CertificateFactory.getInstance("X.509");
				cert = (X509Certificate) fact.generateCertificate(connection.getInputStream());
				SPWLog.getLogger().i("Generated cert from SCEP server = " + cert.toString());
				break;
			}  
			
			else if("Pending".equals(status)) {
				continue;
			} else {
				SPWLog.getLogger().e("Invalid status from SCEP server = " + status);
				throw new Exception("Certificate request failed");
			}
			
		}

		if(cert == null) {
			
			SPWLog.getLogger().e("Cert is null after retry "+mPendingRetryCnt+" counts and "+mPendingRetryTime+"retry time. Bailing out");
			throw new Exception("Certificate request failed");
		}

		return cert;
	}

	/**
	 * SHA-1 of the encoded public key gives 20 bytes, and toHex turns them into 40 lowercase hex
	 * characters. Base64 of those 40 ASCII bytes then yields a 56-character string, so the same
	 * key always gives the same ID.
	 */
	private String getTransactionId() {
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		return new String(Base64.encode(EnrollmentUtility.toHex(digest
				.digest(keyPair.getPublic().getEncoded()))));

	}

	/**
	 * Hex encode the provided byte array
	 *
	 * @param bytes The bytes to encode
	 * @return the hex-encoded bytes
	 */
	public static byte[] toHex(byte[] bytes) {
		// Output is twice the input length, with the high nibble first; for example, byte 0xAF
		// becomes 'a','f', and an empty array gives an empty result.
		byte[] hex = new byte[2 * bytes.length];
		int index = 0;
		for (byte b : bytes) {
			int v = b & 0xff;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
		    hex[index++] = HEX_CHAR_TABLE[v & 0xf];
		}

		return hex;
	}
	/**
	 * Native EST enrollment; the caller treats a return of 0 as success and then reads the issued
	 * certificate as PEM from pem.
	 */
	private native int enrollCert(String cacertChain,
	                       String caServerHost,
	                       int caServerPort,
	                       String username,
	                       String userpassword,
	                       byte[] certrequest,
	                       byte[] pem
	    );

	/**
	 * Native hook that receives the log file path from the thread started in initESTLogger.
	 */
	private native void setUpLogfile(String filePath);
}
