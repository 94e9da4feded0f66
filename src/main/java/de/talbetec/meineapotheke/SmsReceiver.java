/*
 * Broadcast receiver whose onReceive has an empty body, so each delivered intent is accepted and
 * dropped without effect.
 */
package de.talbetec.meineapotheke;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = false;
    private final static String TAG = "SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
