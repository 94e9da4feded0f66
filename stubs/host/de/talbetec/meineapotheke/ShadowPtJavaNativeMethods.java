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

    @Implementation protected static void processStandort(String fastGps, String slowGps) { record("processStandort", fastGps, slowGps); }
    @Implementation protected static void processPermission(String name, String result) { record("processPermission", name, result); }
    @Implementation protected static void processPrescriptions(String encodedString) { record("processPrescriptions", encodedString); }
    @Implementation protected static void processBiometricAuth(String encodedString) { record("processBiometricAuth", encodedString); }
    @Implementation protected static void processBiometricAuthTooManyTries() { record("processBiometricAuthTooManyTries"); }
    @Implementation protected static void processPushMessage(String push, String collapseKey, String erfasstTimeString) { record("processPushMessage", push, collapseKey, erfasstTimeString); }
    @Implementation protected static void processEgkEvent(String eventType, String eventCode) { record("processEgkEvent", eventType, eventCode); }
    @Implementation protected static void processScancode(String codetext, String format, String location) { record("processScancode", codetext, format, location); }
    @Implementation protected static void processSms(String from, String text) { record("processSms", from, text); }
    @Implementation protected static void processLogmsg(String msg, String decodedMessage) { record("processLogmsg", msg, decodedMessage); }
    @Implementation protected static void processSpeech(String sEncodedInput, String sText, String sResultJSON) { record("processSpeech", sEncodedInput, sText, sResultJSON); }
    @Implementation protected static void processSpeechNoSuccess() { record("processSpeechNoSuccess"); }
    @Implementation protected static void processWerbeqrcode() { record("processWerbeqrcode"); }
    @Implementation protected static void cardlinkSimulation(String url, String qrcode) { record("cardlinkSimulation", url, qrcode); }
    @Implementation protected static void cancelScan(String source) { record("cancelScan", source); }
    @Implementation protected static void backButton() { record("backButton"); }
}
