/*
 * Requests an X.509 certificate for a given key pair from a SCEP-style HTTP endpoint. The
 * constructor stores the subject, challenge password, URL, key pair, macAddr value and retry
 * settings. getCertificate derives a transaction ID from the public key, builds a signed PKCS#10
 * request, and posts it with retries. If the server answers "Pending", it switches to polling the
 * same URL. transactionID and pkCS10request are set in getCertificate and read by both request
 * methods, so those methods only work after it has set them. Failures during the HTTP calls are
 * logged, and the method returns null.
 */
package com.cisco.cpm.util;

import com.cisco.cpm.exception.SPWSCEPRequestPendingException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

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

public class SCEPUtility  {
    private String challengePwd;
    private String subject;
    private String urlStr = null;
    private String macAddr = null;
    private String transactionID;
    private KeyPair keyPair;
    /**
     * Counts are numbers of attempts and times are seconds, multiplied by 1000 for wait; the
     * defaults of 3 attempts and 4 seconds stay in place when the matching constructor string does
     * not parse.
     */
    private int mInitialRetryCnt = 3;
    private int mInitialRetryTime = 4;
    private int mPendingRetryCnt = 3;
    private int mPendingRetryTime = 4;
    /**
     * Built by getCertificate; makePendingCertRequestCall reads its subject, so it must be set
     * before polling starts.
     */
    PKCS10CertificationRequest pkCS10request = null;

    /**
     * Turns each byte into two lowercase ASCII hex digit bytes, high nibble first, so the output
     * is twice the input length; for example 0x3F becomes '3','f'. The result is raw bytes, not a
     * String.
     */
    public static byte[] toHex(byte[] bytes) {
        byte[] hex = new byte[bytes.length * 2];

        int index = 0;
        for (byte b : bytes) {
            // The mask stops sign extension: byte -1 becomes 255 instead of -1, so v >>> 4 is 15
            // and both table indexes stay within 0..15.
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        return hex;
    }

    // table to convert a nibble to a hex char.
    static final byte[] HEX_CHAR_TABLE = {
            (byte)'0', (byte)'1', (byte)'2', (byte)'3',
            (byte)'4', (byte)'5', (byte)'6', (byte)'7',
            (byte)'8', (byte)'9', (byte)'a', (byte)'b',
            (byte)'c', (byte)'d', (byte)'e', (byte)'f'
    };

    /**
     * Each numeric setting arrives as a string; a null or non-numeric value throws
     * NumberFormatException inside parseInt, which is swallowed, so "abc" for initialRetryCnt
     * leaves it at 3.
     */
    public SCEPUtility(String subject, String challengePwd,
		                        String urlStr, KeyPair keypair,
		                        String macAddr, String initialRetryCnt,
		                        String initialRetryTime,String pendingRetryCnt,
		                        String pendingRetryTime) {
	      this.subject = subject;
  	    this.urlStr = urlStr;
	      this.keyPair = keypair;
	      this.challengePwd = challengePwd;
        this.macAddr = macAddr;
        try {
            mInitialRetryCnt = Integer.parseInt(initialRetryCnt);
        } catch (NumberFormatException nfe) {
        }

        try {
            mInitialRetryTime = Integer.parseInt(initialRetryTime);
        } catch (NumberFormatException nfe) {
        }

        try {
            mPendingRetryCnt = Integer.parseInt(pendingRetryCnt);
        } catch (NumberFormatException nfe) {
        }

        try {
            mPendingRetryTime = Integer.parseInt(pendingRetryTime);
        } catch (NumberFormatException nfe) {
        }
    }
    
    /**
     * Runs the steps in the required order: transaction ID, then the PKCS#10 request, then the
     * HTTP calls. Errors while building the request propagate to the caller, but HTTP failures end
     * in a log entry and a null return. The assert is only checked when assertions are enabled.
     */
    public X509Certificate getCertificate() throws Exception {
        X509Certificate cert = null;
        assert(this.keyPair.getPublic() != null);
        // Both the initial call and the pending call send this value as the Trans-Id header, so
        // they share one ID per getCertificate call.
        this.transactionID = getTransactionId();

        pkCS10request = generatePKCS10Request(this.keyPair, this.subject, this.challengePwd);
        try {
            // The pending exception is thrown only when a 200 reply carries Trans-Status exactly
            // "Pending"; only then does polling begin.
            cert = makeInitalCertRequestCall(pkCS10request.getEncoded());
        } catch (SPWSCEPRequestPendingException e) {
            SPWLog.getLogger().i("Cert request pending - Making pending  cert call");
            try {
                cert = makePendingCertRequestCall();
            } catch (Exception ex) {
                SPWLog.getLogger().e("Exception in pending cert call",ex);
            }
        } catch (Exception e) {
            SPWLog.getLogger().e("Cert call",e);
        }

        return cert;
    }

    /**
     * The subject is a single CN. Two attributes are added: an extensionRequest carrying a
     * non-critical subjectAltName with macAddr as an rfc822Name, and a challengePassword holding
     * passPhrase as a PrintableString. Signing uses the instance keyPair.
     */
    private PKCS10CertificationRequest generatePKCS10Request(KeyPair pair, String subject, String passPhrase) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        GeneralNames subjectAltName;
        subjectAltName = new GeneralNames(new GeneralName(GeneralName.rfc822Name, macAddr));
        ASN1EncodableVector altnameattr = new ASN1EncodableVector();
        altnameattr.add(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);

        ByteArrayOutputStream extOut = new ByteArrayOutputStream();
        DEROutputStream derOut = new DEROutputStream(extOut);

        try {
            // The GeneralNames must be DER-encoded first, because an X.509 extension value is an
            // OCTET STRING wrapping those bytes.
            derOut.writeObject(subjectAltName);
        } catch (IOException e) {
            throw new IllegalArgumentException("error encoding value: " + e);
        }

        Vector<DERObjectIdentifier> oidvec = new Vector<DERObjectIdentifier>();
        oidvec.add(X509Extension.subjectAlternativeName);
        Vector<X509Extension> valuevec = new Vector<X509Extension>();
        // false marks the extension as non-critical.
        valuevec.add(new X509Extension(false, new DEROctetString(extOut.toByteArray())));

        X509Extensions exts = new X509Extensions(oidvec, valuevec);
        altnameattr.add(new DERSet(exts));


        ASN1EncodableVector pwdattr = new ASN1EncodableVector();
        pwdattr.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
        ASN1EncodableVector pwdvalues = new ASN1EncodableVector();
        pwdvalues.add(new DERPrintableString(passPhrase));
        pwdattr.add(new DERSet(pwdvalues));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERSequence(altnameattr));
        v.add(new DERSequence(pwdattr));
        // Each attribute is a SEQUENCE of its OID and a SET of values, and the two are gathered
        // into the SET that PKCS#10 expects as attributes.
        DERSet attributes = new DERSet(v);
        Vector<DERObjectIdentifier> subjectOidVec = new Vector<DERObjectIdentifier>();
        subjectOidVec.add(X509Name.CN);
        Vector values = new Vector();
        values.add(subject);

        X509Name name = new X509Name(subjectOidVec, values);

        // The signature algorithm is fixed to SHA256withRSA, so the key pair has to be usable for
        // RSA signing.
        return new PKCS10CertificationRequest("SHA256withRSA", name, keyPair.getPublic(), attributes, keyPair.getPrivate());
    }

    /**
     * Each attempt opens a new connection and posts the DER request. On a non-200 reply, it reads
     * and logs the error body, waits mInitialRetryTime seconds and counts the attempt. A 200 reply
     * ends the loop at once: the Trans-Status header either yields a certificate, the pending
     * exception, or a failure with no retry. With the defaults of 3 and 4, that means up to three
     * attempts and about 12 seconds of waiting before "Certificate request failed". A count of 0
     * skips the loop and fails straight away.
     */
    private X509Certificate makeInitalCertRequestCall(byte[] encodedPKCS10request) throws Exception, SPWSCEPRequestPendingException {
        int count = 0;
        X509Certificate cert = null;

        while(count < mInitialRetryCnt) {
            URL url = new URL(this.urlStr);
            HttpURLConnection connection;
            if(this.urlStr.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)connection).setSSLSocketFactory(new SPWSSLSocketFactory());
                // With redirects off, a 3xx reply counts as non-200 and is retried like any other
                // error.
                connection.setInstanceFollowRedirects(false);
            } else {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
            }

            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Length", ""
                    + encodedPKCS10request.length);
            connection
                    .setRequestProperty("Content-Type", "application/x-pki-message");
            connection.setRequestProperty("Operation", "CertReq");
            connection.setRequestProperty("Trans-Id", this.transactionID);
            connection.setRequestProperty("Sender-Nonce", UUID.randomUUID()
                    .toString());
            // The body is written before getResponseCode, which is the call that sends the request
            // and reads the status.
            connection.getOutputStream().write(encodedPKCS10request);
            // test response code, need to read error stream if response code != 200
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                StringBuffer retStr = new StringBuffer();
                if (connection.getErrorStream() != null) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getErrorStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        retStr.append(line);
                    }
                }
                SPWLog.getLogger().i("Unable to make initial SCEP request:"
                        + retStr);
                // wait needs this object's monitor, so it is taken here; this makes the wait work
                // as a timed pause that an interrupt can cut short.
                synchronized (this) {
                    this.wait(mInitialRetryTime*1000);
                    count++;
                }
            } else {
                String status = connection.getHeaderField("Trans-Status");
                // "Issued" is matched ignoring case, but "Pending" only in exact case, so
                // "pending" or a missing header falls through to the failure branch.
                if ("Issued".equalsIgnoreCase(status)) {
                    CertificateFactory fact = CertificateFactory
                            .getInstance("X.509", "SC");
                    cert = (X509Certificate) fact
                            .generateCertificate(connection.getInputStream());
                    SPWLog.getLogger().i(
                            "Generated cert from SCEP server = " + cert.toString());
                    break;
                } else if ("Pending".equals(status)) {
                    throw new SPWSCEPRequestPendingException();
                } else {
                    SPWLog.getLogger().e("Invalid status from SCEP server = " + status);
                    throw new Exception("Certifcate request failed");
                }
            }
        }
        if(cert == null) {
            SPWLog.getLogger().e("Unable to make initial SCEP request after " +
                            mInitialRetryCnt + "counts. Bailing out");
            throw new Exception("Certificate request failed");
        }
        return cert;
    }
    
    
    /**
     * Waits before every query, so the first poll comes mPendingRetryTime seconds after the
     * pending reply. Each poll posts the DER-encoded subject with Operation CertQuery and the same
     * Trans-Id, and only the Trans-Status header is examined. With 3 and 4, queries go out at
     * about 4, 8 and 12 seconds.
     */
    private X509Certificate makePendingCertRequestCall() throws Exception,
    SPWSCEPRequestPendingException {
        int count = 0;
        X509Certificate cert = null;

        // Computed once so that Content-Length matches the bytes written for each query.
        int subjectLength = pkCS10request.getCertificationRequestInfo().getSubject().getEncoded().length;
        while (count < mPendingRetryCnt) {
            count++;
            synchronized (this) {
                this.wait(mPendingRetryTime * 1000);
            }

            URL url = new URL(this.urlStr);
            HttpURLConnection connection;
            if(this.urlStr.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)connection).setSSLSocketFactory(new SPWSSLSocketFactory());
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);

            connection
                    .setRequestProperty("Content-Type", "application/x-pki-message");
            connection.setRequestProperty("Content-Length", "" + subjectLength);
            connection.setRequestProperty("Operation", "CertQuery");
            connection.setRequestProperty("Trans-Id", this.transactionID);
            connection.setRequestProperty("Sender-Nonce", UUID.randomUUID()
                    .toString());
            connection.getOutputStream().write(
                    pkCS10request.getCertificationRequestInfo().getSubject()
                            .getEncoded());
            // No response code is checked here; a reply without the header gives null and lands in
            // the failure branch.
            String status = connection.getHeaderField("Trans-Status");
            if ("Issued".equalsIgnoreCase(status)) {
                CertificateFactory fact = CertificateFactory
                        .getInstance("X.509", "BC");
                cert = (X509Certificate) fact.generateCertificate(connection
                        .getInputStream());
                SPWLog.getLogger()
                        .i("Generated cert from SCEP server = " + cert.toString());
                break;
            } else if ("Pending".equals(status)) {
                // still pending, query again
            } else {
                SPWLog.getLogger().e("Invalid status from SCEP server = " + status);
                throw new Exception("Certificate request failed");
            }
        }
        // Reached with a null cert only when every poll answered "Pending"; the exception is
        // logged by getCertificate, which then returns null.
        if (cert == null) {
            SPWLog.getLogger().e(
                    "cert is null after retry " + mPendingRetryCnt + "counts. Bailing out");
            throw new Exception("Certificate request failed");
        }
        return cert;
    }
    
    /**
     * Hashes the encoded public key with SHA-1 (20 bytes), hex-encodes it to 40 ASCII bytes, then
     * Base64-encodes those to 56 characters. The same public key always gives the same ID.
     */
    private String getTransactionId() {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required algorithm on Java platforms, so this is reached only on a
            // platform lacking it.
            throw new RuntimeException(e);
        }

        return new String(Base64.encode(toHex(digest.digest(keyPair.getPublic().getEncoded()))));
    }

}
