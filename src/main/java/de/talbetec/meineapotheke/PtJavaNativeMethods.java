package de.talbetec.meineapotheke;

/**
 * Entry points implemented in the native library. Calling one before that library is loaded throws
 * UnsatisfiedLinkError. Renaming a method, changing its parameters or moving the class breaks the
 * link to its native implementation.
 */
class PtJavaNativeMethods
{
    // implemented in the native code
    public static native void processStandort(String fastGps, String slowGps);
    public static native void processPermission(String name, String result);
    public static native void processPrescriptions(String encodedString);
    public static native void processBiometricAuth(String encodedString);
    public static native void processBiometricAuthTooManyTries();
    public static native void processPushMessage(String push, String collapseKey, String erfasstTimeString);
    public static native void processEgkEvent(String eventType, String eventCode);
    public static native void processScancode(String codetext, String format, String location);
    public static native void processSms(String from, String text);
    public static native void processLogmsg(String msg, String decodedMessage);
    public static native void processSpeech(String sEncodedInput, String sText, String sResultJSON);
    public static native void processSpeechNoSuccess();
    public static native void processWerbeqrcode();
    public static native void cardlinkSimulation(String url, String qrcode);
    public static native void cancelScan(String source);
    public static native void backButton();
}
