/*
 * Shows a system biometric prompt as soon as the activity is created, reports the outcome to the
 * native side through PtJavaNativeMethods, and then closes itself. Success sends an empty string
 * to processBiometricAuth. A cancel or other error sends a non-empty text, and a lockout goes to
 * processBiometricAuthTooManyTries. Every reported outcome is followed by finish(). Callbacks run
 * on a single-thread executor that the activity owns and shuts down in onDestroy.
 */
package de.talbetec.meineapotheke;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BiometricActivity extends AppCompatActivity {
    private static final String TAG = "PTAPP-BIOMETRICACTIVITY";
    private static final boolean DEBUG = false;
    /**
     * This counter is static, so all instances share it; onCreate resets it to zero before each
     * prompt.
     */
    private static int iErrorCount;
    /**
     * BiometricPrompt delivers its callbacks on this executor, not on the main thread, so UI work
     * inside a callback has to go through runOnUiThread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.biometrics_activity);
        iErrorCount = 0;
        prompt();
    }

    private void prompt() {
        // Allowing device credentials lets the user fall back to the device PIN, pattern or
        // password instead of a biometric match.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometrischer-Login für die Meine Apotheke App")
                .setSubtitle("Loggen sie sich mit Hilfe des biometrischen Berechtigungsnachweises ein")
                .setDeviceCredentialAllowed(true)
                .build();

        BiometricPrompt prompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // The count goes up before the switch, so every error, including a user cancel,
                // moves toward the limit checked below.
                iErrorCount++;
                String msg = "BiometricActivity.onAuthenticationError errorCode:" + String.valueOf(errorCode);
                switch (errorCode) {
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                    case BiometricPrompt.ERROR_USER_CANCELED:
                        PtJavaNativeMethods.processLogmsg(msg + " Cancel-Button vom Benutzer betätigt", "INFO");
                        // Benutzer hat den CANCEL-Button gedrückt
                        PtJavaNativeMethods.processBiometricAuth("Abbruch durch Benutzer");
                        // zurück zur App
                        finish();
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT:
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        // zu viele falsche Versuche eines biometrischen Zugriffs, Sperre durch das System
                        PtJavaNativeMethods.processBiometricAuthTooManyTries();
                        finish();
                        break;
                    default:
                        PtJavaNativeMethods.processLogmsg(msg + " Fehler:" + errString.toString(), "ERROR");
                        // The prompt is gone, so the error text goes back to the app like a cancel.
                        PtJavaNativeMethods.processBiometricAuth(errString.toString());
                        finish();
                        break;
                }
                // evtl. zu viele Fehler. Return in die App
                if (iErrorCount >= 5) {
                    PtJavaNativeMethods.processBiometricAuthTooManyTries();
                    finish();
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The empty string marks success; the cancel and error paths always pass a
                // non-empty text.
                PtJavaNativeMethods.processBiometricAuth("");
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // TODO MUSS NOCH VERBESSERT WERDEN, ZU am LANGE KEIN FEEDBACK FÜR DEN Benutzer, das er ein falsches Mal den Scan durchgeführt hat
                    }
                });
            }
        });

        // Ab hier wird der Scanvorgang an das Biometrie-API ausgelagert.
        prompt.authenticate(info);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executor's thread once the activity is gone; tasks already submitted may still
        // run to completion.
        executor.shutdown();
    }


}
