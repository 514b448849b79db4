/*
 * Checks the first screen after launch with permission refused: the title, the version, a panel
 * holding exactly Quit then Start, and no cancel view. The phone is created directly, so no ISE
 * server starts and stopStandIns only finishes the activity.
 */
package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.cpm.spw.android.wifisupplicant.R;

import org.junit.Test;

import standin.device.Phone;

public class LaunchTest extends FlowTestBase {

    /** Launched as the launcher does; whatever the permission answer, the main screen shows. */
    @Test
    public void mainScreenShowsTitleVersionStartAndQuitAfterPermissionAnswer() {
        phone = new Phone(true, null);
        phone.answerPermissions(false);
        assertTrue(phone.screen(), phone.screen().contains("Wi-Fi Setup Assistant"));
        assertEquals("1.0", ((TextView) phone.app.findViewById(R.id.version)).getText().toString());
        ViewGroup panel = phone.app.findViewById(R.id.buttonPanel);
        // Exactly two buttons, with Quit before Start.
        assertEquals(2, panel.getChildCount());
        assertEquals("Quit", ((Button) panel.getChildAt(0)).getText().toString());
        assertEquals("Start", ((Button) panel.getChildAt(1)).getText().toString());
        assertNull(phone.app.findViewById(R.id.cancel));
    }
}
