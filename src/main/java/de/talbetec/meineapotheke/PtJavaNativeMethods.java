/*
 * Declares the static entry points through which Java code hands events to the native part of the
 * app, each passing its data as strings or taking no arguments. Calls resolve through JNI to a
 * loaded native library, and calling one before that library is loaded throws
 * UnsatisfiedLinkError.
 */
package de.talbetec.meineapotheke;

class PtJavaNativeMethods
{
    // implemented in the native code
    public static native void processStandort(String latitude, String longitude);
    public static native void processPermission(String name, String result);
    public static native void processPrescriptions(String prescriptionsJson);
    public static native void processBiometricAuth(String message);
    public static native void processBiometricAuthTooManyTries();
    /**
     * sendNotification calls this with event "PUSH_WAEHREND_GEOEFFNET" when a push arrives while
     * the activity is visible.
     */
    public static native void processPushMessage(String message, String erfasst, String event);
    public static native void processEgkEvent(String eventType, String eventData);
    public static native void processScancode(String codetext, String format, String location);
    public static native void processSms(String from, String text);
    public static native void processLogmsg(String msg, String level);
    public static native void processSpeech(String alternative1, String alternative2, String alternative3);
    public static native void processSpeechNoSuccess();
    public static native void processWerbeqrcode();
    public static native void cardlinkSimulation(String command, String value);
    public static native void cancelScan(String code);
    public static native void backButton();
}
