/*
 * Runs SCEP enrollment through the whole flow. It covers key type and size, subject and SAN per
 * template, polling with CertQuery while a request is pending, retries after a refusal, and the
 * trust dialog for a SCEP host the default trust store rejects. enroll() starts the server with
 * the given options and answers Start, Proceed and Connect. untilCaInstalled waits until the CA
 * certificate is installed, and pkiLog filters the server log by operation. The last test replaces
 * the process-wide default SSL socket factory and restores it in finally.
 */
package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.Test;

import standin.device.Phone;

/** Enrollment over SCEP (EnrollmentUtility), through the app's flow. */
public class ScepEnrollmentTest extends FlowTestBase {

    private Phone enroll(String... iseOptions) throws Exception {
        Phone phone = launch(iseOptions);
        phone.tap("Start");
        phone.tap("Proceed");
        phone.tap("Connect");
        return phone;
    }

    private static void untilCaInstalled(Phone phone) {
        // The screen text is the failure message, so a timeout shows where the flow stopped.
        assertTrue(phone.screen(), phone.waitFor(() -> phone.installed.contains("iseca (certificate)"), Phone.WAIT_MS));
    }

    private X509Certificate cert(String template) {
        return parameter().getSPWWifiConfig().getCertInfo(template).getCert();
    }

    private List<String> pkiLog(String op) {
        // "Cert" matches both CertReq and CertQuery lines.
        return ise.log().stream().filter(l -> l.contains("pki: " + op)).collect(Collectors.toList());
    }

    /** RSA of the profile's keySize and EC on its curveType, one enrollment per template, CN, Subject and SAN. */
    @Test
    public void eachTemplateEnrollsOnceWithItsKeyAndTheProfileSubjectAndSan() throws Exception {
        untilCaInstalled(enroll(profile("rsa-and-ec")));
        // Two templates mean exactly two CertReq lines: one request per template, none repeated.
        assertEquals(ise.log().toString(), 2, pkiLog("CertReq").size());
        X509Certificate rsa = cert("RSA_Template");
        // The RSA size comes from the modulus bit length, and the EC size below from the curve's
        // field size.
        assertEquals(1024, ((RSAPublicKey) rsa.getPublicKey()).getModulus().bitLength());
        assertEquals("C=US,ST=CA,L=San Jose,O=Example Corp,OU=Engineering,CN=employee1",
                rsa.getSubjectX500Principal().getName());
        // The extension value is an OCTET STRING around GeneralNames; parseExtensionValue unwraps
        // it. GeneralName.toString() prints the tag number, ": " and the value, so the expected
        // list is built the same way, in order.
        GeneralNames san = GeneralNames.getInstance(
                JcaX509ExtensionUtils.parseExtensionValue(rsa.getExtensionValue(Extension.subjectAlternativeName.getId())));
        assertEquals(Arrays.asList(GeneralName.rfc822Name + ": 02:00:00:00:00:01",
                GeneralName.uniformResourceIdentifier + ": 5f1c0a2e-7d3b-4a61-9c2e-1b2c3d4e5f60"),
                Arrays.stream(san.getNames()).map(GeneralName::toString).collect(Collectors.toList()));
        X509Certificate ec = cert("EC_Template");
        assertEquals(256, ((ECPublicKey) ec.getPublicKey()).getParams().getCurve().getField().getFieldSize());
        // The EC template's subject holds only CN, which shows that each template uses its own
        // subject.
        assertEquals("CN=employee1", ec.getSubjectX500Principal().getName());
    }

    @Test
    public void pendingRequestIsPolledWithCertQueryUntilIssued() throws Exception {
        Phone phone = enroll("--pending=2");
        assertTrue(phone.waitFor(() -> !phone.installed.isEmpty(), Phone.WAIT_MS));
        List<String> log = pkiLog("Cert");
        // Three lines: one Pending CertReq, then CertQuery 1/2 Pending and CertQuery 2/2 Issued.
        assertEquals(log.toString(), 3, log.size());
        assertTrue(log.get(0), log.get(0).contains("CertReq") && log.get(0).endsWith(": Pending"));
        assertTrue(log.get(1), log.get(1).contains("CertQuery") && log.get(1).endsWith("query 1/2: Pending"));
        assertTrue(log.get(2), log.get(2).contains("CertQuery") && log.get(2).contains("query 2/2: Issued"));
    }

    /** A CertReq answered with 404 is retried CertFailRetryCount times, then cert_gen_failed shows. */
    @Test
    public void refusedRequestIsRetriedThenShowsCertGenFailed() throws Exception {
        Phone phone = enroll(profile("scep-refused"));
        assertTrue(phone.waitForText("Unable to get a certificate from the server."));
        // Exactly two 404 answers on the refused path in total, then the failure message, with
        // nothing installed.
        List<String> refused = ise.log().stream().filter(l -> l.contains("POST /auth/pkiclient/refused -> 404"))
                .collect(Collectors.toList());
        assertEquals(ise.log().toString(), 2, refused.size());
        assertTrue(phone.installed.isEmpty());
    }

    /**
     * The profile server is trusted, the SCEP server (named localhost) is not: the
     * user is asked, and after Connect one enrollment runs.
     */
    @Test
    public void untrustedScepServerAsksTheUserThenEnrollsOnce() throws Exception {
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            Phone phone = launch(profile("scep-localhost"));
            // The default factory now trusts the server CA only for 127.0.0.1. The profile
            // download, which keeps default validation, succeeds, while SCEP to localhost fails
            // its handshake and raises the dialog.
            HttpsURLConnection.setDefaultSSLSocketFactory(trustingCaFor127001(ise.caCert()));
            phone.tap("Start");
            phone.tap("Proceed");
            assertTrue(phone.waitForText("Untrusted server certificate"));
            // The profile arrived with 200 before the dialog, so the dialog concerns the SCEP
            // host, not the profile server.
            assertTrue(ise.log().toString(), ise.log().stream().anyMatch(l -> l.contains("profile: 200")));
            phone.tap("Connect");
            untilCaInstalled(phone);
            assertTrue(phone.waitForText("Before you continue"));
            // The rejected handshake never produced a request, so the first CertReq after Connect
            // is the only one.
            assertEquals(ise.log().toString(), 1, pkiLog("CertReq").size());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        }
    }

    /**
     * Trusts the CA for the host 127.0.0.1 only; any other host fails as on Android: a
     * CertificateException caused by a CertPathValidatorException.
     */
    private static SSLSocketFactory trustingCaFor127001(X509Certificate ca) throws Exception {
        // A keystore holding only the CA, so the trust manager built from it accepts only chains
        // ending in that CA.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        X509TrustManager caOnly = (X509TrustManager) tmf.getTrustManagers()[0];
        X509ExtendedTrustManager tm = new X509ExtendedTrustManager() {
            private void check(X509Certificate[] chain, String authType, String host) throws CertificateException {
                if (!"127.0.0.1".equals(host)) {
                    // Gives the handshake a cause chain containing a CertificateException, which
                    // is the exception ISEDownloadProfileAsynchTask searches for.
                    throw new CertificateException(new CertPathValidatorException("Trust anchor for certification path not found."));
                }
                caOnly.checkServerTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                check(chain, authType, ((SSLSocket) socket).getHandshakeSession().getPeerHost());
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                check(chain, authType, engine.getPeerHost());
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain, authType, null);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                // Client checks always throw, since this manager only serves the client side.
                throw new CertificateException("not a server");
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                throw new CertificateException("not a server");
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("not a server");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array, so the handshake names no acceptable issuers.
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom select the defaults; only the trust manager is
        // replaced.
        context.init(null, new X509TrustManager[] {tm}, null);
        return context.getSocketFactory();
    }
}
