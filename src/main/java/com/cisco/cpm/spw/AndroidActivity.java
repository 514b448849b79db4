/*
 * Runs a Wi-Fi provisioning flow from one screen. It gets permissions and builds the layout, then
 * on start waits for Wi-Fi to associate and creates the AsynchTaskParameter shared with an
 * SPWActivityHandler. That parameter is passed to an ISEStateMachineInitiatorAsynchTask beginning
 * at START. The state machine calls back into the public methods here to update progress, show
 * dialogs, or launch system credential installers and settings screens. Returns from those screens
 * arrive through onActivityResult and onResume, which map them to the next STATEENUM and start a
 * new task with the same parameter. The parameter is null until startConfiguration runs, and most
 * callbacks assume it is set.
 */
package com.cisco.cpm.spw;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.security.KeyChain;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.cpm.spw.SPWWifiConfig.CertInfo.KeyType;
import com.cisco.cpm.spw.android.wifisupplicant.R;
import com.cisco.cpm.util.FileUtils;
import com.cisco.cpm.util.PRNGFixes;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Request codes given to startActivityForResult are STATEENUM ordinals, so onActivityResult can
 * tell which install step has returned by comparing against those ordinals.
 */
public class AndroidActivity extends Activity {

	// handler that receives messages from the thread
	SPWActivityHandler spwHandler = null;
	/**
	 * onCreate passes this code for every permission request, so onRequestPermissionsResult always
	 * enters its first case.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID = 200;
	/**
	 * Its case in onRequestPermissionsResult is reached by falling through from the storage case.
	 */
	private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 300;

	/**
	 * Shared state for every state machine task; created in startConfiguration and read by the
	 * result, resume, dialog and install callbacks. It is null before the first start and after
	 * the activity has been recreated.
	 */
	AsynchTaskParameter parameter = null;
	TextView selectedView = null;
	SPWLog logger = SPWLog.getLogger();
	/**
	 * Kept as a field because initializeActivity takes the button out of its panel, after which
	 * findViewById can no longer find it; updateFlowSteps and updateMsgText need this reference to
	 * re-add it and relabel it.
	 */
	Button cancelButton = null;
	private Toast toastMesg;

	/**
	 * The timer shows this toast with no null check, so it must be set before the timer is
	 * started.
	 */
	public void setToastMessage(Toast mesg) {
		this.toastMesg = mesg;
	}

	/**
	 * When set, the next onResume restarts the state machine at CERTS_IMPORTED; onResume clears it
	 * so this happens once.
	 */
	public boolean isResumeUnlock = false;
	/**
	 * Set only by updateMsgText on success or failure; quitConfiguration opens the redirect URL
	 * only while it is true.
	 */
	public boolean isConnected = false;
	// For making sure service is disconnected by OS before provisioning again
	public boolean isResumeAfterDelWiFi = false;

	// Dialog used to take the user's input
	public AlertDialog mAlertDialog = null;

	// This timer is used to display Wifi Enabled notification to user during
	// Wifi
	// Delete operation
	final CountDownTimer timer = new CountDownTimer(5 * 1000, 1 * 1000) {

		// Fires about once a second during the five-second countdown, showing the same toast each
		// time.
		@Override
		public void onTick(long millisUntilFinished) {
			toastMesg.show();
		}

		// Restarting here makes the toast repeat indefinitely until onResume cancels the timer
		// after the user returns from deleting the network.
		@Override
		public void onFinish() {

			toastMesg.show();
			timer.start();
		}
	};

	/**
	 * Requests the storage and location permissions where needed, otherwise
	 * initializes the logger and the activity.
	 * 
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first three branches apply only on API 26 (O) and later, and each asks for exactly
		// the permissions still missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_FINE_LOCATION},
					PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// On API 23 to 25 only the storage grant is checked, but both permissions are asked
			// for.
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_FINE_LOCATION},
					PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID);

		} else {
			// Reached only when nothing needs to be requested; otherwise the layout is not set
			// until the user answers the permission dialog and onRequestPermissionsResult runs.
			logger.init();
			initializeActivity();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// grantResults follows the order of the requested permissions, so index 0 is storage when
		// both were asked for, and the only permission when just one was.
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					logger.i("Storage Permission for the App is granted.");
					logger.init();
				}
				// Called whether or not the grant succeeded, so the screen is always built; only
				// logger.init depends on the storage grant.
				initializeActivity();
				// fall thru is intentional here to safeguard read/write
				// permission grant
			case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
				// Index 1 exists only when both permissions were requested. The index 0 check
				// covers a request that asked for one permission alone. Either result is only
				// logged.
				if (grantResults.length > 1
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					logger.i("Location Permission for the App is granted.");
				} else if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					logger.i("Location Permission for the App is granted.");
				}

			default:
				break;
		}
	}

	/**
	 * Sets the content view, so no other method that looks up views can run before this one.
	 */
	public void initializeActivity() {

		logger.i("About to apply random number generator fix, if necessary.");
		PRNGFixes.apply();
		logger.i("Done applying random number generator fix.");

		// startConfiguration replaces this handler, so getActivityHandler returns the newest
		// instance.
		spwHandler = new SPWActivityHandler();
		setContentView(R.layout.main);

		// Stays empty if the package lookup fails, so the version field shows nothing instead of
		// failing.
		String version = "";
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			logger.i("Unable to find app version :" + ex.getMessage());
		}
		TextView verionField = (TextView) findViewById(R.id.version);
		verionField.setText(version);
		LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);
		cancelButton = (Button) findViewById(R.id.cancel);
		// Hidden until updateFlowSteps handles START and adds it back.
		buttonPanel.removeView(cancelButton);

	}

	/**
	 * Takes a View so it can serve as a button click handler. It always finishes the activity, but
	 * it opens the browser only after a successful connection.
	 */
	public void quitConfiguration(View view) {

		if (isConnected) {
			String redirectUrl = parameter.getSPWWifiConfig().getRedirectURL();
			if ((null != redirectUrl) && (redirectUrl.length() != 0)) {
				logger.i("Launching default browser with the following Redirect URL: "
						+ redirectUrl);
				if (!(redirectUrl.startsWith("http://") || redirectUrl
						.startsWith("https://"))) {
					redirectUrl = "http://" + redirectUrl;
				}

				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(redirectUrl));
					startActivity(intent);
				} catch (Exception ex) {
					logger.i("Unable to launch the browser:" + ex.getMessage());
				}
			} else {
				logger.i("Redirect URL length is 0, so not opening the URL.");
			}
		}
		isConnected = false;
		finish();
	}

	// Maps the result of the key pair and certificate install activities to
	// the next state of the provisioning state machine.
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
									final Intent data) {
		// Stays null if no branch below recognises the request code, and null is still passed to
		// the task.
		STATEENUM state = null;
		String msg = "";

		logger.i("on Activity result :" + requestCode + " result code :"
				+ resultCode);
		// The key pair request code maps to KEY_PAIR_SAVED whatever the result code or API level.
		if (requestCode == STATEENUM.KEY_PAIR_SAVED.ordinal()) {
			state = STATEENUM.KEY_PAIR_SAVED;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (requestCode == STATEENUM.KEY_PAIR_SAVED.ordinal()) {
				state = STATEENUM.KEY_PAIR_SAVED;
			} else if (parameter != null && requestCode == STATEENUM.USER_CERT_DOWLOADED.ordinal()) {
				state = STATEENUM.USER_CERT_DOWLOADED;
				// Below API 15 the installer reads the certificate from storage as identity plus
				// .crt, so the file's location decides the next state.
				String certName = parameter.getSPWWifiConfig().getIdentity() + ".crt";
				String externalSDcardDir = FileUtils.getExternalSDCardDir();
				if (FileUtils.isFileExists(FileUtils.getDefaultCertStorageDir()
						.getAbsolutePath(), certName)) {
					// Shows the raw request and result codes as a toast.
					Toast.makeText(parameter.getMainActivity()
									.getApplicationContext(),
							requestCode + " " + resultCode, Toast.LENGTH_SHORT)
							.show();
					if (externalSDcardDir != null) {
						logger.i("External SD card dir :" + externalSDcardDir);
						// If the default directory already lies on the external card, the file is
						// removed. Otherwise it is copied to the card, and a successful copy moves
						// certsDir there and sends the flow back to KEY_PAIR_SAVED so the
						// certificate is offered again from the new location.
						if (FileUtils.getDefaultCertStorageDir().getAbsolutePath()
								.contains(externalSDcardDir)) {
							File f = new File(FileUtils.getDefaultCertStorageDir()
									.getAbsolutePath(), certName);
							f.delete();
							logger.i("Deleted the cert from external SD card");
						} else {
							File f = new File(FileUtils.getDefaultCertStorageDir(),
									certName);
							boolean success = FileUtils.copy(f, new File(
									externalSDcardDir, certName));
							if (success) {
								parameter.getSPWWifiConfig().setCertsDir(
										new File(externalSDcardDir));
								state = STATEENUM.KEY_PAIR_SAVED;
							}
						}
					} else {
						// Without an external card directory there is nowhere to copy the
						// certificate, so provisioning stops with EXCEPTION.
						state = STATEENUM.EXCEPTION;
						msg = "Unable to install the certificate. Exit the application and run it again to continue the installation. If the error persists, verify that the external SD card is installed and try again.";
						logger.e("Unable to install the certificate. Exit the application and run it again to continue the installation. If the error persists, verify that the external SD card is installed and try again.");
					}
				} else if (externalSDcardDir != null
						&& FileUtils.isFileExists(externalSDcardDir, certName)) {
					logger.e("Unable to install the certificate. Exit the application and run it again to continue the installation.");
					state = STATEENUM.EXCEPTION;
					msg = "Unable to install the certificate. Exit the application and run it again to continue the installation.";
				}
			} else if (requestCode == STATEENUM.CA_CERT_DOWNLOADED.ordinal()) {
				state = STATEENUM.CERTS_IMPORTED;
			}
		} else if (resultCode == RESULT_CANCELED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (requestCode == STATEENUM.USER_CERT_DOWLOADED.ordinal()) {
					state = STATEENUM.USER_CERT_DOWLOADED;
				} else if (requestCode == STATEENUM.CA_CERT_DOWNLOADED.ordinal()) {
					state = STATEENUM.CERTS_IMPORTED;
				}
			} else {
				state = STATEENUM.EXCEPTION;
				msg = "Unable to install the certificate. Exit the application and run it again to continue the installation.";
			}
		} else if (resultCode == RESULT_OK) {
			if (requestCode == STATEENUM.KEY_PAIR_SAVED.ordinal()) {
				state = STATEENUM.KEY_PAIR_SAVED;
			}
			// Not chained with else because the key pair code was handled at the top, so only the
			// user and CA codes matter here.
			if (requestCode == STATEENUM.USER_CERT_DOWLOADED.ordinal()) {
				state = STATEENUM.USER_CERT_DOWLOADED;
			} else if (requestCode == STATEENUM.CA_CERT_DOWNLOADED.ordinal()) {
				state = STATEENUM.CERTS_IMPORTED;
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (requestCode == STATEENUM.USER_CERT_DOWLOADED.ordinal()) {
				state = STATEENUM.USER_CERT_DOWLOADED;
			} else if (requestCode == STATEENUM.CA_CERT_DOWNLOADED.ordinal()) {
				state = STATEENUM.CERTS_IMPORTED;
			}
		} else {
			state = STATEENUM.EXCEPTION;
			msg = getString(R.string.unable_to_install);
		}

		// The activity may have been recreated while another activity was in
		// the foreground, in which case the parameter is lost.
		if (parameter == null) {
			logger.e("It should never be in this state, parameter is null");
			state = STATEENUM.EXCEPTION;
			msg = getString(R.string.low_mem);
		}

		// Each activity result starts a fresh task that continues the state machine from the
		// chosen state with the shared parameter.
		new ISEStateMachineInitiatorAsynchTask(state, msg)
				.execute(parameter);
	}

	/*
	 * Handles device specific issues in installing certificate
	 */
	@SuppressWarnings("deprecation")
	private boolean isUnsupportedDevice() {

		// True only for two hard-coded combinations of model and OS release, compared
		// case-insensitively; startConfiguration refuses to run on them.
		boolean specialDeviceFound = false;
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 && Build.MODEL.equalsIgnoreCase("DROIDX")) {
			specialDeviceFound = true;
		} else if (Build.MODEL.equalsIgnoreCase("NEXUS 7") && (Build.VERSION.RELEASE.equalsIgnoreCase("4.1.1") || Build.VERSION.RELEASE.equalsIgnoreCase("4.1")))
			specialDeviceFound = true;
		return specialDeviceFound;
	}

	@SuppressWarnings("deprecation")
	public void onDestroy() {
		super.onDestroy();

		// Removes the identity certificate and the CA certificate file from certsDir. File.delete
		// simply returns false for a missing file, and that result is ignored.
		if ((parameter != null) && (parameter.getSPWWifiConfig() != null)) {
			File certsDir = parameter.getSPWWifiConfig().getCertsDir();
			File download = new File(certsDir,
					parameter.getSPWWifiConfig().getIdentity() + ".crt");
			download.delete();
			File cacert = new File(certsDir, ISECACertSavingAsynchTask.CACERT_FILENAME);
			cacert.delete();
			logger.i("Deleted certs from sdcard");
		}

	}

	/**
	 * Maps each state machine step to the screen: progress rises 20, 40, 60, 80 through the steps,
	 * and updateMsgText sets 100 at the end.
	 */
	public void updateFlowSteps(STATEENUM state) {
		int textId = 0;

		if (selectedView != null) {
			// Returns the previously highlighted step, if any, to normal weight.
			selectedView.setTypeface(null, Typeface.NORMAL);
		}

		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
		TextView progressText = (TextView) findViewById(R.id.progressTextView);
		TextView msgView = (TextView) findViewById(R.id.msgTextView);

		switch (state) {

			case START:
				// update state ISE discovery
				LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);
				Button startButton = (Button) findViewById(R.id.start);
				Button quitButton = (Button) findViewById(R.id.quit);
				// Adds back the button removed in initializeActivity; adding a view that already
				// has a parent throws, so START must be handled only once per screen.
				buttonPanel.addView(cancelButton);
				quitButton.setText(R.string.cancel);
				buttonPanel.removeView(startButton);
				buttonPanel.removeView(quitButton);
				bar.setVisibility(View.VISIBLE);
				msgView
						.setVisibility(View.INVISIBLE);
				textId = R.string.discovering_ise;
				break;
			case DISCOVERY_DONE:
				bar.setProgress(20);

				textId = R.string.download_profile;
				break;
			case PROFILE_DOWNLOADED:
				bar.setProgress(40);
				textId = R.string.install_certs;
				break;
			case CERTS_IMPORTED:
				bar.setProgress(60);
				textId = R.string.apply_profile;
				break;
			case PROFILE_APPLIED:

				// Requires parameter and its current connection setting to be non-null, because
				// the SSID is read from them.
				String connectedStr = getString(R.string.connecting_network_msg);
				connectedStr += " : "
						+ parameter.getSPWWifiConfig()
						.getCurrentConnectionSetting().getSSID();
				bar.setProgress(80);
				msgView.setText(connectedStr);
				textId = R.string.connecting_network;
				Toast.makeText(parameter.getMainActivity()
								.getApplicationContext(), connectedStr,
						Toast.LENGTH_LONG).show();

				break;
			// USER_CANCELLED and EXCEPTION leave textId at 0, so the progress text keeps its last
			// step.
			case USER_CANCELLED:
				msgView.setVisibility(View.VISIBLE);
				msgView.setText(R.string.usr_cancelled_op);
				cancelButton.setText(R.string.exit);

				SPWLog.getLogger().i(msgView.getText().toString());
				break;
			case EXCEPTION:

				msgView.setVisibility(View.VISIBLE);
				msgView.setText(R.string.sys_int_error);
				msgView.setTextColor(Color.RED);

				SPWLog.getLogger().i(msgView.getText().toString());
				break;
			default:
				break;
		}

		// Zero means this state does not change the step label.
		if (textId != 0) {
			progressText.setText(textId);
		}
	}

	/**
	 * Always fills the bar to 100. It classifies the text by searching it for localized strings,
	 * so it depends on the message wording matching those resources.
	 */
	public void updateMsgText(String text) {
		TextView msgView = (TextView) findViewById(R.id.msgTextView);
		msgView.setText(text);
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
		TextView progressText = (TextView) findViewById(R.id.progressTextView);
		bar.setProgress(100);

		// The failure strings are tested first, so a text containing both a failure string and the
		// connected string is treated as failure. A text matching neither only updates the message
		// and leaves isConnected unchanged.
		if (text.contains(getString(R.string.unable_to_connect))
				|| text.contains(getString(R.string.location_permission_denial))) {
			msgView.setVisibility(View.VISIBLE);
			bar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			cancelButton.setText(R.string.exit);
			isConnected = false;
		} else if (text.contains(getString(R.string.connected))) {
			ImageView doneIcon = (ImageView) findViewById(R.id.done);
			cancelButton.setText(R.string.exit);
			bar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			doneIcon.setVisibility(View.VISIBLE);
			msgView.setVisibility(View.VISIBLE);
			TextView extraInfoText = (TextView) findViewById(R.id.extraInfoTextView);
			extraInfoText.setText(R.string.end_msg);
			// Lets quitConfiguration open the redirect URL when the user exits.
			isConnected = true;
		}
	}

	public void startConfiguration(View view) {
		TextView msgView = (TextView) findViewById(R.id.msgTextView);

		logger.i("verion :" + Build.VERSION.RELEASE + " SDK Level : "
				+ Build.VERSION.SDK_INT);

		// API levels below 8 (Android 2.2) are rejected outright.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			String errmsg = getString(R.string.android_os_support_message);

			logger.e("Andriod verions is lower than 2.2");
			msgView.setText(errmsg);
			msgView.setTextColor(Color.RED);
			Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG)
					.show();
		} else {
			if (isUnsupportedDevice()) {
				logger.e("Unsupported device");
				msgView.setText("This device is unsupported, please upgrade to the latest android OS");
				msgView.setTextColor(Color.RED);
				return;
			}
			// Below API 15 the certificate flow works through files on external storage, so a
			// missing or read-only card stops here before any state is created.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				String state = Environment.getExternalStorageState();

				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
						logger.e("SD card mounted read only");
						Toast.makeText(getApplicationContext(),
								R.string.sd_card_read_only, Toast.LENGTH_LONG)
								.show();
						return;
					} else {
						logger.e("No external SD card detected");
						Toast.makeText(getApplicationContext(),
								R.string.no_sd_card, Toast.LENGTH_LONG).show();
						return;
					}
				}
				logger.i("Media Mounted");
			}

			// Security.addProvider returns -1 and adds nothing when a provider with the same name
			// is already installed, so repeated starts do not stack providers.
			Security.addProvider(new BouncyCastleProvider());

			spwHandler = new SPWActivityHandler();

			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);

			// Sleep may be needed to make sure device is associated with the
			// desired SSID
			boolean wifiStateConnected = false;
			// At most three checks with a 500 ms sleep after each failed one, so the UI thread
			// waits up to about 1.5 s for the supplicant to reach COMPLETED.
			int retryCount = 3;
			// Created before the loop so the handler and every later task share the same instance.
			parameter = new AsynchTaskParameter(this, spwHandler, wifi);
			spwHandler.setAsynchTaskParameter(parameter);

			for (int i = 0; i < retryCount; i++) {

				// With Wi-Fi disabled there is no sleep, so all three passes run at once and each
				// one queues another toast.
				if (wifi.isWifiEnabled()) {
					if (wifi.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
						wifiStateConnected = true;
						break;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							logger
									.e(
											"Inturrupted while sleeping to make sure supplicant is connected ",
											e);
						}
					}
				} else {
					logger
							.i("It should never come into this stage, Wifi is not enabled ");
					msgView
							.setText("Please make sure Wi-Fi is connected to network and try again.");

					Toast.makeText(getApplicationContext(),
							"Please enable Wi-Fi", Toast.LENGTH_SHORT).show();
				}
			}

			// The state machine starts only after the supplicant has completed association;
			// otherwise the user is asked to connect and retry.
			if (wifiStateConnected) {
				try {

					// The state machine runs in an AsyncTask which is given
					// the AsynchTaskParameter
					new ISEStateMachineInitiatorAsynchTask(STATEENUM.START)
							.execute(parameter);

				} catch (Exception ex) {
					logger.e("Exception caught in MainActivity", ex);

					msgView.setText("System error");
					Toast.makeText(getApplicationContext(),
							R.string.error_retry, Toast.LENGTH_SHORT).show();
				}

				// Shown even when starting the task threw.
				Toast.makeText(getApplicationContext(),
						R.string.start_provisioning, Toast.LENGTH_SHORT).show();
			} else {
				msgView.setVisibility(View.VISIBLE);
				msgView
						.setText("Please make sure Wi-Fi is connected to network and try again.");
			}
		}
	}

	/**
	 * Sends the encoded public and private keys of the current certificate to the credential
	 * installer. An EC key on API 19 and later is handled as USER_CERT_DOWLOADED; otherwise the
	 * result is handled as KEY_PAIR_SAVED, which goes on to import the user certificate.
	 */
	public void saveKeyPairToStore() {
		Intent i = new Intent("android.credentials.INSTALL");

		i.putExtra("KEY", parameter.getSPWWifiConfig().getCurrentCertInfo()
				.getPublicKey().getEncoded());
		i.putExtra("PKEY", parameter.getSPWWifiConfig().getCurrentCertInfo()
				.getPrivateKey().getEncoded());
		KeyType kt = parameter.getSPWWifiConfig().getCurrentCertInfo()
				.getKeyType();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (kt == KeyType.EC)) {
			startActivityForResult(i, STATEENUM.USER_CERT_DOWLOADED.ordinal());
		} else {
			startActivityForResult(i, STATEENUM.KEY_PAIR_SAVED.ordinal());
		}
	}

	/**
	 * On API 15 and later the intent is aimed at the system certificate installer with the DER
	 * certificate and a name made from the sanitized identity, an underscore and the template id.
	 * Below 15 it carries no extras.
	 */
	public void startImportingUserCert() {
		Intent intent = new Intent("android.credentials.INSTALL");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setClassName("com.android.certinstaller",
					"com.android.certinstaller.CertInstallerMain");

			try {
				intent.putExtra("CERT", parameter.getSPWWifiConfig()
						.getCurrentCertInfo().getCert().getEncoded());
				intent.putExtra("name", parameter.getSPWWifiConfig()
						.getIdentityWithoutSpecialCharacters()
						.concat("_").concat(parameter.getSPWWifiConfig()
								.getCurrentCertInfo().getCertTemplateId()));
			} catch (CertificateEncodingException e) {
				logger.e("Exception caught in startImportingUserCert", e);
				Toast.makeText(getApplicationContext(), R.string.error_retry,
						Toast.LENGTH_SHORT).show();
			}

		}
		// Launched even if encoding failed, in which case the intent has no CERT extra.
		startActivityForResult(intent, STATEENUM.USER_CERT_DOWLOADED.ordinal());
	}

	/**
	 * Packs the user certificate and private key into a PKCS12 store protected by the config
	 * password, writes it to the app files directory, and reads it back as bytes for the KeyChain
	 * install intent.
	 */
	public void startImportingUserCertByKeyStore() throws KeyStoreException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, CertificateException {
		Intent intent;
		intent = KeyChain.createInstallIntent();
		try {
			// Pass the cert and private key as a PKCS12
			KeyStore ksPkcs12 = KeyStore.getInstance("PKCS12");
			// Loading with null input creates an empty store; a KeyStore must be loaded before
			// setKeyEntry can be called.
			ksPkcs12.load(null, null);

			// Extract the user certificate
			X509Certificate iCert = parameter.getSPWWifiConfig()
					.getCurrentCertInfo().getCert();
			// Extract private key
			PrivateKey pvtKey = parameter.getSPWWifiConfig()
					.getCurrentCertInfo().getPrivateKey();

			// The chain holds a single entry, the user certificate itself.
			X509Certificate[] caCerts = new X509Certificate[1];

			caCerts[0] = iCert;
			String pvtKeyAlias = "privatekey";

			ksPkcs12.setKeyEntry(pvtKeyAlias, pvtKey, parameter
					.getSPWWifiConfig().getPassword().toCharArray(), caCerts);

			Context context = parameter.getMainActivity()
					.getApplicationContext();
			File path = context.getFilesDir();
			File file = new File(path, "pkcs12file.p12");
			FileOutputStream pkcs12File = new FileOutputStream(file);
			ksPkcs12.store(pkcs12File, parameter.getSPWWifiConfig()
					.getPassword().toCharArray());
			pkcs12File.close();
			FileInputStream iStream = new FileInputStream(file);
			byte[] keychain = new byte[iStream.available()];
			iStream.read(keychain);
			iStream.close();
			intent.putExtra("PKCS12", keychain);
			intent.putExtra("name", parameter.getSPWWifiConfig()
					.getIdentityWithoutSpecialCharacters()
					.concat("_").concat(parameter.getSPWWifiConfig()
							.getCurrentCertInfo().getCertTemplateId()));
		} catch (KeyStoreException e) {
			logger.e("Exception caught in startImportingUserCertByKeyStore", e);
			Toast.makeText(getApplicationContext(), R.string.error_retry,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			logger.e("Exception caught in startImportingUserCertByKeyStore", e);
		}
		// Started even when building the PKCS12 failed, in which case the intent has no PKCS12 or
		// name extra.
		startActivityForResult(intent, STATEENUM.USER_CERT_DOWLOADED.ordinal());
	}

	/**
	 * Installs the CA certificate under the fixed name iseca; its request code makes
	 * onActivityResult advance to CERTS_IMPORTED.
	 */
	public void startImportingCACert() {
		Intent intent = new Intent("android.credentials.INSTALL");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setClassName("com.android.certinstaller",
					"com.android.certinstaller.CertInstallerMain");

			try {
				intent.putExtra("CERT", parameter.getSPWWifiConfig()
						.getCaCert().getEncoded());
				intent.putExtra("name", "iseca");
			} catch (CertificateEncodingException e) {
				logger.e("Exception caught in startImportingCACert", e);
				Toast.makeText(getApplicationContext(), R.string.error_retry,
						Toast.LENGTH_SHORT).show();
			}
		}
		startActivityForResult(intent, STATEENUM.CA_CERT_DOWNLOADED.ordinal());
	}

	/**
	 * Returns the most recently created handler, which is null before initializeActivity.
	 */
	public Handler getActivityHandler() {
		return spwHandler;
	}

	/**
	 * Opens the system credential storage unlock screen. The flow continues in onResume only if
	 * isResumeUnlock has been set; if no such screen exists, the failure is only logged.
	 */
	public void tryKeyStoreUnlcok() {
		try {
			startActivity(new Intent("com.android.credentials.UNLOCK"));
		} catch (ActivityNotFoundException ex) {
			logger.e("No keystore unlock activity found :" + ex.getMessage(), ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the unlock screen or from Wi-Fi settings resumes the state machine at
		// CERTS_IMPORTED.
		if (isResumeUnlock || isResumeAfterDelWiFi) {
			STATEENUM state = STATEENUM.CERTS_IMPORTED;
			String msg = "";

			if (parameter == null) {
				logger.e("It should never be in this state, parameter is null");
				state = STATEENUM.EXCEPTION;
				msg = getString(R.string.low_mem);
			}

			if (isResumeAfterDelWiFi) {
				// Stops the repeating toast started for the Wi-Fi deletion step.
				this.timer.cancel();
			}
			// Both flags are cleared before the task starts, so a later resume does not start the
			// state machine a second time.
			isResumeUnlock = false;
			isResumeAfterDelWiFi = false;
			new ISEStateMachineInitiatorAsynchTask(state, msg)
					.execute(parameter);
		}
	}

	/**
	 * Opens Wi-Fi settings; onResume continues the flow when isResumeAfterDelWiFi is set.
	 */
	public void tryDelWiFiNetwork() {

		try {
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} catch (ActivityNotFoundException ex) {
			logger.e("No Wifi settings activity found :" + ex.getMessage(), ex);
		}
	}

	/**
	 * Shows a dialog that cannot be dismissed by tapping outside it. Only Connect calls
	 * allowUntrustedServerCert; Abort just closes the dialog.
	 */
	public void askPermissionToTrustSSLCert() {
		logger.i("askPermissionToTrustSSLCert  - request permission from user to use untrusted certificate");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder
				.setTitle(getString(R.string.cert_not_trusted_alert));

		// set dialog message
		alertDialogBuilder
				.setMessage(
						getString(R.string.host_string) + " "
								+ parameter.iseServer + "\n\n"
								+ getString(R.string.cert_not_trusted_prompt))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.abort),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
							}
						})
				.setNegativeButton(getString(R.string.connect),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, then let the server to
								// be connected
								parameter.allowUntrustedServerCert();
							}
						});

		mAlertDialog = alertDialogBuilder.create();
		// show alert
		mAlertDialog.show();
		// show does not block, so the parameter is marked as waiting and a WAIT_FOR_USER_INPUT
		// task starts before the user has chosen; the button handlers report the answer through
		// parameter.
		parameter.waitOnSSLCertificateAck();
		new ISEStateMachineInitiatorAsynchTask(
				STATEENUM.WAIT_FOR_USER_INPUT,
				"Wait for input").execute(parameter);
	}

	/**
	 * Same pattern as the certificate prompt, but here the positive button, Proceed, calls
	 * acknowledgeISEHost and Abort only closes the dialog.
	 */
	public void askPermissionForDownload() {
		logger.i("askPermissionForDownload - request permission from user to download the profile from the discovered ISE host");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder
				.setTitle(getString(R.string.profile_download_alert));

		// set dialog message
		alertDialogBuilder
				.setMessage(
						getString(R.string.profile_download_prompt) + " "
								+ parameter.iseServer).setCancelable(false)
				.setPositiveButton(getString(R.string.proceed),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, then let the
								// profile to be
								// downloaded from the server
								parameter.acknowledgeISEHost();
							}
						})
				.setNegativeButton(getString(R.string.abort),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
							}
						});

		mAlertDialog = alertDialogBuilder.create();
		// show alert
		mAlertDialog.show();
		// Runs right after show returns; the task waits in WAIT_FOR_USER_INPUT for the button's
		// acknowledgement on parameter.
		parameter.waitOnISEHostnameAck();
		new ISEStateMachineInitiatorAsynchTask(
				STATEENUM.WAIT_FOR_USER_INPUT,
				"Wait for input").execute(parameter);

	}

	public void displayUserInstruction() {
		// The same message is shown for Forget Network and Network Suggestion 2
		logger.i("displayUserInstruction - user instruction to follow for Forget Network and Network Suggestion 2");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.user_instruction_title));

		// The PROFILESSID placeholder in the third and fourth points is replaced with this
		// configured SSID.
		String configuredSSID = parameter.getSPWWifiConfig().getCurrentConnectionSetting().getSSID();
		String instuctionSecondPoint = getString(R.string.user_instruction_message_second_point);
		String fourthPointAnd10 = getString(R.string.user_instruction_message_and10_fourth_point).replace("PROFILESSID", configuredSSID);
		String instuctionThirdPoint = getString(R.string.user_instruction_message_third_point_and11).replace("PROFILESSID", configuredSSID);
		WifiManager wifi = parameter.getWifiMgr();
		WifiInfo info = wifi.getConnectionInfo();
		// WifiInfo reports "<unknown ssid>" when no SSID is available; in that case the CONNECTED
		// SSID placeholder is left in the second point.
		String connectedSSID = info.getSSID();

		// To handle scenarios where a phone was already connected to internet via WLAN
		if (connectedSSID != null && configuredSSID != null && !connectedSSID.equals("<unknown ssid>"))
			instuctionSecondPoint = instuctionSecondPoint.replace("CONNECTED SSID", connectedSSID);

		StringBuilder instructionMessage = new StringBuilder();
		instructionMessage.append(getString(R.string.user_instruction_header));
		instructionMessage.append("\n");
		instructionMessage.append(getString(R.string.user_instruction_message_first_point));
		instructionMessage.append("\n");
		instructionMessage.append(instuctionSecondPoint);
		instructionMessage.append("\n");

		// API 29 (Q) and later versions get different third and later points; below Q the message
		// stops after the second point.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			instructionMessage.append(getString(R.string.user_instruction_message_third_point_and10));
			instructionMessage.append("\n");
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			instructionMessage.append(instuctionThirdPoint);
			instructionMessage.append("\n");
		}

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			instructionMessage.append(fourthPointAnd10);
			instructionMessage.append("\n");
			instructionMessage.append(getString(R.string.user_instruction_message_fifth_point_and10));
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			instructionMessage.append(getString(R.string.user_instruction_message_fourth_point_and11));
		}

		// set dialog message
		alertDialogBuilder
				.setMessage(instructionMessage.toString())
				.setCancelable(false)

				.setPositiveButton(getString(R.string.wifisettings),
						new DialogInterface.OnClickListener() {
							// The only button hands control back through
							// parameter.displayUserInstruction.
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, let the user click on Settings icon in notification panel
								parameter.displayUserInstruction();
							}
						});

		mAlertDialog = alertDialogBuilder.create();
		// show alert
		mAlertDialog.show();
		// Acknowledged as soon as the dialog is shown, not when the button is pressed, and then a
		// WAIT_FOR_USER_INPUT task is started.
		parameter.displayedUserInstructionAck();
		new ISEStateMachineInitiatorAsynchTask(
				STATEENUM.WAIT_FOR_USER_INPUT,
				"Wait for input").execute(parameter);
	}

}
