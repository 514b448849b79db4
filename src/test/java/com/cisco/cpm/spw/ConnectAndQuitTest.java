/*
 * Takes the app through provisioning to the connecting step and checks what follows. This covers
 * network suggestions with their EAP-TLS credentials, and the provisioned notice and profile
 * deletion when the right SSID is joined. It also covers the failure messages for another SSID or
 * missing location access, and plain quitting. Each test starts the ISE server and phone through
 * FlowTestBase, whose @After method stops them; provision() expects a launched phone.
 */
package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Environment;

import com.cisco.cpm.util.SPWDatabaseHandler;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.device.Phone;
import standin.ise.IseStandIn;

public class ConnectAndQuitTest extends FlowTestBase {

    /** Runs the flow up to "connecting": Start, Proceed, trust, Wi-Fi settings and back. */
    private static void provision(Phone phone) {
        // Answers the screens in the order the flow shows them: Start begins discovery, Proceed
        // approves the host and Connect accepts the certificate.
        phone.tap("Start");
        phone.tap("Proceed");
        phone.tap("Connect");
        phone.tap("Wi-Fi Settings");
        phone.back();
        assertTrue(phone.waitForText("Connecting to the network"));
    }

    @Test
    public void twoWirelessSsidsAreAppliedInTurnAndTheFirstGetsTheTlsCredentials() throws Exception {
        Phone phone = launch(profile("two-ssids"));
        provision(phone);
        // PROFILE_APPLIED moved from corp-secure past the wired setting to corp-lab, then back
        assertTrue(phone.waitFor(() -> ShadowToast.showedToast("Connecting to the network : corp-lab"), 10_000));
        assertTrue(ShadowToast.showedToast("Connecting to the network : corp-secure"));
        // No toast has an empty SSID, so the wired setting between the two wireless ones showed no
        // connect message.
        assertFalse(ShadowToast.showedToast("Connecting to the network : "));
        // After the iteration the current setting is back on the first wireless SSID.
        assertEquals("corp-secure", parameter().getSPWWifiConfig().getCurrentConnectionSetting().getSSID());
        SPWWifiConfig.CertInfo enrolled = parameter().getSPWWifiConfig().getCertInfo("EAP_Certificate_Template");
        WifiNetworkSuggestion suggestion = phone.wifi.getNetworkSuggestions().stream()
                .filter(s -> "corp-secure".equals(s.getSsid())).findFirst().get();
        WifiEnterpriseConfig eap = suggestion.getEnterpriseConfig();
        // The first SSID's suggestion must use EAP-TLS, with the enrolled certificate as client
        // certificate, the server CA as CA certificate and a non-empty domain suffix.
        assertEquals(WifiEnterpriseConfig.Eap.TLS, eap.getEapMethod());
        assertEquals(enrolled.getCert(), eap.getClientCertificate());
        assertNotNull(enrolled.getPrivateKey());
        assertEquals(ise.caCert(), eap.getCaCertificate());
        assertFalse(eap.getDomainSuffixMatch().isEmpty());
    }

    @Test
    public void joiningTheSsidSendsProvisionedDeletesTheProfileAndExitRemovesCertFiles() throws Exception {
        Phone phone = launch();
        provision(phone);
        String session = parameter().getSessionId();
        SPWDatabaseHandler db = new SPWDatabaseHandler(phone.app);
        // The downloaded profile is stored under the session id and must be gone after the
        // provisioned notice.
        assertNotNull(db.getObject(session));
        phone.join("corp-secure");
        assertTrue(phone.waitForText("Connected to corp-secure"));
        assertTrue(phone.screen().contains("(done icon)"));
        // the notice reaches the stand-in, whose certificate no trust store knows
        assertTrue(phone.waitFor(() -> ise.log().contains(
                "8905 GET /auth/pkiclient -> pki: Provisioned session " + session), 10_000));
        // A connection using the default trust store fails its handshake. So the notice the server
        // logged cannot have used default validation.
        HttpsURLConnection plain = (HttpsURLConnection) new URL(IseStandIn.PKI_URL).openConnection();
        assertThrows(SSLHandshakeException.class, plain::getResponseCode);
        assertNull(db.getObject(session));

        // The test creates these files itself; Exit must delete files of these names from the
        // config's certificate directory.
        File certsDir = parameter().getSPWWifiConfig().getCertsDir();
        File userCert = new File(certsDir, "employee1.crt");
        File caCert = new File(certsDir, "iseca.crt");
        assertTrue(userCert.createNewFile() && caCert.createNewFile());
        phone.tap("Exit");
        assertTrue(phone.isFinished());
        assertFalse(userCert.exists() || caCert.exists());
    }

    @Test
    public void joiningAnotherSsidShowsUnableToConnectAndExitOpensNoBrowser() throws Exception {
        Phone phone = launch();
        provision(phone);
        phone.join("guest-other");
        // Joining an SSID other than the profile's shows the failure, and Exit then finishes
        // without setting browserUrl.
        assertTrue(phone.waitForText("Unable to connect to corp-secure"));
        phone.tap("Exit");
        assertTrue(phone.isFinished());
        assertNull(phone.browserUrl);
    }

    @Test
    public void unknownSsidWithoutLocationAccessShowsTheLocationMessage() throws Exception {
        // Sets ise and phone directly instead of calling launch(), so location permission can be
        // refused while stopStandIns still cleans up.
        ise = IseStandIn.start();
        phone = new Phone(true, null);
        phone.answerPermissions(false);
        provision(phone);
        phone.join("corp-secure");
        assertTrue(phone.waitForText("Unable to detect the network corp-secure because location access is off"));
        assertFalse(phone.screen().contains("Connected to"));
    }

    @Test
    public void quitBeforeAnyConnectionOnlyFinishes() throws Exception {
        Phone phone = launch();
        phone.tap("Quit");
        assertTrue(phone.isFinished());
        // Quit on the first screen leaves phone.started empty.
        assertTrue(phone.started.isEmpty());
    }

    @Test
    public void aRunWritesItsStepsToSpwLog() throws Exception {
        Phone phone = launch();
        phone.tap("Start");
        File root = Environment.getExternalStorageDirectory();
        File downloads = new File(root, Environment.DIRECTORY_DOWNLOADS);
        // The log lives in Downloads when that directory exists, otherwise in the external storage
        // root; the test makes the same choice.
        File log = new File(downloads.exists() ? downloads : root, "spw.log");
        assertTrue(phone.waitFor(() -> log.exists() && read(log).contains("INFO:Starting Discovery"), 10_000));
    }

    /**
     * Returns "" for a missing or unreadable file, so the waitFor condition simply keeps polling.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
