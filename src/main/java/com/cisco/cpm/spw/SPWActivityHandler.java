/*
 * Runs the Wi-Fi provisioning flow as a state machine on an Android Handler. Each message names a
 * state, the activity's step display is updated with it, and one switch case starts the async task
 * or activity call for the next step. All cases share one AsynchTaskParameter, so
 * setAsynchTaskParameter must be called before the first message arrives. The cases expect this
 * order: discovery, profile download, an optional password prompt, certificate enrollment and
 * import, applying each connection setting, then a connectivity check at DONE. Values from
 * discovery and the certificate-prompt flag are kept in fields between messages.
 */
package com.cisco.cpm.spw;

import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cisco.cpm.spw.android.wifisupplicant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWDatabaseHandler;
import com.cisco.cpm.util.SPWLog;
import com.cisco.cpm.util.SPWUIStatusUpdater;
import com.cisco.cpm.util.WifiConfiguratorUitility43;

import java.util.List;

public class SPWActivityHandler extends Handler {

    String iseServer = "";
    String isePort;
    String macAddress = "";
    String sessionId = "";
    /**
     * Shared context passed to every task, holding the activity, the Wi-Fi config and the server
     * details.
     */
    AsynchTaskParameter parameter = null;
    boolean machineStart = false;
    String spwProfileXML = "";
    boolean stateMachineTerminate = false;
    /**
     * Set when the certificate prompt follows a profile download, so RESUME_AFTER_CERT_PERMISSION
     * retries enrollment instead of the download; nothing here sets it back to false.
     */
    boolean sslErrorOccurredOnEnroll = false;

    public SPWActivityHandler() {
    	machineStart = false;
    }

    public void setAsynchTaskParameter(AsynchTaskParameter taskParameter) {
    	parameter= taskParameter;
    }

    @Override
    public void handleMessage(Message msg) {
        // The message must carry SPWConstants.ENUM_STATE with an exact constant name; a missing or
        // unknown name makes valueOf throw.
        final STATEENUM lastState = STATEENUM.valueOf(msg.getData().getString(SPWConstants.ENUM_STATE));
        // The step display is posted to the UI thread, and the switch below runs without waiting
        // for it; the runnable captures only lastState.
        parameter.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parameter.getMainActivity().updateFlowSteps(lastState);
            }
        });
    	switch (lastState) {
	        case START: {
	            // Start state transitions to the discovery state
	        	SPWLog.getLogger().i("Starting Discovery");
	            new ISEDiscoveryAsynchTask().execute(parameter);
				break;
			}
	        case DISCOVERY_DONE: {
	        	// Discovery results are kept in fields and copied into parameter, which is where
	        	// the download task and later steps read them.
	        	iseServer = msg.getData().getString(SPWConstants.ISESERVER_KEY);
	        	isePort = msg.getData().getString(SPWConstants.ISEPORT_KEY);
	            sessionId = msg.getData().getString(SPWConstants.ISESESSION_KEY);
	            macAddress = msg.getData().getString(SPWConstants.MAC_KEY);
	            parameter.setSessionId(sessionId);
				parameter.setISEServer(iseServer);
				parameter.setISEPort(isePort);
				parameter.setMacAddress(macAddress);
				new ISEDownloadProfileAsynchTask().execute(parameter);
				break;
			}
	        case RESUME_AFTER_ISEHOST_APPROVED: {
				// Resumes with the server values that DISCOVERY_DONE already stored in parameter;
				// the logged fields keep their empty initial values if that state never ran.
				SPWLog.getLogger().i("Server:Key="+iseServer+":"+sessionId);
				new ISEDownloadProfileAsynchTask().execute(parameter);
				break;
			}
	        case PROFILE_DOWNLOADED: {
				// A prompt appears only when a password is needed and SCEP is not used. For
				// example, needPassword true with SCEP false opens the dialog and breaks, so
				// enrollment waits for PASSWORD_ENTERED. needPassword true with SCEP true goes
				// straight on to enrollment.
				if (parameter.getSPWWifiConfig().needPassword() && !parameter.getSPWWifiConfig().useSCEPEnrollment()) {
                    SPWLog.getLogger().i("Password Prompt needed for EST Flow");
                    new PEAPPasswordDialogAsychTask().execute(parameter);
                    break;
                }else {
                    SPWLog.getLogger().i("Password Prompt not needed for SCEP Flow");
                }

				// The profile's MAC replaces the discovered one, and the certificate iteration is
				// reset to its first entry before enrollment; 102 and 112 repeat this same
				// sequence.
				parameter.setMacAddress(parameter.getSPWWifiConfig().getMAC());
	            parameter.getSPWWifiConfig().startCertInfoIteration();
	            new ISEEnrollmentAsynchTask().execute(parameter);
				break;
	        }
			case ASK_CERT_PERMISSION: {
				String prevStep = msg.getData().getString(SPWConstants.PREV_STATE);
				// The previous state is matched against PROFILE_DOWNLOADED by name, ignoring case;
				// a null or different previous state leaves the flag as it was.
				if(prevStep!= null && prevStep.equalsIgnoreCase(STATEENUM.PROFILE_DOWNLOADED.toString()))
					sslErrorOccurredOnEnroll = true;
				parameter.getMainActivity().askPermissionToTrustSSLCert();
				break;
			}
			// Retries the step that the certificate prompt interrupted: enrollment or the download.
			case RESUME_AFTER_CERT_PERMISSION: {
				if(sslErrorOccurredOnEnroll) {
					parameter.setMacAddress(parameter.getSPWWifiConfig().getMAC());
					parameter.getSPWWifiConfig().startCertInfoIteration();
					new ISEEnrollmentAsynchTask().execute(parameter);
				}else {
					new ISEDownloadProfileAsynchTask().execute(parameter);
				}
				break;
			}
	        case PASSWORD_ENTERED: {
	            // TLS profiles enroll certificates first. Other profiles go straight to connection
	            // settings, and above Android 9 the user instruction screen is shown first unless
	            // it has already been displayed.
	            if (parameter.getSPWWifiConfig().hasTLS()) {
					parameter.setMacAddress(parameter.getSPWWifiConfig().getMAC());
	            	parameter.getSPWWifiConfig().startCertInfoIteration();
	            	new ISEEnrollmentAsynchTask().execute(parameter);
	            } else {
	            	parameter.getSPWWifiConfig().startConnectionSettingIteration();
	            	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !parameter.isUserInstructionDisplayed()) {
	            		parameter.getMainActivity().displayUserInstruction();
	            	}else {
	            		new ISEProfileSettingsAsynchTask().execute(parameter);
	            	}
	            }
                break;
	        }
	        case SCEP_DONE: {
	        	parameter.getMainActivity().saveKeyPairToStore();
	        	break;
	        }
            case KEY_PAIR_SAVED: {
                // Android 10 (API 29) and above import the user certificate through the key store
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    SPWLog.getLogger().i("Key Pair Saved Start...");
                    parameter.getMainActivity().startImportingUserCert();
                    SPWLog.getLogger().i("Key Pair Saved End...");
                    
                }else{
                    // An exception from the key-store import is only printed, so this case starts
                    // no further step when one occurs.
                    try{
                        SPWLog.getLogger().i("Key Pair Saved Start for Android 10 or Above version device ...");
                        parameter.getMainActivity().startImportingUserCertByKeyStore();
                        SPWLog.getLogger().i("Key Pair Saved End for Android 10 or Above version device...");
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
                
            	break;
            }
	        case USER_CERT_DOWLOADED: {
	        	
            	// Enrollment repeats once per certificate entry. With two entries, the first
            	// download moves to the second entry and enrolls again; on the second download,
            	// moveToNextCertInfo returns false and CA certificate saving starts.
            	if (parameter.getSPWWifiConfig().moveToNextCertInfo()) { 
            		new ISEEnrollmentAsynchTask().execute(parameter);
            	} else {
            		new ISECACertSavingAsynchTask().execute(parameter);
            	}
	        	break;
	        }
	        case CA_CERT_DOWNLOADED: {
	        	parameter.getMainActivity().startImportingCACert();
	        	break;
	        }
	        case CERTS_IMPORTED: {
	        	parameter.getSPWWifiConfig().startConnectionSettingIteration();
	        	
	        	// Same branch as in PASSWORD_ENTERED; USER_INSTRUCTION_DISPLAYED later resets the
	        	// iteration again and applies the settings.
	        	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !parameter.isUserInstructionDisplayed()) {
	        		parameter.getMainActivity().displayUserInstruction();
	        	}else {
	        		new ISEProfileSettingsAsynchTask().execute(parameter);
	        	}
	        	
	        	break;
	        }
	        case USER_INSTRUCTION_DISPLAYED: {
	        	parameter.getSPWWifiConfig().startConnectionSettingIteration();
	        	
            	new ISEProfileSettingsAsynchTask().execute(parameter);
	        	break;
	        }
	        case PROFILE_APPLIED: {
	        	// Settings are applied one at a time. After the last one, the iteration is reset
	        	// so that the first setting's SSID becomes the one the DONE check expects.
	        	if(parameter.getSPWWifiConfig().moveToNextConnectionSetting()) {
	        		new ISEProfileSettingsAsynchTask().execute(parameter);
	        	} else {
	        		parameter.getSPWWifiConfig().startConnectionSettingIteration();
	        		String previousSSID = parameter.getSPWWifiConfig().getCurrentConnectionSetting().getSSID();
	                try {
                       // This sleep blocks the handler's thread for two seconds before the
                       // receiver is registered.
                       Thread.sleep(2000);
	                } catch (InterruptedException e) {
                      e.printStackTrace();
	                }
	        		// The receiver is given this handler, the DONE state and the expected SSID,
	        		// and it listens for network state changes.
	        		WifiStateBroadcastReceiver wifiStateReceiver = new WifiStateBroadcastReceiver(parameter.getMainActivity(), this, STATEENUM.DONE, previousSSID);
					parameter.getMainActivity().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	        	}
	        	break;
	        }
	        case DONE: {

            	WifiManager wManager = parameter.getWifiMgr();

				// This is the first connection setting's SSID, because PROFILE_APPLIED reset the
				// iteration.
				String ssid =  parameter.getSPWWifiConfig().getCurrentConnectionSetting().getSSID();
                WifiInfo currentWifi = wManager.getConnectionInfo();
				SPWLog.getLogger().i("SSID connected" + currentWifi.getSSID());
				AndroidActivity a = parameter.getMainActivity();
				String status = a.getString(R.string.connected);
				boolean locPermissionDenied = false;
				boolean locPermitted = false;

				// a non-empty scan result list shows the app may access the location
				List<ScanResult> wNetworkList = wManager.getScanResults();
				if(null != wNetworkList && wNetworkList.size() > 0) {
					SPWLog.getLogger().i("Checks happened:User enabled the App Level GPS Permission for the App");
					locPermitted = true;
				}

                // Uses contains rather than equals because WifiInfo may report the SSID wrapped in
                // double quotes; a null reported SSID takes the connected branch.
                if(currentWifi.getSSID() != null && !currentWifi.getSSID().contains(ssid)) {
                    // without location access the SSID is reported as "<unknown ssid>"
                    if(currentWifi.getSSID().equals("<unknown ssid>") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !locPermitted) {
                        status = a.getString(R.string.location_permission_denial);
						SPWLog.getLogger().i("User might not have permitted this app to access the location or the location service is not on");
						locPermissionDenied = true;
                    }else{
                        status = a.getString(R.string.unable_to_connect);
                    }
				}else {
					// On success the user sees a toast, and the provisioned notification is sent
					// on a separate thread; any exception there is ignored, so the status message
					// is not affected.
					Toast.makeText(a, status + " " + ssid, Toast.LENGTH_LONG).show();

					new Thread() {
						@Override
						public void run() {
							try {
								WifiConfiguratorUitility43 wcu = new WifiConfiguratorUitility43(parameter);

								wcu.sendWifiProvisonedNotification();
							} catch (Exception e) {
							}

						}
					}.start();
				}
				// When location is denied, the status is prefixed with the unable-to-detect text;
				// otherwise it is the connected or unable-to-connect text followed by the SSID.
				if(!locPermissionDenied) {
					a.runOnUiThread(new SPWUIStatusUpdater(parameter.getMainActivity(),
							status + " " + ssid));
				}else
				{
					String undetectStr = a.getString(R.string.unable_to_detect);
					a.runOnUiThread(new SPWUIStatusUpdater(parameter.getMainActivity(),
							undetectStr + " " + ssid + " " + status));
				}
				// The stored configuration is deleted whatever the connection outcome was.
				SPWDatabaseHandler spwHandler = new SPWDatabaseHandler(parameter.getMainActivity());

				spwHandler.deleteOject(parameter.getSPWWifiConfig());


	        	break;
	        }
	        
	        // No task is started, so the flow stops at this state.
	        case USER_CANCELLED: {
	        	break;
	        }

	        case EXCEPTION: {
	        	// The error code string from the message is shown as the status text.
	        	final String errorCode = msg.getData().getString(SPWConstants.ERRORCODE_KEY);
	            parameter.getMainActivity().runOnUiThread(new SPWUIStatusUpdater(parameter.getMainActivity(), errorCode));
	            break;
	        }
                case RETRY_UNLOCK:{
                    // Marks the activity as resuming an unlock, then retries the key-store unlock.
                    parameter.getMainActivity().isResumeUnlock = true;
                    parameter.getMainActivity().tryKeyStoreUnlcok();
                    break;
                }
                case RETRY_AFTER_DEL_WIFI:{
                    AndroidActivity act = parameter.getMainActivity();
                    String dup_ssid= parameter.getSPWWifiConfig().getCurrentConnectionSetting().getSSID();
                    
                    // Above API 27 a different deletion message is used; below API 29 the activity's
                    // timer repeats it as a toast until the user returns.
                    String delWiFi = (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)?act.getString(R.string.need_to_delete_wifi_android9):act.getString(R.string.need_to_delete_wifi);
                    // Before Android 10, the deletion message is stored as a toast and the
                    // activity's timer is started; from Android 10 on, only the deletion attempt
                    // runs.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        act.setToastMessage(Toast.makeText(parameter.getMainActivity(), "'" + dup_ssid
                                + "' - " + delWiFi, Toast.LENGTH_LONG));
                        act.timer.start();
                    }
                    parameter.getMainActivity().isResumeAfterDelWiFi = true;
                    parameter.getMainActivity().tryDelWiFiNetwork();
                    break;
                }
	        default: {
	            SPWLog.getLogger().i("ISE Server default actvitity");
	            break;
	        }	        
    	}
        // The message is recycled only after all of its data has been read, and the UI runnable
        // holds the parsed state rather than msg.
        msg.recycle();
    }
    
}
