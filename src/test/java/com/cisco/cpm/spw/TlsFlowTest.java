package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiNetworkSuggestion;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.device.Phone;

public class TlsFlowTest extends FlowTestBase {

    @Test
    public void tlsProfileInstallsCredentialsAppliesSuggestionAndConnects() throws Exception {
        Phone phone = launch();
        phone.tap("Start");
        phone.tap("Proceed");
        phone.tap("Connect");
        assertTrue(phone.waitForText("Applying the profile"));
        // Phone answers each installer intent with RESULT_OK and records it as an optional name
        // plus the kind read from its extras. The order is an unnamed key pair, then the PKCS#12
        // bundle, then the CA certificate.
        assertEquals(Arrays.asList("(key pair)", "employee1_EAPCertificateTemplate (PKCS#12 key and certificate)",
                "iseca (certificate)"), phone.installed);
        // the flow waits for the instruction's button before it applies anything
        assertTrue(phone.waitForText("Before you continue"));
        // A second of idling while the instruction shows proves no suggestion is added early.
        phone.idle(1000);
        assertTrue(phone.wifi.getNetworkSuggestions().isEmpty());
        phone.tap("Wi-Fi Settings");
        // back() restarts and resumes the activity, which is what lets the flow go on.
        phone.back();
        assertTrue(phone.waitForText("Connecting to the network"));
        List<WifiNetworkSuggestion> suggestions = phone.wifi.getNetworkSuggestions();
        assertEquals(1, suggestions.size());
        assertEquals("corp-secure", suggestions.get(0).getSsid());
        // join moves the connection to network id 2 and sends a sticky network-state broadcast.
        phone.join("corp-secure");
        assertTrue(phone.waitForText("Connected to corp-secure"));
        phone.tap("Exit");
        // Phone records an ACTION_VIEW intent's data as browserUrl instead of opening a browser.
        assertEquals("http://www.example.com/welcome", phone.browserUrl);
        assertTrue(phone.isFinished());
    }
}
