package de.talbetec.meineapotheke;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Stores the refreshed token under the same key and in the same "Android:" form as
 * PtFcmListenerService.onNewToken.
 */
public class PtInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "[PUSHNOTIFICATION]";
    public static final boolean DEBUG = false;

    /**
     * Called when the InstanceID token is updated; stores the new token in the shared preferences.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("de.talbetec.meineapotheke", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("de.talbetec.meineapotheke.PUSHTOKEN", "Android:" + refreshedToken);
        editor.commit();
    }
}
