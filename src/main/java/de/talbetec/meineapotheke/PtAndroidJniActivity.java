/*
 * Bridges the Qt app to Android. The static methods are reached through the m_instance that the
 * constructor sets, and they start scanner, chooser, speech, mail, biometric, maps and settings
 * activities or read device and platform state. onActivityResult, onRequestPermissionsResult and
 * onNewIntent pass the outcomes to PtJavaNativeMethods callbacks, or store them in static fields
 * that callers poll through getters: -1 while a request is pending, then 0, 1 or an error code.
 * onCreate sets up analytics, notification channels, NFC, the edge-to-edge window and the
 * encrypted preference store, and replays the launch intent after five seconds. onResume and
 * onPause switch NFC foreground dispatch, and onStart rebuilds the beep sound pool.
 */
package de.talbetec.meineapotheke;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import de.talbetec.meineapotheke.notificationsbyjobs.NotificationJob;
import de.talbetec.meineapotheke.notificationsbyjobs.NotificationJobManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Every static bridge method dereferences m_instance, so none may run before an activity has been
 * constructed. The ones that use encSharedPreferences, masterKeyAlias or fblogger also need
 * onCreate to have run.
 */
public class PtAndroidJniActivity extends QtActivity
{
  
    public static final String APPTAG = "[MEINEAPOTHEKE]";
	public static final boolean DEBUG = false;
	/**
	 * Overwritten by each constructor call, so static methods always act on the most recently
	 * constructed activity.
	 */
	public static PtAndroidJniActivity m_instance;
	/**
	 * True between onResume and onPause, and false otherwise.
	 */
	public static boolean currentlyVisible = false;

    private static long lStartTime = System.currentTimeMillis();
	/**
	 * Holds the listener registered by the last location grant, so a later grant can remove it
	 * before it registers a new one.
	 */
	private static LocationListener locationListener = null;
	
	private BroadcastReceiver gcmRegistrationBroadcastReceiver;
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String NOTIFICATION_CHANNEL_MITTEILUNGEN = "ptC1";
    public static final String NOTIFICATION_CHANNEL_PUSHMITTEILUNG = "ptC2";	
	private static boolean hasNotificationPermissionGranted = false;
	
	/**
	 * Holds the last value given to setLocation, which may be null.
	 */
	private static Location standort = null;
	/**
	 * Fetched lazily on the first granted location request and reused by later grants.
	 */
	private static LocationManager locationManager = null;
	/**
	 * Null on devices without NFC; the foreground-dispatch helpers check for that before touching
	 * it.
	 */
	private static NfcAdapter nfcAdapter = null;
    private static OrientationManager orientationManager;	
	
	/**
	 * Request codes for startActivityForResult, which onActivityResult dispatches on. They must
	 * stay distinct from each other and from the permission codes below, because both sets share
	 * the activity's result plumbing.
	 */
	private static final int REQUEST_CODE_SCAN_BARCODE = 251;
	private static final int REQUEST_CODE_SCAN_PRESCRIPTIONS = 252;
	private static final int REQUEST_CODE_SELECT_PICTURE = 232;
	private static final int REQUEST_CODE_SPEECH = 230;
	private static final int REQUEST_CODE_EMAIL = 233;
	private static final int REQUEST_CODE_BIOMETRICS_ENROLL = 242;
	private static final int REQUEST_CODE_BIOMETRICS_AUTH = 243;
	
	/**
	 * Codes for permission prompts, matched in onRequestPermissionsResult.
	 * REQUEST_APP_PERMISSION_SMS_VERICODE is the exception: it labels the SMS consent activity,
	 * and its result arrives in onActivityResult.
	 */
	private static final int REQUEST_APP_PERMISSION_CAMERA = 236;
	private static final int REQUEST_APP_PERMISSION_LOCATION = 238;
	private static final int REQUEST_APP_PERMISSION_STORAGE = 239;
	private static final int REQUEST_APP_PERMISSION_RECAUDIO = 240;
	private static final int REQUEST_APP_PERMISSION_EXTSTORAGE = 241;
	private static final int REQUEST_APP_PERMISSION_PUSH = 244;
	private static final int REQUEST_APP_PERMISSION_READ_MEDIA_IMAGES = 245;
	private static final int REQUEST_APP_PERMISSION_SMS = 254;
	private static final int REQUEST_APP_PERMISSION_SMS_VERICODE = 255;
	private static final int REQUEST_APP_PERMISSION_NFC = 253;
	
	/**
	 * This key is what native code uses for the notification permission. onNewIntent translates it
	 * to Manifest.permission.POST_NOTIFICATIONS before asking the system, and the result is
	 * reported back under this key.
	 */
	private static final String PUSH_PERMISSION = "android.permission.PUSH_NOTIFICATIONS";
	private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
	private static final String LOCATION_COARSE_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";
	private static final String LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
	private static final String RECAUDIO_PERMISSION = "android.permission.RECORD_AUDIO";
	private static final String STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String NFC_PERMISSION = "android.permission.NFC";
	private static final String READ_MEDIA_IMAGES_PERMISSION = "android.permission.READ_MEDIA_IMAGES";
	private static final String SMS_PERMISSION = "android.permission.RECEIVE_SMS";
	/**
	 * Encrypted-preference keys that hold the signup and teilnehmer query parameters of the last
	 * dynamic link. getWerbeQrcode reads them and resetWerbeQrcode blanks them.
	 */
	private static final String DYNAMICLINK_SIGNUP = "de.talbetec.meineapotheke.SIGNUPAPO";
	private static final String DYNAMICLINK_TEILNEHMER = "de.talbetec.meineapotheke.SIGNUPTEILNEHMER";
	
	/**
	 * Rebuilt on every onStart. iBeepSoundId stays 0 until a load has been issued, and playBeep
	 * does nothing while it is 0.
	 */
	private static SoundPool soundPool = null;
	private static int iBeepSoundId = 0;

	private static Uri outputFileUri;
	/**
	 * Put into the "request_code" extra. onNewIntent also adds it to any intent carrying a
	 * google.message_id extra, which routes that intent into the notification-click branch.
	 */
	public static final int REQUEST_GCM_NOTIF_CLICKED = 235;
	/**
	 * Request code for the Play Services error dialog shown by checkPlayServices.
	 */
	private static final int REQUEST_GCM = 234;
	/**
	 * Marks intents built by forcePermissionRequest, so that onNewIntent knows to issue a runtime
	 * permission request for their "androidPermissionId" extra.
	 */
	private static final int REQUEST_APP_PERMISSION = 237;
	/**
	 * State of the polling scanner path (alterScanner true). iBarcodeResult is -1 while scanning,
	 * 0 after a cancel and 1 when content and format hold a result.
	 */
	private static String sBarcodeContent;
	private static String sBarcodeFormat;
	private static int iBarcodeResult = 0;
	
	/**
	 * Created in the constructor. egkProcessUnitCall forwards the simulation and value calls to
	 * egkProcessUnit.
	 */
	private static Egk egkObj;
	private static EgkProcessUnit egkProcessUnit;

	/**
	 * iEmailResult is -1 while the mail app is open, 1 on RESULT_OK and 0 otherwise.
	 * iPictureResult is -1 pending, 0 cancelled, 1 success, or 10003 to 10005, in which case
	 * sPicturePath holds a message instead of a path.
	 */
	private static int iEmailResult = 0;
	private static int iPictureResult = 0;
	private static String sPicturePath = null;
	/**
	 * Set by whichever scanBarcode overload ran last. For REQUEST_CODE_SCAN_BARCODE it decides
	 * whether onActivityResult fills the polled fields (true) or calls the native callbacks
	 * (false).
	 */
	private static boolean alterScanner = false;
 	/**
 	 * Null until onCreate, and logEvent dereferences it without a check.
 	 */
 	private static AppEventsLogger fblogger = null;
	/**
	 * Set true in onCreate; both inset getters return 0 while it is false.
	 */
	private static boolean fullscreen = false;
	
	
    /**
     * masterKeyAlias stays "" and encSharedPreferences stays null if onCreate could not build
     * them. The secure helpers then catch the resulting exception and return an "ERROR:" string,
     * or "" when reading files.
     */
    public String masterKeyAlias = "";
    public SharedPreferences encSharedPreferences;


    /**
     * Publishing this in m_instance here, before onCreate, lets static calls find the activity as
     * early as possible; the Egk helpers are recreated with each instance.
     */
    public PtAndroidJniActivity() {
        m_instance = this;
        egkObj = new Egk();
        egkProcessUnit = new EgkProcessUnit();
    }


	/**
	 * Returns the first run of exactly six digits that has a word boundary on both sides, or "" if
	 * there is none. For "Code: 123456." it returns "123456". For "1234567" it returns "", because
	 * no six-digit window is bounded on both ends.
	 */
	private String extractVerificationCode (String pMessage) {
		String             sCode     = "";
        Pattern            sPattern = Pattern.compile("\\b\\d{6}\\b");
        Matcher            sMatcher=sPattern.matcher(pMessage);
        
        // The loop body breaks at once, so this is a single find and only the first match counts.
        while (sMatcher.find()) { //Find your code
        	sCode = sMatcher.group();
        	break;
        }
        
        return sCode;
	}
	
	
    /**
     * Registered by registerSmsReceiver. On a successful SMS_RETRIEVED broadcast it launches the
     * user-consent activity under REQUEST_APP_PERMISSION_SMS_VERICODE, and onActivityResult then
     * pulls the code out of the message text.
     */
    public final BroadcastReceiver smsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            try {
                    if ((!SmsRetriever.SMS_RETRIEVED_ACTION.equals(pIntent.getAction()))) {
                        return;
                    }

                    Bundle      sBundle = pIntent.getExtras();
				    Status      status;

                    // From API 33 the typed getParcelable overload is used, and the untyped one
                    // below serves older releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				        status = sBundle.getParcelable(SmsRetriever.EXTRA_STATUS, Status.class);
                    } else {
                        status = (Status) sBundle.get(SmsRetriever.EXTRA_STATUS);
                    }

                    // A missing status or any code other than SUCCESS, such as a timeout, ends the
                    // handling without a callback.
                    if (status==null || status.getStatusCode() != CommonStatusCodes.SUCCESS) return;

					Intent sIntent;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						sIntent = sBundle.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent.class);
					} else {
                        sIntent = sBundle.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
					}
				    if (sIntent==null) return;		

                    // If the consent activity cannot be started the error is swallowed, and native
                    // code gets no SMS callback.
                    try {                                    
                        PtAndroidJniActivity.this.startActivityForResult(sIntent, REQUEST_APP_PERMISSION_SMS_VERICODE);
				    } catch (Exception e) {}
                
			} catch (Exception e) {
            	e.printStackTrace();
			}
        }
    };
	
	
	/**
	 * The key "ApothekeVerbunden" is logged as the standard completed-registration event with a
	 * description parameter. Any other key is logged as a custom event under its own name. Each
	 * call flushes at once, and fblogger must have been set by onCreate.
	 */
	public static void logEvent (String pKey) {
		if(pKey.equals("ApothekeVerbunden")) {
			Bundle      sParams = new Bundle();
			sParams.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, "Nutzer hat die Registrierung abgeschlossen");
			fblogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, sParams);
			fblogger.flush();
			Log.i(APPTAG, "logEvent 'EVENT_NAME_COMPLETED_REGISTRATION' ");
		} else {
			Log.i(APPTAG, "logEvent '"+pKey+"'");
			fblogger.logEvent(pKey);
			fblogger.flush();
		}
	}
	
 	
	/**
	 * Foreground NFC dispatch is enabled here so that tag intents reach this activity while it is
	 * in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		currentlyVisible = true;
		enableNfcForegroundDispatch();
	}
 	
	
	/**
	 * The receivers are dropped and NFC dispatch is disabled before super.onPause, because
	 * foreground dispatch must be turned off while the activity is still resumed.
	 */
	@Override
	protected void onPause() {
		currentlyVisible = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmRegistrationBroadcastReceiver);
		disableNfcForegroundDispatch();
		unregisterSmsReceiver() ;
		super.onPause();
	}	


	@Override
	public void onStart() {
		super.onStart();

		// USAGE_MEDIA ties the beep to the media volume. load() works asynchronously, so a play
		// call made right after start may be silent. The pool of an earlier start is released.
		if (soundPool != null) soundPool.release();
		SoundPool.Builder       sBuilder = new SoundPool.Builder();
		sBuilder.setAudioAttributes(new AudioAttributes.Builder()
		                            .setUsage(AudioAttributes.USAGE_MEDIA)
		                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
		                            .build());
		soundPool = sBuilder.build();

		if (soundPool != null)
		    iBeepSoundId = soundPool.load(m_instance, R.raw.beep, 1);
	}
	

	/**
	 * Does nothing if registerSmsReceiver never succeeded. An unregister failure is only logged.
	 */
	public void unregisterSmsReceiver() {
        try {
		    if (smsBroadcastRegistered) {
		        unregisterReceiver(smsBroadcastReceiver);
			}
		} catch (Exception e) {
		    Log.e(APPTAG, "Unregister SMS-Receiver failed");
		}
	}	


	/**
	 * Each call starts a fresh user-consent request and registers the receiver. The receiver is
	 * exported, but it only accepts broadcasts from senders holding SmsRetriever.SEND_PERMISSION.
	 * A failure is only logged, and smsBroadcastRegistered then keeps its earlier value.
	 */
	public void registerSmsReceiver() {
		try {
            SmsRetrieverClient client = SmsRetriever.getClient(this);

			// Asks the user for consent to read the next incoming SMS (any sender)
            client.startSmsUserConsent(null);

            // Only SMS_RETRIEVED_ACTION broadcasts are delivered, which matches the check at the
            // top of onReceive.
            IntentFilter sIntentFilter = new IntentFilter(
                SmsRetriever.SMS_RETRIEVED_ACTION);

            ContextCompat.registerReceiver(this, smsBroadcastReceiver, sIntentFilter,
                SmsRetriever.SEND_PERMISSION,
                null, ContextCompat.RECEIVER_EXPORTED);

			smsBroadcastRegistered = true;
			
		} catch (Exception e) {
		    Log.e(APPTAG, "Register SMS-Receiver failed");
		}
	}
	
	
	/**
	 * Dispatches on pTag. "CARDLINK_SIMULATION" passes key and value to cardlinkInputCall, and
	 * "LAUSCHE_AUF_SMSEINGANG" starts SMS listening. Any other tag becomes setValue(pTag, pKey),
	 * which drops pValue. For example, ("X", "k", "v") calls setValue("X", "k").
	 */
	public static void egkProcessUnitCall (String pTag, String pKey, String pValue) {
		if (pTag.equals("CARDLINK_IN_KOTLIN_ACTIVITY")) {
			// nothing to do
		} else if (pTag.equals("CARDLINK_SIMULATION")) {
			egkProcessUnit.cardlinkInputCall(pKey, pValue);
		} else if (pTag.equals("LAUSCHE_AUF_SMSEINGANG")) {
		    m_instance.registerSmsReceiver();	
		} else {
			egkProcessUnit.setValue(pTag, pKey);
		}
	}	
	
	
	/**
	 * Encrypts pContent as UTF-8 into the app's files directory. It returns "" on success or
	 * "ERROR: writeEncryptedFile " plus the exception message. It depends on masterKeyAlias from
	 * onCreate.
	 */
	public static String writeEncryptedFile (String pContent, String pFilename) {
        String                            sResult = "";

		try {
			byte[]                        sContent = pContent.getBytes(StandardCharsets.UTF_8);

            File                          sFile = new File(m_instance.getFilesDir(), pFilename);
            // EncryptedFile refuses to open an output stream over an existing file, so the old
            // file is deleted first, which makes every write a full replacement.
            if (sFile.exists()) sFile.delete();

            EncryptedFile                 sEncryptedFile = new EncryptedFile.Builder(
                                                            sFile,
                                                            m_instance,
                                                            m_instance.masterKeyAlias,
                                                            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();

            OutputStream                  sOutputStream = sEncryptedFile.openFileOutput();
 			 sOutputStream.write(sContent);
			 sOutputStream.flush();
			 sOutputStream.close();
			
		} catch (Exception e) {
			sResult = "ERROR: writeEncryptedFile "+e.getMessage();
		}
        
		return(sResult);
	}
	
	
	/**
	 * Decrypts the file line by line, which turns line endings into "\n". Any failure, including a
	 * missing file or an unset key, returns "", the same as an empty file.
	 */
	public static String readDecryptedFile (String pFilename) {
        String                            sResult = "";

		try {
			File                          sFile = new File(m_instance.getFilesDir(), pFilename);

            EncryptedFile                 sEncryptedFile = new EncryptedFile.Builder(
                                                            sFile,
                                                            m_instance,
                                                            m_instance.masterKeyAlias,
                                                            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
	
            FileInputStream               sInputStream = sEncryptedFile.openFileInput();
    
            BufferedReader                sReader = new BufferedReader(new InputStreamReader(
                                                    sInputStream, StandardCharsets.UTF_8));
    
            StringBuilder                 sStringBuffer = new StringBuilder();
    
            String                        sLine;
            // Every line is re-terminated, so the content "a\nb" comes back as "a\nb\n", with a
            // newline even where the file had none.
            while ((sLine = sReader.readLine()) != null) {
              sStringBuffer.append(sLine);
              sStringBuffer.append('\n');
            }
            sReader.close();
   
			return(sStringBuffer.toString());
			
		} catch (Exception e) {
			sResult = "";
		}
        
		return(sResult);
	}
	
	
	/**
	 * commit writes synchronously before returning. The result is "" on success or an "ERROR:"
	 * string carrying the key and exception message, and no exception escapes.
	 */
	public static String setSecPreferencesString (String pKey, String pValue) {
		String      sResult = "";

		try {
			SharedPreferences.Editor     sEditor = m_instance.encSharedPreferences.edit();
			
            sEditor.putString(pKey, pValue);
            sEditor.commit();
		} catch (Exception e) {
			sResult = "ERROR: setSecPreferencesString key="+pKey+": "+e.getMessage();
		}
		
		return(sResult);
	}
	
	
	/**
	 * A missing key yields "". A failure, for example when encSharedPreferences is null, yields a
	 * string starting with "ERROR:", so callers that only test for "" treat that string as a
	 * stored value.
	 */
	public static String getSecPreferencesString (String pKey) {
		String      sResult = "";

		try {
            sResult = m_instance.encSharedPreferences.getString(pKey,"");			
		} catch (Exception e) {
			sResult = "ERROR: getSecPreferencesString key="+pKey+": "+e.getMessage();
		}
		
		return(sResult);
	}


	/**
	 * Tries the store app's market: scheme first and falls back to the web listing only when no
	 * activity handles it.
	 */
	public static void openAppInStore() {
		String      sPackageName = m_instance.getPackageName();

		try {
			m_instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sPackageName)));
		} catch (ActivityNotFoundException e) {
			m_instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + sPackageName)));
		}
	}

	
	public static String getAndroidRelease () {
		return(Build.VERSION.RELEASE);
	}
	
	
	/**
	 * Passing true moves the whole task back even when this activity is not the task root.
	 */
	public static void moveTaskToBack(){
		m_instance.moveTaskToBack(true);
	}


	/**
	 * Reads the plain (unencrypted) preferences file in private mode. Returns "" until a token
	 * has been stored.
	 */
	public static String getPushToken() {
		// Uses the same private preferences file and key as printPushToken; writing the token is
		// left to other code.
		return( m_instance.getApplicationContext().getSharedPreferences("de.talbetec.meineapotheke", Context.MODE_PRIVATE).getString("de.talbetec.meineapotheke.PUSHTOKEN", "") );
	}


	public static void printPushToken() {
		Log.i("MeineApothekeApp", "Push-Token: "+m_instance.getApplicationContext().getSharedPreferences("de.talbetec.meineapotheke", Context.MODE_PRIVATE).getString("de.talbetec.meineapotheke.PUSHTOKEN", ""));
	}


	/**
	 * Recognition is requested in German, and the result comes back in onActivityResult under
	 * REQUEST_CODE_SPEECH.
	 */
	public static void speechRecognition() {
	    Intent 		               			sIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    sIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
	    m_instance.startActivityForResult(sIntent, REQUEST_CODE_SPEECH);
    }

	
	/**
	 * The parameters arrive longitude first, but the geo URI needs latitude first. Label "Apo",
	 * lon "8.4" and lat "49.0" give geo:49.0,8.4?q=49.0%2C8.4(Apo)&z=16, because Uri.encode
	 * escapes the comma but not the parentheses. With the package pinned to the Maps app, the call
	 * throws ActivityNotFoundException when that app is absent.
	 */
	public static void showOnGoogleMaps(String pLabel, String pLongitude, String pLatitude) {
		        String sUriStrg = "geo:" + pLatitude + "," + pLongitude;
				Uri sUri = Uri.parse(sUriStrg
						+ "?q=" + Uri.encode(pLatitude + "," + pLongitude + "(" + pLabel+ ")")
						+ "&z=" + 16);
				Intent sIntent = new Intent(Intent.ACTION_VIEW, sUri);
				sIntent.setPackage("com.google.android.apps.maps");
				m_instance.startActivity(sIntent);
	}
	
	
	/**
	 * This is the callback path: results go to PtJavaNativeMethods instead of the polled fields.
	 * "DATA_MATRIX" uses the prescriptions request code, which returns a batch of codes; every
	 * other format is a single scan.
	 */
	public static void scanBarcode(String pFormat, String pMaxPrescriptions) {
		alterScanner = false;
		try {
			Intent	sIntent = new Intent(m_instance, MainActivity.class);
			sIntent.putExtra(MainActivity.ScanFormats, pFormat);
			sIntent.putExtra(MainActivity.sMaxPrescriptions, pMaxPrescriptions);
			
			if (pFormat.equals("DATA_MATRIX")) m_instance.startActivityForResult(sIntent, REQUEST_CODE_SCAN_PRESCRIPTIONS);
			else                               m_instance.startActivityForResult(sIntent, REQUEST_CODE_SCAN_BARCODE);

		} catch (Exception e) {
			Log.i(APPTAG, "QRCode-Scanner kann nicht gestartet werden");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * This is the polling path. Callers watch getBarcodeResult move from -1 to 0 or 1, then read
	 * the content and format. The scanner is limited to one code and started with autofocus.
	 */
	public static void scanBarcode(String pFormat) {
	    alterScanner = true;
		sBarcodeContent = "";
		iBarcodeResult = -1;
		try {
			Intent	sIntent = new Intent(m_instance, MainActivity.class);
			sIntent.putExtra(MainActivity.ScanFormats, pFormat);
			sIntent.putExtra(MainActivity.sMaxPrescriptions, "1");
		    sIntent.putExtra("AutoFocus",true);

			m_instance.startActivityForResult(sIntent, REQUEST_CODE_SCAN_BARCODE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Does nothing if the file is missing. The FileProvider authority must match the provider
	 * declared for the app, and the read grant lets the viewer open the content URI.
	 */
	public static void openPdf (String pPdfFilename) {
		File					sPdfFile = new File(pPdfFilename);
		if (sPdfFile.exists()) {
			Intent 				sPdfIntent = new Intent(Intent.ACTION_VIEW);
			sPdfIntent.setDataAndType(FileProvider.getUriForFile(m_instance, "de.talbetec.meineapotheke.fileprovider", sPdfFile),"application/pdf");
			sPdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			sPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			m_instance.startActivity(sPdfIntent);
		}
	}


    /**
     * The synchronized static getters share the class lock with the writes in onActivityResult.
     */
    public synchronized static int getEmailResult () {
        return iEmailResult;
    }

	
    public synchronized static int getBarcodeResult () {
        return iBarcodeResult;
    }

    
    /**
     * Only meaningful once getBarcodeResult reports 1; before that it holds "" or the previous
     * scan.
     */
    public static String getBarcodeContent() {
        return sBarcodeContent;
    }

    
    public static String getBarcodeFormat() {
        return sBarcodeFormat;
    }

    
    /**
     * Resets the polled result to -1 before the chooser opens. The outcome is set in
     * onActivityResult under REQUEST_CODE_SELECT_PICTURE.
     */
    public static void selectPicture ( String pTitle ) {
        iPictureResult = -1;
        Intent 		               			sIntent = new Intent();
        sIntent.setType("image/*");
        sIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent                                   sChooser = Intent.createChooser(sIntent, "Select Source");
        m_instance.startActivityForResult(sChooser  , REQUEST_CODE_SELECT_PICTURE);
    }
    
    
    public synchronized static int getPictureResult () {
        return iPictureResult;
    }

    
    /**
     * After a failure this holds a German error message instead of a path, so check
     * getPictureResult first.
     */
    public static String getPicturePath () {
        return sPicturePath;
    }

    
    /**
     * Resolves a picked content Uri to a file path in two queries. The first reads column 0 of the
     * Uri and keeps the text after its last ':' as a media id. The second looks that id up in
     * MediaStore and returns its DATA column. It returns null when the first query gives no cursor
     * or the column is absent.
     */
    private String getImagePath (Uri pUri) {
        String[] 			    sProjections={MediaStore.Images.Media.DATA};
        String                  sImagePath = null;
        
        Cursor  sCursor = getContentResolver().query(pUri, null, null, null, null);

        if (sCursor==null) {
            return null;
        }		
        
        sCursor.moveToFirst();
        
        String  sDocumentId = sCursor.getString(0);
        // The document id "image:42" becomes "42". An id without ':' gives lastIndexOf -1, so the
        // whole string is kept.
        sDocumentId = sDocumentId.substring(sDocumentId.lastIndexOf(":") + 1);
        
        sCursor.close();
        
        sCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sProjections,
                                             MediaStore.Images.Media._ID + "=?", new String[]{ sDocumentId }, null); 
        
        sCursor.moveToFirst();
        
        int     sColmnIdx = sCursor.getColumnIndex(sProjections[0]);
        
        // getColumnIndex returns -1 when the column is absent, and in that case the path stays
        // null.
        if (sColmnIdx > -1) {
            try {
                sImagePath = sCursor.getString(sColmnIdx);
            } catch (Exception e) {
                // fall back to querying the data column of the original Uri
                try {
                    String[]              Col = {MediaStore.Images.Media.DATA};
                    Cursor                CurVal = getContentResolver().query(pUri, Col, null, null, null);
            
                    if (CurVal != null) {
                        int  Colum = CurVal.getColumnIndex(MediaStore.Images.Media.DATA);
                        CurVal.moveToFirst();
                        sImagePath = CurVal.getString(Colum);
                        CurVal.close();
                    }
                    
                } catch (Exception e1) {
                
                }
            }
        }
        
        // When /storage/emulated/0 does not exist, the path is rewritten to the legacy mount:
        // "/storage/emulated/0/DCIM/a.jpg" becomes "/storage/emulated/legacy/DCIM/a.jpg".
        if ( sImagePath!=null) {
            File                    f = new File("/storage/emulated/0");
            if (f.exists() == false) {
                sImagePath=  sImagePath.replace("/emulated/0/","/emulated/legacy/");
            }
        }

        sCursor.close();
        
        return sImagePath;
    }
    
    
    /**
     * Dispatches on the request code. Each branch either calls a PtJavaNativeMethods callback or
     * stores a polled result, and codes not listed here are ignored.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// Only a confirmed consent is processed. Its message text is reduced to the six-digit code
		// before it goes to native code with an empty first argument.
		if (requestCode==REQUEST_APP_PERMISSION_SMS_VERICODE) {
			if (resultCode == RESULT_OK) {
                // Get SMS message content

                String sMessageText = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);

				PtJavaNativeMethods.processSms("", extractVerificationCode (sMessageText)) ;
				
			}
			
		} else if(requestCode == REQUEST_CODE_SCAN_BARCODE) {
			if(resultCode == RESULT_CANCELED) {
				Log.i(APPTAG, "canceled");
				if (alterScanner) {
					Log.i(APPTAG, "canceled alterScanner");
					sBarcodeContent = "";
					sBarcodeFormat = "";
					synchronized (PtAndroidJniActivity.this.getClass()) {
						iBarcodeResult = 0;
					}
				} else {
				    Log.i(APPTAG, "canceled neuerScanner");
				    PtJavaNativeMethods.cancelScan("");
				}	
			} else if (resultCode == RESULT_OK){
				if (alterScanner) {
					Log.i(APPTAG, "resultOk alterScanner");
					sBarcodeContent = data.getStringExtra("SCAN_RESULT");
					sBarcodeFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
					synchronized (PtAndroidJniActivity.this.getClass()) {
						iBarcodeResult = 1;
					}
				} else {
					String		sScancode = data.getStringExtra("SCAN_RESULT");
					
					Log.i(APPTAG, "resultOk neuerScanner "+sScancode);
					
					PtJavaNativeMethods.processScancode (sScancode, data.getStringExtra("SCAN_RESULT_FORMAT"), "");
				}
			}
        } else if(requestCode == REQUEST_CODE_SCAN_PRESCRIPTIONS) {
			if(resultCode == RESULT_CANCELED) {
			    String			sCode = "";
				if (data!=null)
				    sCode = data.getStringExtra("SCAN_RESULT");
			    PtJavaNativeMethods.cancelScan(sCode);
			} else if (resultCode == RESULT_OK){
					// The batch scanner returns all codes in a single string extra, passed on
					// unchanged.
					String		sScancodes = data.getStringExtra("SCANNED_PRESCRIPTIONS");
					PtJavaNativeMethods.processPrescriptions (sScancodes);
		     }
        } else if(requestCode == REQUEST_CODE_SELECT_PICTURE) {
            // The code ladder is 10005 when no path could be resolved, 10003 when the file is
            // missing, 10004 when it is unreadable and 1 on success. A cancel gives 0 with an
            // empty path.
            if (resultCode == RESULT_OK) {
                String                 sFilePath = getImagePath(data.getData());
               
                if(sFilePath != null) {
                    File               sFile = new File(sFilePath);
                    
                    if (!sFile.exists()) {
                        sPicturePath = "Datei existiert nicht.";
                        synchronized (PtAndroidJniActivity.this.getClass()) {
                            iPictureResult = 10003;
                        }                           
                    } else {
                        if (!sFile.canRead()) {
                            sPicturePath = "Datei kann nicht gelesen werden";
                            synchronized (PtAndroidJniActivity.this.getClass()) {
                                iPictureResult = 10004;
                            }                           
                        } else {
                            sPicturePath = sFilePath;
                            synchronized (PtAndroidJniActivity.this.getClass()) {
                                iPictureResult = 1;
                            }                           
                        }                           
                    }
                    
                } else {
                    sPicturePath = "Der angegebene Pfad kann nicht gefunden werden.";
                    synchronized (PtAndroidJniActivity.this.getClass()) {
                        iPictureResult = 10005;
                    }                           
                }               
                
            } else {
                sPicturePath = "";
                synchronized (PtAndroidJniActivity.this.getClass()) {
                    iPictureResult = 0;
                }
            }               
		
        } else if(requestCode == REQUEST_CODE_EMAIL){
            synchronized (PtAndroidJniActivity.this.getClass()) {
                iEmailResult = (resultCode == RESULT_OK) ? 1 : 0;
            }
		
		} else if(requestCode == REQUEST_CODE_SPEECH){
			String         		 		sSprache1 = "";
			String         		 		sSprache2 = "";
			String         		 		sSprache3 = "";
			
			if (resultCode == RESULT_OK) {
				
				if (data != null) {
					try {
						 ArrayList<String>		sResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						 
						 if (sResults.size()>0) sSprache1 = sResults.get(0);
						 if (sResults.size()>1) sSprache2 = sResults.get(1);
						 if (sResults.size()>2) sSprache3 = sResults.get(2);
						 
					} catch (Exception e) {
						StringWriter sWriter = new StringWriter();
					    e.printStackTrace(new PrintWriter(sWriter));
						PtJavaNativeMethods.processLogmsg(sWriter.toString(), "ERROR");
					}
				}
				
				PtJavaNativeMethods.processSpeech(sSprache1, sSprache2, sSprache3);
			} else {
				
				PtJavaNativeMethods.processSpeechNoSuccess();
				
			}
        }
	}

	
	/**
	 * Sets iEmailResult to -1 and opens a send intent whose result arrives under
	 * REQUEST_CODE_EMAIL. Any failure to build or start the intent, including a null attachment
	 * name, leaves 0.
	 */
	public static void sendEmail(String pRecipient, String pSubject, String pMessage, String pMimeType, String pAttachmentFilename, String pTitle) {
	    	iEmailResult = -1;

			try {
				Intent i = new Intent(Intent.ACTION_SEND);

				i.setType(pMimeType);
				i.putExtra(Intent.EXTRA_SUBJECT, pSubject);
				// EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped.
				i.putExtra(Intent.EXTRA_EMAIL  , new String[]{pRecipient});
				i.putExtra(Intent.EXTRA_TEXT   , pMessage);
                
				//if the attachment exists add the attachment to the email
				if (!pAttachmentFilename.equals("")) {
					
					try {
			            // Obtain content:// Uri
						File	mFile = new File (pAttachmentFilename);
						
						if (mFile.exists()) {
			                Uri mUri =
			                    FileProvider.getUriForFile(m_instance, "de.talbetec.meineapotheke.fileprovider", mFile);

			                i.putExtra(Intent.EXTRA_STREAM, mUri);
			                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				       }
				    } catch (Exception e) {
				    }
				}

				m_instance.startActivityForResult(i, REQUEST_CODE_EMAIL);

			} catch (Exception e) {
				// No app took the mail: reported like a cancelled one.
				iEmailResult = 0;
			}
		
	}

	
	/**
	 * Packs the schedule into extras for NotificationRegisterService with action "registerNew".
	 * Some extras are renamed: jobType becomes "alarmtype", alarmmode becomes "alarmfunction" and
	 * repeat becomes "interval".
	 */
	private static Intent createNotifyIntent (int id, String msgHeadline, String msgMessage, int playSound, int msgPriority, int startAfter, int stopAfter, int jobType, int alarmmode, 
			                                  int repeat, int year, int month, int day, int hour, int minute, int second, int startptapp) {
		
	    Intent intent = new Intent(m_instance, NotificationRegisterService.class);

		intent.putExtra("action", "registerNew");
		intent.putExtra("id", id);
		intent.putExtra("title", msgHeadline);
		intent.putExtra("message", msgMessage);
		intent.putExtra("priority", msgPriority);
		intent.putExtra("playsound", playSound);
		intent.putExtra("startafter", startAfter);
		intent.putExtra("stopafter", stopAfter);
		intent.putExtra("alarmtype", jobType);
		intent.putExtra("alarmfunction", alarmmode);
		intent.putExtra("interval", repeat);
		intent.putExtra("year", year);
		intent.putExtra("month", month);
		intent.putExtra("day", day);
		intent.putExtra("hour", hour);
		intent.putExtra("minute", minute);
		intent.putExtra("second", second);
		intent.putExtra("startptapp", startptapp);

		return intent;
	}
	
	
	/**
	 * Always stores the notification in the database, but schedules a job only when
	 * NotificationJob.valid() accepts it. The stored record gets 0 for startAfter and stopAfter
	 * and the given month unchanged, while the job gets month-1, so December passed as 12 reaches
	 * the job as 11.
	 */
	public static void registerNotification(int id, String msgHeadline, String msgMessage, int playSound, int msgPriority, int startAfter, int stopAfter, int jobType, int alarmmode, 
			                                int repeat, int year, int month, int day, int hour, int minute, int second, int startptapp) {
		TNotification                              sNotification = new TNotification(id, msgHeadline, msgMessage, msgPriority, playSound, 0, 0, jobType, alarmmode, repeat,
		                                                                             year, month, day, hour, minute, second, startptapp);

		// Notification --> Datenbank schreiben

		DatabaseHandler db = new DatabaseHandler(m_instance);
		
		db.addNotification(sNotification);
		
		
		NotificationJob                 sNotificationJob =
				         new NotificationJob(id, NotificationJobManager.NOTIFICATION_CHANNEL_EINNAHMEN);

		sNotificationJob.setYear(year);
		sNotificationJob.setMonth(month-1);
		sNotificationJob.setDay  (day);
		sNotificationJob.setHour (hour);
		sNotificationJob.setMinute(minute);
		sNotificationJob.setSecond(second);

		sNotificationJob.setMsgHeadline (msgHeadline);
		sNotificationJob.setMsgMessage  (msgMessage);

		if (sNotificationJob.valid()) {
			sNotificationJob.print();
		    NotificationJobManager.scheduleNotificationJob(m_instance, sNotificationJob);
		}
		
	}
	

    public static String getMacAddress() {
        String                    sResult = "";


        WifiManager               wifiManager = (WifiManager) m_instance.getSystemService(Context.WIFI_SERVICE);
        WifiInfo                  wInfo = wifiManager.getConnectionInfo();

        sResult       = wInfo.getMacAddress();
        
        return(sResult);
    }
	
	
    public static String getBuildModel() {
        return(Build.MODEL);
    }
	
	
    public static String getBuildBoard() {
        return(Build.BOARD);
    }
	
	
	/**
	 * Only id is used. The database row is deleted and the scheduled job with that id is
	 * cancelled, and the other parameters are ignored.
	 */
	public static void deleteNotification(int id, String msgHeadline, String msgMessage, int playSound, int msgPriority, int startAfter, int stopAfter, int jobType, int alarmmode, 
			                              int repeat, int year, int month, int day, int hour, int minute, int second, int startptapp) {
		
		// Notification aus Datenbank entfernen

		DatabaseHandler db = new DatabaseHandler(m_instance);
		
		db.deleteNotification (id);
		
		NotificationJobManager.cancelJob(m_instance, id);
		
	}
	
	
    /**
     * Runs in this order: analytics, notification channels, NFC adapter and orientation tracking,
     * edge-to-edge window, encrypted storage, Play Services gated notification permission and
     * dynamic-link lookup, then the delayed intent replay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Facebook Analytics		
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(getApplication());
		fblogger = AppEventsLogger.newLogger(getApplicationContext());
		//Ende Facebook Analytics
		
	    NotificationJobManager.createNotificationChannels(this);
        NotificationJobManager.printActiveJobs(this);
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		orientationManager = new OrientationManager(this);

		// The window draws behind the system bars, which is why getAreaInsetsTop and
		// getAreaInsetsBottom report the space to keep free.
		WindowCompat.setDecorFitsSystemWindows(m_instance.getWindow(), false);
		Window window = m_instance.getWindow();
		
		fullscreen = true;
		
        WindowManager.LayoutParams windowManagerLayoutParams = window.getAttributes();
        // Short-edge cutout mode lets content extend into a notch on the short edges.
        windowManagerLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		// If key or store creation throws, the exception is swallowed. The secure helpers then
		// work with a blank alias or null preferences.
		try {
		    masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
			
		    encSharedPreferences = EncryptedSharedPreferences.create(
                        "encrypted_shared_prefs",
                         masterKeyAlias,
                         this,
                         EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                         EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		} catch (Exception e) {};

        // Without usable Play Services, checkPlayServices has already shown a dialog or finished
        // the activity, and neither the permission check nor the dynamic-link lookup runs.
        if(checkPlayServices() == true) {
			
            // This goes through checkPermission, which may launch a permission-request intent that
            // is handled in onNewIntent.
            askNotificationPermission ();


			// On a cold start the link's parameters are only stored. Unlike onNewIntent, this path
			// does not call processWerbeqrcode, although the delayed replay may resolve the same
			// launch intent again.
			FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener (PtAndroidJniActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {
	                     @Override
                         public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                             Uri deepLink = null;

                             if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
					         }

					         if (deepLink!=null) {
						         try { setSecPreferencesString (DYNAMICLINK_SIGNUP, deepLink.getQueryParameter("signup"));} catch (Exception e) {};
						         try { setSecPreferencesString (DYNAMICLINK_TEILNEHMER, deepLink.getQueryParameter("teilnehmer"));} catch (Exception e) {};
						     }
					     }
	                }).addOnFailureListener(PtAndroidJniActivity.this, new OnFailureListener() {

	                	@Override
                        public void onFailure(Exception e) {

                        }
                    });				
            
        }

		// Process the start intent after a short delay
		final Thread 				sProcessIntent= new Thread() {
			// The intent replay runs on the UI thread, because onNewIntent starts activities and
			// requests permissions.
			@Override
            public void run() {
                try {
                    synchronized(this) {
                    	// wait on the thread's own monitor is never notified, so it acts as a
                    	// 5-second sleep. After it, the launch intent is replayed through
                    	// onNewIntent on the UI thread.
                    	wait(5000);
					    PtAndroidJniActivity.this.runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					            PtAndroidJniActivity.this.onNewIntent(getIntent());
					        }
					    });
					}
                } catch (InterruptedException e) {

                }
            }
        };
        
		sProcessIntent.start();		
		
	}	

    
    /**
     * Returns null when there is no activity, no window, no insets yet (the decor view is not
     * attached) or no cutout.
     */
    public static DisplayCutout getDisplayCutoutInfos() {
        DisplayCutout               sResult=null;

	    if (m_instance!=null) {
		    Window window = m_instance.getWindow();

		    if (window!=null) {
			     View root = window.getDecorView();
			     WindowInsets sInsets = root.getRootWindowInsets();

			     if (sInsets!=null) {
				     sResult = sInsets.getDisplayCutout();
				 }
			}
		}
		
        return(sResult);
	}
	
	
	/**
	 * Uses the cutout's safe top inset if it is non-zero, and otherwise the system
	 * status_bar_height dimension. For example, no cutout and a 63-pixel status bar give 63. An
	 * exception returns whatever had been accumulated.
	 */
	public static int getAreaInsetsTop() {
		int    sAreaInset  = 0;
		
		try {
	        if (fullscreen == false) return 0;
			
			DisplayCutout   sDisplayCutout = getDisplayCutoutInfos();
			if (sDisplayCutout!=null) {
		        sAreaInset  = sDisplayCutout.getSafeInsetTop();
			}
			
		    if ((fullscreen) && (sAreaInset==0)) {
			    int       iStatusBarHeight = 0;

				Resources resources=m_instance.getResources();
				
				int resourceId=resources.getIdentifier("status_bar_height","dimen","android");
				
				if (resourceId>0) {
					iStatusBarHeight=resources.getDimensionPixelSize(resourceId);
					
				}
				
				sAreaInset += iStatusBarHeight;
		    }
			
		} catch (Exception e) {
			
		}
        
        return(sAreaInset);
	}	
	
	
	/**
	 * Unlike the top inset, this adds the navigation bar height to the cutout's bottom inset:
	 * cutout 40 plus bar 126 gives 166. Devices with a permanent menu key add nothing. As a side
	 * effect it sets the light-navigation-bar flag, replacing the other system UI visibility
	 * flags.
	 */
	public static int getAreaInsetsBottom() {
		int    sAreaInset  = 0;
		
		try {
	        if (fullscreen == false) return 0;
			
			DisplayCutout   sDisplayCutout = getDisplayCutoutInfos();
			if (sDisplayCutout!=null) {
		        sAreaInset  = sDisplayCutout.getSafeInsetBottom();
		    }
			
		    if ((fullscreen)) {
			    int       iHeight = 0;
				boolean   sHasMenuKey = false;

				Resources resources=m_instance.getResources();
				sHasMenuKey = ViewConfiguration.get(m_instance).hasPermanentMenuKey();
				int resourceId=resources.getIdentifier("navigation_bar_height","dimen","android");
				if (resourceId>0 && !sHasMenuKey) {
					iHeight = resources.getDimensionPixelSize(resourceId);
					
					View decorView = m_instance.getWindow().getDecorView();
					if (iHeight>0)
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
					
					sAreaInset+=iHeight;
				}
		    }
			
		} catch (Exception e) {
			
		}
        
        return(sAreaInset);
	}	
	

    /**
     * Checks in order: an NFC tag (the handler stops there), dynamic-link data, a notification
     * click, then a permission request. An intent matching an earlier case never reaches a later
     * one.
     */
    @Override
    protected void onNewIntent(Intent mfIntent) {
		Tag        					sTag;
		
        super.onNewIntent(mfIntent);
		
		Bundle                    mfExtras = mfIntent.getExtras();
		if (mfExtras != null) {
			// Any FCM message id marks the intent as a notification click, so pushes opened from
			// the system tray reach the notification branch.
			for (String key : mfExtras.keySet()) {
				if (key.equals("google.message_id"))
					mfIntent.putExtra("request_code", REQUEST_GCM_NOTIF_CLICKED);
			}
		} 			
				
		sTag = mfIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		
		if (sTag != null) {
			// Only the discovery event is reported, and the Tag object itself is not passed on.
			PtJavaNativeMethods.processEgkEvent("NFC_KARTE_ENTDECKT_SIMULATION", "");
			
			return;
		}
		
        if (mfIntent.getExtras()!=null
                && mfIntent.getExtras().get ("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")!=null
                && checkPlayServices() == true) {
		    Task<PendingDynamicLinkData> sDynamicLinks = FirebaseDynamicLinks.getInstance().getDynamicLink(mfIntent);
            
	        sDynamicLinks.addOnSuccessListener(PtAndroidJniActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {
                   @Override
                   public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

		               String sSignUp      = "";
		               String sTeilnehmer  = "";
		               Uri    deepLink = null;

		               if (pendingDynamicLinkData != null) {
		                   deepLink = pendingDynamicLinkData.getLink();
			           }

			           if (deepLink!=null) {
			               // Each parameter is stored on its own, so a failure for one still lets
			               // the other be saved.
			               try { sSignUp = deepLink.getQueryParameter("signup"); setSecPreferencesString (DYNAMICLINK_SIGNUP, sSignUp);} catch (Exception e) {};
			               try { sTeilnehmer = deepLink.getQueryParameter("teilnehmer"); setSecPreferencesString (DYNAMICLINK_TEILNEHMER, sTeilnehmer);} catch (Exception e) {};
				     
				           // Native code is told only when a non-empty signup value arrived; the
				           // teilnehmer value alone does not trigger it.
				           if(sSignUp != null && !sSignUp.equals("")) {
		                      PtJavaNativeMethods.processWerbeqrcode();
	                       }
				       }
			           
				     }
            }).addOnFailureListener(PtAndroidJniActivity.this, new OnFailureListener() {

            	    @Override
                    public void onFailure(Exception e) {

                    }
            });				
        } else if (mfIntent.getIntExtra("request_code", -1) == REQUEST_GCM_NOTIF_CLICKED) {
			
			String                    sMessage = mfIntent.getStringExtra("gcm_message");
			String                    sErfasst = mfIntent.getStringExtra("erfasst");

			// Missing extras become "" so that native code never receives null.
			if (sMessage==null) {
				Log.e(APPTAG, "Nachricht ist null --> ''");
				sMessage = "";
			}
			if (sErfasst==null) {
				Log.e(APPTAG, "'erfasst' ist null --> ''");
				sErfasst = "";
			}
			
			PtJavaNativeMethods.processPushMessage (sMessage, sErfasst, "NOTIFICATION_GEKLICKT");
			
		} else if (mfIntent.getIntExtra("request_code", -1) == REQUEST_APP_PERMISSION) {
			// Maps the requested permission to its request code. Fine location asks for both fine
			// and coarse, so either grant counts in onRequestPermissionsResult. SMS, NFC and push
			// return right after issuing their own request, and the remaining cases share the
			// final requestPermissions call.
			String[]					sPermissionNames;
			int                         sRequestCode = -1;
			
            sPermissionNames = new String[1];
			sPermissionNames[0] = mfIntent.getStringExtra("androidPermissionId");
			
			
			if(mfIntent.getStringExtra("androidPermissionId").equals(CAMERA_PERMISSION)) {
				sRequestCode = REQUEST_APP_PERMISSION_CAMERA;
	
			} else if(mfIntent.getStringExtra("androidPermissionId").equals(LOCATION_PERMISSION)) {
	            sPermissionNames = new String[2];
				    sPermissionNames[0] = LOCATION_PERMISSION;
				    sPermissionNames[1] = LOCATION_COARSE_PERMISSION;
					
				sRequestCode = REQUEST_APP_PERMISSION_LOCATION;
				
			} else if(mfIntent.getStringExtra("androidPermissionId").equals(LOCATION_COARSE_PERMISSION)) {
				sRequestCode = REQUEST_APP_PERMISSION_LOCATION;
				
			} else if(mfIntent.getStringExtra("androidPermissionId").equals(STORAGE_PERMISSION)) {
				sRequestCode = REQUEST_APP_PERMISSION_STORAGE;
				
			} else if(   (mfIntent.getStringExtra("androidPermissionId").equals(RECAUDIO_PERMISSION))
			          || (mfIntent.getStringExtra("androidPermissionId").equals(RECAUDIO_PERMISSION))) {
				sRequestCode = REQUEST_APP_PERMISSION_RECAUDIO;
				
			} else if(mfIntent.getStringExtra("androidPermissionId").equals(READ_MEDIA_IMAGES_PERMISSION)) {
				sRequestCode = REQUEST_APP_PERMISSION_READ_MEDIA_IMAGES;
				
			} else if(mfIntent.getStringExtra("androidPermissionId").equals(SMS_PERMISSION)) {
	            requestPermissions(new String[]{SMS_PERMISSION}, REQUEST_APP_PERMISSION_SMS);
				return;
				
			} else if(mfIntent.getStringExtra("androidPermissionId").equals(NFC_PERMISSION)) {
	            requestPermissions(new String[]{NFC_PERMISSION}, REQUEST_APP_PERMISSION_NFC);
				return;

			} else if(mfIntent.getStringExtra("androidPermissionId").equals(PUSH_PERMISSION)) {
                // PUSH_PERMISSION is not what the system is asked for; POST_NOTIFICATIONS is
                // requested, and the result code maps it back.
                List<String> sPermissionLst = new ArrayList<>();

                sPermissionLst.add(Manifest.permission.POST_NOTIFICATIONS);
                ActivityCompat.requestPermissions(this, sPermissionLst.toArray(new String[0]), REQUEST_APP_PERMISSION_PUSH);
				return;
			}
	        		
	        ActivityCompat.requestPermissions(this, sPermissionNames, sRequestCode);
			
		}
    }
	
	
	/**
	 * A granted permission is reported as "allowed" at once. When the system advises showing a
	 * rationale, "denied" is reported without prompting. Otherwise a request is forced, and its
	 * outcome arrives later through onRequestPermissionsResult.
	 */
	public static void checkPermission(String pPermission, String pActionText) {
	    
		if (ContextCompat.checkSelfPermission(m_instance.getApplicationContext(), pPermission)==PackageManager.PERMISSION_GRANTED) {
            // You can use the API that requires the permission.
			PtJavaNativeMethods.processPermission(pPermission, "allowed");
			
		} else {
		    
		    if (ActivityCompat.shouldShowRequestPermissionRationale(m_instance, pPermission)) {
					PtJavaNativeMethods.processPermission(pPermission, "denied");
				
		    } else {
		        forcePermissionRequest(pPermission, pActionText);
				
		    }
		}
	}
	
	
	/**
	 * Starts this activity class with the permission and the REQUEST_APP_PERMISSION marker. The
	 * prompt itself is issued from onNewIntent, whether the intent reaches the running activity or
	 * a new one picks it up through the delayed replay.
	 */
	public static void forcePermissionRequest(String pPermission, String pActionText) {
		Intent        sPermissionRequestIntent = new Intent(m_instance, PtAndroidJniActivity.class);

        sPermissionRequestIntent.putExtra("androidPermissionId", pPermission);
        sPermissionRequestIntent.putExtra("listentries", pActionText);
        sPermissionRequestIntent.putExtra("request_code", REQUEST_APP_PERMISSION);

        m_instance.startActivity(sPermissionRequestIntent);
	}
	

	/**
	 * Opens the system's app-details screen for the fixed package name, where the user can change
	 * permissions by hand.
	 */
	public static void showApplicationPermissions() {
		Log.i(APPTAG, "showApplicationPermission");
     	m_instance.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:de.talbetec.meineapotheke")));
    }

	
	/**
	 * Plays at half volume on both channels, without looping and at normal rate. Nothing sounds
	 * until onStart has loaded the sample.
	 */
	public static void playBeep() 
	{
		if (soundPool !=null  && iBeepSoundId != 0)
		{
			soundPool.play(iBeepSoundId, 0.5f, 0.5f, 1, 0, 1.0f);
		}
	}
	
	
	/**
	 * Combines the stored link parameters: signup "A1" with teilnehmer "B2" gives "A1#B2", and an
	 * empty teilnehmer gives just "A1".
	 */
	public static String getWerbeQrcode() {
		String		sResult = "";
		String		sSignupApo = "";
		String		sSignupTeilnehmer = "";
		
		sSignupApo     = getSecPreferencesString (DYNAMICLINK_SIGNUP);
		sSignupTeilnehmer = getSecPreferencesString (DYNAMICLINK_TEILNEHMER);
	
		sResult = sSignupApo;
		if (!sSignupTeilnehmer.equals(""))
		    sResult = sSignupApo+"#" + sSignupTeilnehmer;
				
		return(sResult);
	}


	
	/**
	 * The values are blanked rather than removed, which getSecPreferencesString returns as ""
	 * either way.
	 */
	public static void resetWerbeQrcode() {
		setSecPreferencesString(DYNAMICLINK_SIGNUP, "");
		setSecPreferencesString(DYNAMICLINK_TEILNEHMER, "");
	}

	
	/**
	 * Returns 1 for any location mode other than off. If the setting cannot be read, the mode
	 * stays LOCATION_MODE_OFF and 0 is returned.
	 */
	public static int isLocationEnabled() {
	    int sLocationMode = 0;
		
	    try {
			sLocationMode = Settings.Secure.getInt(m_instance.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Exception e) {}
			
		if (sLocationMode!=Settings.Secure.LOCATION_MODE_OFF)
			return(1);
			
		return(0);
	}
	
	
	public static int getApiLevel() {
		return(Build.VERSION.SDK_INT);
	}
	

	/**
	 * Returns 0 until onCreate has created the OrientationManager.
	 */
	public static int getDeviceOrientation() {
		int  				   iResult = 0;
		
		if (orientationManager != null)
		    iResult = orientationManager.getScreenRotation();
		
		return iResult;
	}

	
    /***************************************************************************
     * Methoden für BIOMETRIK
     ***************************************************************************/

	public static int biometricCapabilities() {
		// Returns the raw BiometricManager status for weak biometrics or device credential, such
		// as BIOMETRIC_SUCCESS or BIOMETRIC_ERROR_NONE_ENROLLED. The initial value is always
		// overwritten.
		int			iResult = BiometricManager.BIOMETRIC_STATUS_UNKNOWN;
		
		iResult=BiometricManager.from(m_instance).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
		
		return(iResult);
	}
	

    /**
     * Opens the system enrolment screen for strong biometrics or device credential.
     * ACTION_BIOMETRIC_ENROLL exists from API 30 on.
     */
    static void biometricEnroll() {
		Intent				intent = null;

        intent = new Intent (Settings.ACTION_BIOMETRIC_ENROLL);
		
	    intent.putExtra( Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
		
        m_instance.startActivityForResult(intent, REQUEST_CODE_BIOMETRICS_ENROLL);
	}

    /**
     * Launches BiometricActivity for a result under REQUEST_CODE_BIOMETRICS_AUTH, and any failure
     * to start it is swallowed.
     */
    static void biometricAuth() {
		Intent				intent = null;

        try {
            intent = new Intent (m_instance, BiometricActivity.class);
			
            m_instance.startActivityForResult(intent, REQUEST_CODE_BIOMETRICS_AUTH);
			
        } catch (Exception e) {}
	}
	
	

    /***************************************************************************
     * Methoden für Geräteinformationen
     ***************************************************************************/
	
	
    public static String ptGetDeviceId() {
		String                     sAndroidId;
				
        // Since Android 8, ANDROID_ID is scoped to the app signing key and the user, so it is
        // stable per installation context, not per device.
        sAndroidId = Settings.Secure.getString(m_instance.getContentResolver(), Settings.Secure.ANDROID_ID);

        return(sAndroidId);
    }
	
	
    public static String getBuildAbi() {
        return(Build.CPU_ABI);
    }
	
	
    public static String getBuildFingerprint() {
        return(Build.FINGERPRINT);
    }
	
	
    public static String getBuildDevice() {
        return(Build.DEVICE);
    }
	
	
    public static String getBuildDisplay() {
        return(Build.DISPLAY);
    }
	
	
    public static String getBuildId() {
        return(Build.ID);
    }
	
	
    public static String getBuildManufacturer() {
        return(Build.MANUFACTURER);
    }
	
	
    public static String getBuildProduct() {
        return(Build.PRODUCT);
    }
	

    public static String getBuildFirmware() {
        // Build.getRadioVersion returns null when the baseband version is not known.
        return(Build.getRadioVersion());
    }
	

    /**
     * Returns the manual brightness setting, normally 0 to 255, or -1 when the setting is absent.
     */
    static int getScreenBrightness () {
	    int                 iResult;

        iResult = Settings.System.getInt(m_instance.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		
	    return iResult;
	}
	
	
	/***************************************************************************
     * Methode für Standortbestimmung
     ***************************************************************************/
	  
	protected void setLocation(Location pLocation) {  
		        // Stores the value even when it is null, but only a non-null location is sent to
		        // native code. The coordinates are sent as Double.toString strings, such as
		        // "49.0".
		        standort = pLocation;
				
				if (pLocation != null) {  
                 Log.i(APPTAG, "setLocation lat="+Double.toString(standort.getLatitude())+" lon="+Double.toString(standort.getLongitude()));
				 PtJavaNativeMethods.processStandort (Double.toString(standort.getLatitude()), Double.toString(standort.getLongitude()));  
		}  
	}	
	
	
	/**
	 * The back key is reported to native code, and the default handling still runs afterwards.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent msg) {
        Log.d("meineapp", "onKeyDown");
	    
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
			    PtJavaNativeMethods.backButton();
                break;

        }

		return super.onKeyDown(keyCode, msg);
		
	}
	
	
    
    /**
     * Set by registerSmsReceiver and checked by unregisterSmsReceiver so that it never unregisters
     * a receiver it never added.
     */
    private static boolean smsBroadcastRegistered = false;
	
	
    /**
     * Returns true only for ConnectionResult.SUCCESS. A recoverable error shows the Play Services
     * dialog, and any other error finishes the activity.
     */
    private boolean checkPlayServices() {
        int 					resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_GCM).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
	
	
	/**
	 * Most cases look only at the first grant result and report "allowed" or "denied" under the
	 * permission native code asked for; an empty array (a cancelled prompt) counts as denied.
	 * Location instead accepts the first granted entry among fine and coarse.
	 */
	@SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults){
        boolean 		            hasPermissions = false;
		String                      szGranted = "";
		
		
		switch(pRequestCode){
			case REQUEST_APP_PERMISSION_SMS:
				if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PtJavaNativeMethods.processPermission(SMS_PERMISSION, "allowed");
              	    
				} else {
	                 PtJavaNativeMethods.processPermission(SMS_PERMISSION, "denied");
                }
									  
				break;

			case REQUEST_APP_PERMISSION_NFC:
				if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PtJavaNativeMethods.processPermission(NFC_PERMISSION, "allowed");
              	    
				} else {
	                 PtJavaNativeMethods.processPermission(NFC_PERMISSION, "denied");
                }
									  
				break;
				
            case REQUEST_APP_PERMISSION_CAMERA:
				if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PtJavaNativeMethods.processPermission(CAMERA_PERMISSION, "allowed");

				} else {
	                 PtJavaNativeMethods.processPermission(CAMERA_PERMISSION, "denied");
                }
									  
				break;

            case REQUEST_APP_PERMISSION_READ_MEDIA_IMAGES:
				if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PtJavaNativeMethods.processPermission(READ_MEDIA_IMAGES_PERMISSION, "allowed");

				} else {
	                 PtJavaNativeMethods.processPermission(READ_MEDIA_IMAGES_PERMISSION, "denied");
                }

				break;

            // Reported under the key that native code asked for, not POST_NOTIFICATIONS.
            case REQUEST_APP_PERMISSION_PUSH:
				if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PtJavaNativeMethods.processPermission(PUSH_PERMISSION, "allowed");

				} else {
	                 PtJavaNativeMethods.processPermission(PUSH_PERMISSION, "denied");
                }

				break;

			// The last GPS fix is looked up only when the location manager is first created. On
			// later grants sLocation starts null, so the GPS branch passes null to setLocation,
			// which clears standort without a native callback.
			case REQUEST_APP_PERMISSION_LOCATION:
		        // If request is cancelled, the result arrays are empty.
		        for(int i = 0; i < pPermissions.length; i++){
			        if(pGrantResults[i] == PackageManager.PERMISSION_GRANTED){
						
		                hasPermissions = true;
						szGranted = pPermissions[i];
				        break;
					}
		        }
						
		        if (hasPermissions) {
					Location   sLocation = null;
					
				    // Wenn der locationManager nicht schon einmal verwendet wurde, dann setzen
				    if (locationManager==null) {
						
					    locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
					    sLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					
                    
                    // Define a listener that responds to location updates. It replaces the listener of
                    // an earlier grant.
				    if (locationListener != null) locationManager.removeUpdates(locationListener);
				    PtLocationListener sListener = new PtLocationListener();
				    locationListener = sListener;
							
					// A coarse-only grant uses the fused provider (API 31 and later), with a
					// fallback fix from it. Both branches ask for updates at most every 5000 ms
					// and 10 m.
					if (szGranted.equals(LOCATION_COARSE_PERMISSION)) {
						if (sLocation==null)
						    sLocation = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
									
			    		setLocation (sLocation);
									
				        // Register the listener with the Location Manager to receive location updates
                        locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 5000, 10, sListener);
									
					} else {
			    		setLocation (sLocation);
									
                        // Register the listener with the Location Manager to receive location updates
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, sListener);
					}
					
                } else {
					// No entry was granted, so szGranted is still "" and the denial is reported
					// with an empty permission name.
					PtJavaNativeMethods.processPermission(szGranted, "denied");
					
				}

                break;
				
            case REQUEST_APP_PERMISSION_STORAGE:
				if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                PtJavaNativeMethods.processPermission(STORAGE_PERMISSION, "allowed");
              	    
				} else {
	                 PtJavaNativeMethods.processPermission(STORAGE_PERMISSION, "denied");
                }
									  
				break;
		
            // Reported under STORAGE_PERMISSION, the same key as REQUEST_APP_PERMISSION_STORAGE.
            case REQUEST_APP_PERMISSION_EXTSTORAGE:
				if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PtJavaNativeMethods.processPermission(STORAGE_PERMISSION, "allowed");
              	    
	            } else {
	                 PtJavaNativeMethods.processPermission(STORAGE_PERMISSION, "denied");
                }

				break;
									  
				
            case REQUEST_APP_PERMISSION_RECAUDIO:
				if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PtJavaNativeMethods.processPermission(RECAUDIO_PERMISSION, "allowed");
              	    
	            } else {
	                 PtJavaNativeMethods.processPermission(RECAUDIO_PERMISSION, "denied");
                }

				break;
									  
		}
    }

	
	/**
	 * Routed through checkPermission, so native code hears "allowed" or "denied" immediately or
	 * after the forced prompt.
	 */
	private void askNotificationPermission() {
		checkPermission(PUSH_PERMISSION, "");
	}
	
	
	/**
	 * Returns 1 if the device has an NFC adapter and 0 otherwise, regardless of whether it is
	 * switched on.
	 */
	public static int hasNfcAdapter () {
        int			sNfcAdapterVorhanden = 0;
		
		NfcManager  sNfcManager = (NfcManager) m_instance.getSystemService(Context.NFC_SERVICE);
		NfcAdapter  sNfcAdapter = sNfcManager.getDefaultAdapter();
		
		if (sNfcAdapter != null)
            sNfcAdapterVorhanden = 1;
		
		return(sNfcAdapterVorhanden);
	}
	
	
	/**
	 * Returns 1 when the adapter is on, 0 when it is off and -1 when there is none.
	 */
	public static int nfcAdapterAktiviert () {
        int			sNfcAdapterAktiv = 0;
		
		NfcManager  sNfcManager = (NfcManager) m_instance.getSystemService(Context.NFC_SERVICE);
		NfcAdapter  sNfcAdapter = sNfcManager.getDefaultAdapter();
		
		if (sNfcAdapter != null) {
			if (sNfcAdapter.isEnabled()) 
                sNfcAdapterAktiv = 1;
		} else
            sNfcAdapterAktiv = -1;
		
		return(sNfcAdapterAktiv);
	}
	
	
	public static int hasNfcFeature () {
		int             iHasNfc = 0;
		
		
		if (m_instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			iHasNfc = 1;
		}
		
		return(iHasNfc);
	}
	
	
	/**
	 * NFC is a normal permission, granted at install when declared, so this returns 1 unless it is
	 * missing from the manifest.
	 */
	public static int nfcPermissionGranted () {
		int                     iHasPermission = 0;

		if (m_instance.checkSelfPermission(NFC_PERMISSION)==PackageManager.PERMISSION_GRANTED)
            iHasPermission = 1;
		
		return(iHasPermission);
	}
	


    /**
     * @return PendingIntent for NFC card
     * this opens app when a NFC card is detected nearby
     */
    private PendingIntent getPendingIntent() {
        // SINGLE_TOP delivers tag intents to onNewIntent of the running activity instead of
        // stacking a new one. From API 31 the intent must be mutable so that the system can add
        // the tag extras.
        Intent mfIntent = new Intent(this, getClass());
        mfIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getActivity(this, 0, mfIntent, flags);
    }

    /**
     * Enables Foreground tag dispatch
     * this enables priority for this activity when any tag is detected nearby
     */
    private void enableNfcForegroundDispatch() {
		// Must be called while the activity is resumed. The tech list holds two alternatives, so
		// tags supporting NfcA or IsoDep are dispatched here.
		Log.i ("PTAPP", "enableNfcForegroundDispatch (1)");
	    if (nfcAdapter!=null) {
			Log.i ("PTAPP", "enableNfcForegroundDispatch (2)");
			
			IntentFilter[] intentFilters = new IntentFilter[]{};
			String[][] techList = new String[][]{ new String[]{ NfcA.class.getName() },
													   new String[]{ IsoDep.class.getName()	}};
			PendingIntent mfIntent = getPendingIntent();
			nfcAdapter.enableForegroundDispatch(this, mfIntent, intentFilters, techList);
		}
    }

    /**
     * Disables Foreground tag dispatch
     */
    private void disableNfcForegroundDispatch() {
		// Must be called before the activity leaves the resumed state, which is why onPause calls
		// it before super.onPause.
		Log.i ("PTAPP", "disableNfcForegroundDispatch (1)");
	    if (nfcAdapter!=null) {
			Log.i ("PTAPP", "disableNfcForegroundDispatch (2)");
		    nfcAdapter.disableForegroundDispatch(this);
		}
    }


}
