/*
 * Brings a PEAP profile to its password dialog and checks each answer. OK stores the typed
 * password and moves on, OK followed by Wi-Fi Settings shows the apply failure, and Cancel shows
 * the cancelled text with an Exit button. untilPasswordDialog asserts that the dialog appeared
 * before any test taps further.
 */
package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.device.Phone;

/** The password dialog of a PEAP profile. */
public class PasswordTest extends FlowTestBase {

    private Phone untilPasswordDialog() throws Exception {
        Phone phone = launch(profile("peap"));
        phone.tap("Start");
        phone.tap("Proceed");
        phone.tap("Connect");
        assertTrue(phone.waitForText("Enter your network password."));
        return phone;
    }

    @Test
    public void okGoesOnWithTheTypedPassword() throws Exception {
        Phone phone = untilPasswordDialog();
        phone.type("pass-1234");
        phone.tap("OK");
        assertTrue(phone.waitForText("Before you continue"));
        // The typed password ends up on the parsed SPWWifiConfig.
        assertEquals("pass-1234", parameter().getSPWWifiConfig().getPassword());
    }

    /** The platform refuses a PEAP suggestion without server certificate validation: the failure shows. */
    @Test
    public void refusedPeapSuggestionShowsUnableToApply() throws Exception {
        Phone phone = untilPasswordDialog();
        phone.type("pass-1234");
        phone.tap("OK");
        phone.tap("Wi-Fi Settings");
        assertTrue(phone.screen(), phone.waitForText("Unable to apply the Wi-Fi profile."));
    }

    @Test
    public void cancelShowsCancelledMessageAndExit() throws Exception {
        Phone phone = untilPasswordDialog();
        phone.tap("Cancel");
        assertTrue(phone.screen(), phone.waitForText("[Exit]"));
        assertTrue(phone.screen(), phone.screen().contains("The setup was cancelled."));
    }
}
