/*
 * STAND-IN for the Qt app's native library: a Robolectric shadow of PtJavaNativeMethods (set in
 * robolectric.properties). It records every callback that native code would receive, in order, as
 * "name(arg1, arg2, ...)", and prints it.
 */
package de.talbetec.meineapotheke;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PtJavaNativeMethods.class)
public class ShadowPtJavaNativeMethods {
    private static final List<String> calls = new ArrayList<>();

    private static void record(String name, String... args) {
        String call = name + "(" + String.join(", ", args) + ")";
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("native <- " + call);
    }

    /** The callbacks received so far, oldest first. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
    }

    @Implementation protected static void processStandort(String latitude, String longitude) { record("processStandort", latitude, longitude); }
    @Implementation protected static void processPermission(String name, String result) { record("processPermission", name, result); }
    @Implementation protected static void processPrescriptions(String prescriptionsJson) { record("processPrescriptions", prescriptionsJson); }
    @Implementation protected static void processBiometricAuth(String message) { record("processBiometricAuth", message); }
    @Implementation protected static void processBiometricAuthTooManyTries() { record("processBiometricAuthTooManyTries"); }
    @Implementation protected static void processPushMessage(String message, String erfasst, String event) { record("processPushMessage", message, erfasst, event); }
    @Implementation protected static void processEgkEvent(String eventType, String eventData) { record("processEgkEvent", eventType, eventData); }
    @Implementation protected static void processScancode(String codetext, String format, String location) { record("processScancode", codetext, format, location); }
    @Implementation protected static void processSms(String from, String text) { record("processSms", from, text); }
    @Implementation protected static void processLogmsg(String msg, String level) { record("processLogmsg", msg, level); }
    @Implementation protected static void processSpeech(String alternative1, String alternative2, String alternative3) { record("processSpeech", alternative1, alternative2, alternative3); }
    @Implementation protected static void processSpeechNoSuccess() { record("processSpeechNoSuccess"); }
    /**
     * Here this does nothing but record the call; the entry it leaves is what SecureStorageTest's
     * reported() looks for.
     */
    @Implementation protected static void processWerbeqrcode() { record("processWerbeqrcode"); }
    @Implementation protected static void cardlinkSimulation(String command, String value) { record("cardlinkSimulation", command, value); }
    @Implementation protected static void cancelScan(String code) { record("cancelScan", code); }
    @Implementation protected static void backButton() { record("backButton"); }
}
