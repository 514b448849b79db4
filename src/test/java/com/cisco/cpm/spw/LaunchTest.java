package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.cpm.spw.android.wifisupplicant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void mainScreenShowsVersionStartAndQuitAfterPermissionAnswer() {
        AndroidActivity activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(200,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        ViewGroup panel = activity.findViewById(R.id.buttonPanel);
        assertEquals(2, panel.getChildCount());
        assertEquals("Quit", ((Button) panel.getChildAt(0)).getText().toString());
        assertEquals("Start", ((Button) panel.getChildAt(1)).getText().toString());
        assertNull(activity.findViewById(R.id.cancel));
    }
}
