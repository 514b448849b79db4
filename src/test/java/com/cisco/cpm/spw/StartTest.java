package com.cisco.cpm.spw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.device.Phone;

public class StartTest extends FlowTestBase {

    /** Start on an associated network: the discovery step shows, then discovery finds nothing. */
    @Test
    public void startShowsDiscoveringStepAndCancelThenUnableToDiscoverWithNothingOnGateway() throws Exception {
        // True keeps Wi-Fi associated with the onboarding network, whose DHCP gateway is
        // 127.0.0.1. A null display prints nothing, but screen() still records each change.
        phone = new Phone(true, null);
        phone.answerPermissions(true);
        phone.tap("Start");
        // waitForText gives up after WAIT_MS, a minute, and returns false rather than throwing.
        assertTrue(phone.waitForText("Unable to discover the provisioning server."));
        // The last rendered snapshot must still hold the discovery step's text, its full progress
        // bar and its Cancel button alongside the failure message.
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Discovering the provisioning server"));
        assertTrue(screen, screen.contains("progress 100%"));
        assertTrue(screen, screen.contains("[Cancel]"));
        // Phone renders each visible button as [label], so this proves Start and Quit are hidden.
        assertFalse(screen, screen.contains("[Start]") || screen.contains("[Quit]"));
    }

    @Test
    public void startWithWifiOffAsksToConnectWifi() throws Exception {
        // False disables Wi-Fi, sets network id -1 and a disconnected supplicant state, and leaves
        // the SSID unknown.
        phone = new Phone(false, null);
        phone.answerPermissions(true);
        phone.tap("Start");
        assertTrue(phone.waitForText("Please make sure Wi-Fi is connected to network and try again."));
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[Start]") && screen.contains("[Quit]"));
        // Phone lists only visible views, so this shows no progress bar or Cancel button is
        // visible.
        assertFalse(screen, screen.contains("progress") || screen.contains("[Cancel]"));
    }
}
