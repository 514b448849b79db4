/*
 * Device stand-in: plays the phone that runs the app on Robolectric, and its user's hands. It
 * holds no app logic and no canned flow. It launches AndroidActivity as the launcher does, keeps
 * Wi-Fi associated with an onboarding network whose DHCP gateway is 127.0.0.1 (where the ISE
 * stand-in answers discovery), shows the permission prompt, answers the certificate installer
 * with RESULT_OK as the installer does once the user confirms, keeps Wi-Fi settings and the
 * credential unlock screen on top until the user goes back, joins networks and sends the
 * network-state broadcast. It runs the main looper and waits for the app's background tasks.
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.cpm.spw.AndroidActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Phone {

    public static final String ONBOARDING_SSID = "guest-onboarding";
    public static final String MAC = "02:00:00:00:00:01";
    public static final long WAIT_MS = 60_000;
    private static final String INSTALL = "android.credentials.INSTALL";

    public final AndroidActivity app;
    public final WifiManager wifi;
    /** What the certificate installer installed: "name (kind)", in order. */
    public final List<String> installed = new ArrayList<>();
    /** Every activity the app started, by action, and the browser's URL. */
    public final List<String> started = new ArrayList<>();
    public String browserUrl;

    private final ActivityController<AndroidActivity> controller;
    private final Consumer<String> display;
    private final WifiInfo info = ShadowWifiInfo.newInstance();
    private boolean locationGranted;
    private Intent onTop;
    private boolean finished;
    private int toastsSeen;
    private String lastScreen = "";

    /** Launches the app; display gets the screen after each change. */
    public Phone(boolean wifiOn, Consumer<String> display) {
        this.display = display;
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(wifiOn);
        shadowOf(info).setMacAddress(MAC);
        setSsid(wifiOn ? ONBOARDING_SSID : null);
        shadowOf(info).setNetworkId(wifiOn ? 1 : -1);
        shadowOf(info).setSupplicantState(wifiOn ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, lowest byte first
        shadowOf(wifi).setDhcpInfo(dhcp);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, AndroidActivity.class.getName());
        controller = Robolectric.buildActivity(AndroidActivity.class, launch).setup();
        app = controller.get();
        pump();
    }

    // ---- the user's commands ----

    /** Answers the permission prompt, granting what it asks for or nothing. */
    public void answerPermissions(boolean allow) {
        waitUntil("the permission prompt", () -> shadowOf(app).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
            locationGranted = Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationGranted) {
                shadowOf(wifi).setScanResults(Collections.singletonList(new ScanResult()));
            }
        }
        ReflectionHelpers.setField(shadowOf(app), "lastRequestedPermission", null);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /** Taps the button with this label, in the open dialog or on the screen. */
    public void tap(String label) {
        View[] button = new View[1];
        waitUntil("a button " + label, () -> (button[0] = findButton(label)) != null);
        button[0].performClick();
        pump();
    }

    /** Types into the open dialog's text field. */
    public void type(String text) {
        EditText[] field = new EditText[1];
        waitUntil("a text field", () -> {
            AlertDialog dialog = openDialog();
            View view = dialog == null ? null : shadowOf(dialog).getView();
            return (field[0] = view instanceof EditText ? (EditText) view : null) != null;
        });
        field[0].setText(text);
        pump();
    }

    /** Goes back from another screen to the app. */
    public void back() {
        waitUntil("another screen on top", () -> onTop != null);
        display("Back to the app from " + onTop.getAction());
        onTop = null;
        controller.restart().start().resume();
        pump();
    }

    /**
     * Joins a network: the connection moves to it and the network-state broadcast goes out, sticky
     * as on a phone, so a receiver registered later still gets it.
     */
    public void join(String ssid) {
        setSsid(locationGranted ? ssid : null);
        shadowOf(info).setNetworkId(2);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, 1 /* TYPE_WIFI */, 0, true, NetworkInfo.State.CONNECTED));
        display("Joined " + ssid);
        app.getApplicationContext().sendStickyBroadcast(intent);
        pump();
    }

    /** Lets the phone run for a while. */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
    }

    /** Runs the phone until the condition holds; false after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
    }

    /** Runs the phone until this text shows on the screen or in the open dialog. */
    public boolean waitForText(String text) {
        return waitFor(() -> lastScreen.contains(text), WAIT_MS);
    }

    public boolean isFinished() {
        return finished;
    }

    public String screen() {
        return lastScreen;
    }

    // ---- the phone's side ----

    /** Runs the main looper, answers started activities and shows what changed. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Activity.startActivity goes through startActivityForResult, so this queue holds them all
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            Intent intent = forResult.intent;
            if (INSTALL.equals(intent.getAction())) {
                install(forResult);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                started.add(intent.getAction());
                browserUrl = intent.getDataString();
                display("Browser opens " + browserUrl);
            } else if (forResult.requestCode < 0) {
                started.add(intent.getAction());
                display("On top of the app: " + intent.getAction() + " (back returns)");
                onTop = intent;
                controller.pause().stop();
            }
        }
        if (app.isFinishing() && !finished) {
            finished = true;
            controller.pause().stop().destroy();
            display("The app finished");
        }
        List<Toast> toasts = shadowOf(app.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            display("Toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        String screen = describe();
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            display(screen);
        }
    }

    private void install(ShadowActivity.IntentForResult request) {
        Intent intent = request.intent;
        started.add(intent.getAction());
        String kind = intent.hasExtra("PKCS12") ? "PKCS#12 key and certificate"
                : intent.hasExtra("CERT") ? "certificate"
                : intent.hasExtra("PKEY") ? "key pair" : "nothing";
        String name = intent.getStringExtra("name");
        installed.add((name == null ? "" : name + " ") + "(" + kind + ")");
        display("Certificate installer: installed " + installed.get(installed.size() - 1));
        shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String describe() {
        StringBuilder sb = new StringBuilder("Screen:");
        if (finished) {
            return sb.append(" (closed)").toString();
        }
        describe(app.findViewById(android.R.id.content), sb);
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            sb.append("\nDialog: ").append(shadow.getTitle()).append("\n  ").append(shadow.getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button b = dialog.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    sb.append("\n  [").append(b.getText()).append("]");
                }
            }
            if (shadow.getView() instanceof EditText) {
                sb.append("\n  text field: ").append(((EditText) shadow.getView()).getText());
            }
        }
        return sb.toString();
    }

    private void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            sb.append("\n  [").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            sb.append("\n  progress ").append(((ProgressBar) view).getProgress()).append("%");
        } else if (view instanceof ImageView) {
            sb.append("\n  (done icon)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Null leaves the SSID unknown: WifiInfo then reports "<unknown ssid>", as without location access. */
    private void setSsid(String ssid) {
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        } else {
            ReflectionHelpers.callInstanceMethod(info, "setSSID", ClassParameter.from(WifiSsid.class, null));
        }
    }

    private AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View findButton(String label) {
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button b = dialog.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && label.contentEquals(b.getText())) {
                    return b;
                }
            }
            return null;
        }
        return finished || onTop != null ? null : findButton(app.findViewById(android.R.id.content), label);
    }

    private View findButton(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void waitUntil(String what, BooleanSupplier condition) {
        if (!waitFor(condition, WAIT_MS)) {
            throw new IllegalStateException("Not on screen after a minute: " + what);
        }
    }

    private void display(String text) {
        if (display != null) {
            display.accept(text);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
