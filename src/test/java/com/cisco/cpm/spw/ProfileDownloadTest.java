/*
 * Checks discovery and profile download against a per-test ISE server. It covers the values stored
 * after discovery, the host and certificate dialogs that must be answered first, stopping after
 * Abort, and a session the server no longer knows. It also checks saving to the database.
 * downloaded() searches the server log, so it tells whether any profile request reached the
 * server, successful or not.
 */
package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cisco.cpm.util.SPWDatabaseHandler;
import com.cisco.cpm.util.SPWProfileSAXHandler;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;
import standin.ise.IseStandIn;

public class ProfileDownloadTest extends FlowTestBase {

    private static final String HOST_DIALOG = "Download the network profile from 127.0.0.1";
    private static final String CERT_DIALOG = "Untrusted server certificate";

    private boolean downloaded() {
        return ise.log().stream().anyMatch(l -> l.contains("/auth/profile.xml"));
    }

    @Test
    public void discoveredHostApprovedAndTrustedGivesProfileOnParameterAndInDatabase() throws Exception {
        Phone phone = launch();
        phone.tap("Start");
        assertTrue(phone.waitForText(HOST_DIALOG));
        String session = parameter().getSessionId();
        // Discovery registered exactly one session on the server, and the parameter holds that
        // same id along with the redirect's host and port and the phone's MAC.
        assertEquals(Collections.singleton(session), ise.sessions());
        assertEquals("127.0.0.1", parameter().getISEServer());
        assertEquals("8905", parameter().getISEPort());
        assertEquals(Phone.MAC, parameter().getMacAddress());
        phone.tap("Proceed");
        assertTrue(phone.waitForText(CERT_DIALOG));
        assertTrue(phone.screen().contains("Host: 127.0.0.1"));
        // After Proceed the default handshake failed before any request, so the server has no
        // profile request logged until Connect.
        assertFalse(downloaded());
        phone.tap("Connect");
        assertTrue(phone.waitForText("Installing certificates"));
        assertTrue(parameter().getProfileXmlStr().contains(session));
        assertEquals(session, parameter().getSPWWifiConfig().getSession());
        assertNotNull(parameter().getSPWWifiConfig().getCertsDir());
        SPWWifiConfig saved = new SPWDatabaseHandler(phone.app).getObject(session);
        assertNotNull(saved);
        assertEquals(session, saved.getSession());
    }

    /** Each dialog's wait resumes only on its button: after Abort nothing follows until Cancel. */
    @Test
    public void abortOnHostDialogStopsThere() throws Exception {
        abortStopsThere(HOST_DIALOG);
    }

    @Test
    public void abortOnUntrustedCertificateStopsWithoutDownload() throws Exception {
        abortStopsThere(CERT_DIALOG, "Proceed");
    }

    private void abortStopsThere(String dialog, String... answersBefore) throws Exception {
        Phone phone = launch();
        phone.tap("Start");
        for (String answer : answersBefore) {
            phone.tap(answer);
        }
        assertTrue(phone.waitForText(dialog));
        phone.tap("Abort");
        // Two idle seconds without an answer: no dialog may come back and no download may start.
        phone.idle(2000);
        assertFalse(phone.screen(), phone.screen().contains("Dialog:"));
        assertFalse(downloaded());
        phone.tap("Cancel");
        assertTrue(phone.isFinished());
    }

    @Test
    public void sessionUnknownToServerShowsUnableToDownload() throws Exception {
        Phone phone = launch();
        phone.tap("Start");
        assertTrue(phone.waitForText(HOST_DIALOG));
        // The freshly started server does not know the earlier session, so the download must end
        // in a 404 and the download error.
        ise = IseStandIn.start(); // a new stand-in has forgotten the session
        phone.tap("Proceed");
        phone.tap("Connect");
        assertTrue(phone.waitForText("Unable to download the profile from the server."));
        assertTrue(ise.log().toString(), ise.log().stream().anyMatch(l -> l.contains("profile: 404 unknown session")));
    }

    /** A profile saves after its iterations have begun, and a raised database version keeps the table. */
    @Test
    public void profileSavesAfterIterationAndAcrossADatabaseUpgrade() {
        // A minimal profile with one wireless setting and one template. Starting both iterations
        // first checks that addObject still saves it.
        SPWWifiConfig config = new SPWProfileSAXHandler().getSPWProfileObject("<SPWProfile><SessionID>s1</SessionID>"
                + "<ConnectionSetting><connectionType>wireless</connectionType><certTemplateId>T</certTemplateId></ConnectionSetting></SPWProfile>");
        assertTrue(config.startConnectionSettingIteration() && config.startCertInfoIteration());
        SPWDatabaseHandler db = new SPWDatabaseHandler(RuntimeEnvironment.getApplication());
        // Raising the version from 1 to 2 before adding checks that the table is usable after
        // onUpgrade.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        db.addObject(config);
        assertEquals("T", db.getObject("s1").getCertInfo("T").getCertTemplateId());
    }
}
