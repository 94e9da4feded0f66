/*
 * Drives one fixed exchange with a contactless card. readEGK connects IsoDep, builds three command
 * APDUs from hex text and sends them strictly in order, judging each reply by its last two status
 * bytes. When the second or third reply ends in 90 00, it is split into tag-length-value groups
 * and logged. Any other reply is logged with a text looked up from its status code. Helper methods
 * convert between hex text such as "0x00 0xA4" and byte arrays.
 */
package de.talbetec.meineapotheke;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sends a fixed SELECT, VERIFY and READ BINARY sequence to an IsoDep card and logs every command
 * and response. VERIFY carries the PIN that the caller hands in.
 */
public class Egk {
    private final static boolean DEBUG = false;

    /**
     * Nothing is returned; results only reach the log. If the tag lacks IsoDep technology,
     * IsoDep.get returns null and only an error is logged. The pin must be non-empty: with no PIN
     * bytes the built string ends in a bare "0x" token, and parsing it throws a
     * NumberFormatException that the IOException handler does not catch.
     */
    public void readEGK(Tag tag, String pin) {
        Log.i( "PTAPP", "readEGK with tag");
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            try {
                isoDep.connect();

                // The PIN bytes are appended in "0xNN" form so that stringCommandToByteArray can
                // parse header and data as one string. The length byte counts the PIN bytes.
                byte[] pinBytes = pin.getBytes();
                // For example, a PIN "12" gives the bytes 0x31 0x32 and the command "0x00 0x20
                // 0x00 0x00 0x02 0x31 0x32".
                String apduVerifyPin = "0x00 0x20 0x00 0x00 "+String.format("0x%02X ", pinBytes.length)+bytesToHexString(pinBytes, true, true);

                // SELECT
                byte[] command1_a = stringCommandToByteArray("0x00 0xA4 0x04 0x0C 0x06 0xD2 0x76 0x00 0x00 0x01 0x02");

                // VERIFY PIN
                byte[] command1_b = stringCommandToByteArray(apduVerifyPin);

                // READ BINARY
                byte[] command1_c = stringCommandToByteArray("0x00 0xB0 0x8C 0x00 0x00 0x00 0x00");

                Log.i( "PTAPP", "apduVerifyPin='"+apduVerifyPin+"'");
                Log.i( "PTAPP", "EGK-Command command1_a:");
                printByteArray(command1_a);
                // Each transceive runs whether or not the previous reply signalled success, so
                // VERIFY and READ BINARY are still sent after a failed SELECT.
                byte[] response1_a = isoDep.transceive(command1_a);
                if (response1_a != null && response1_a.length >= 2) {
                    Log.i(  "PTAPP", "EGK-Response:");
                    printByteArray(response1_a);
                    // The last two bytes are the status word. The (byte) cast is needed because
                    // 0x90 as an int is 144 while the signed byte holds -112, so without the cast
                    // the comparison would never match.
                    if (response1_a[response1_a.length - 2] == (byte) 0x90 && response1_a[response1_a.length - 1] == 0x00) {
                        Log.i( "PTAPP", "EGK-Command command1_a erfolgreich");
                    } else {
                        // The whole reply is turned into hex without spaces, so a text is found
                        // only when the reply is exactly the two status bytes, such as "6982". A
                        // reply that also carries data gives an empty text.
                        Log.e( "PTAPP", "EGK Fehler beim Lesen der Daten, Fehlercode: " + bytesToHexString(response1_a, false,false) + " | " + getEgkFehlertext(bytesToHexString(response1_a, false, false)));
                    }
                }
                else {
                    Log.e( "PTAPP", "EGK response nicht valide");
                }

                Log.i( "PTAPP", "EGK-Command command1_b:");
                printByteArray(command1_b);
                byte[] response1_b = isoDep.transceive(command1_b);
                if (response1_b != null && response1_b.length >= 2) {
                    Log.i(  "PTAPP", "EGK-Response:");
                    printByteArray(response1_b);
                    // On success the full reply, including the trailing 90 00, goes to
                    // processResponseData, which parses those two bytes like any other group. For
                    // example, a reply of just 90 00 logs tag 90 with an empty value.
                    if (response1_b[response1_b.length - 2] == (byte) 0x90 && response1_b[response1_b.length - 1] == 0x00) {
                        // Erfolgreich
                        processResponseData(response1_b);
                    } else {
                        Log.e( "PTAPP", "EGK Fehler beim Lesen der Daten, Fehlercode: " + bytesToHexString(response1_b, false,false) + " | " + getEgkFehlertext(bytesToHexString(response1_b, false, false)));
                    }
                }
                else {
                    Log.e( "PTAPP", "EGK response nicht valide");
                }

                Log.i( "PTAPP", "EGK-Command command1_c:");
                printByteArray(command1_c);
                byte[] response1_c = isoDep.transceive(command1_c);
                if (response1_c != null && response1_c.length >= 2) {
                    Log.i(  "PTAPP", "EGK-Response:");
                    printByteArray(response1_c);
                    if (response1_c[response1_c.length - 2] == (byte) 0x90 && response1_c[response1_c.length - 1] == 0x00) {
                        // Erfolgreich
                        processResponseData(response1_c);
                    } else {
                        Log.e( "PTAPP", "EGK Fehler beim Lesen der Daten, Fehlercode: " + bytesToHexString(response1_c, false,false) + " | " + getEgkFehlertext(bytesToHexString(response1_c, false, false)));
                    }
                }
                else {
                    Log.e( "PTAPP", "EGK response nicht valide");
                }
                // Reached only when all three transceive calls returned without an exception.
                isoDep.close();
            } catch (IOException e) {
                // An IOException from connect or any transceive stops the remaining commands; the
                // connection is closed all the same.
                Log.e( "PTAPP", "readEGK with exception");
                e.printStackTrace();
                try { isoDep.close(); } catch (IOException eClose) { }
            }
        }
        else {
            Log.e( "PTAPP", "egk IsoDep ist not available");
        }
    }

    /**
     * Formats each byte as two uppercase hex digits, so the signed byte -126 appears as 82. For
     * example, {0x6A, 0x82} gives "6A82" without spaces, "6A 82" with spaces, and "0x6A 0x82" with
     * spaces and prefix. With the prefix but no spaces, only the first byte gets "0x".
     */
    private String bytesToHexString(byte[] bytes, boolean withSpaces, boolean with0x) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            if (withSpaces)
                hexString.append(String.format("%02X ", b));
            else
                hexString.append(String.format("%02X", b));
        }
        // optional jedem Byte ein "0x" voranstellen
        String sValue = hexString.toString().trim();
        if (with0x == true) {
            sValue = sValue.replace(" ", " 0x");
            sValue = "0x" + sValue;
        }

        return sValue;
    }

    private void printByteArray(byte[] byteArray) {
        String sMsg = "byte[] = "+bytesToHexString(byteArray, true, false);
        Log.i("PTAPP",sMsg);
    }


    /**
     * Reads the reply as repeated groups of one tag byte, one length byte and that many value
     * bytes, until the array ends. Value bytes are logged as text in the default charset. A lone
     * last byte, a tag without its length, is not read.
     */
    void processResponseData(byte[] data) {
        int index = 0;
        while (index + 1 < data.length) {
            byte tag = data[index++];
            // For example, 0x82 is -126 as a signed byte but 130 after masking.
            int length = data[index++] & 0xFF; // Mask length byte to get unsigned value
            // If the length runs past the end of the array, copyOfRange pads the missing bytes
            // with zeros, and the next loop test ends the parse.
            byte[] value = Arrays.copyOfRange(data, index, index + length);
            index += length;

            // Log the tag and value
            Log.i("PTAPP", "Tag: " + String.format("%02X", tag) + ", Value: " + new String(value));
        }
    }

    /**
     * Splits on single spaces and drops the first two characters of each token, so every token
     * must be a two-character prefix plus hex digits, like "0xA4". An empty token from a double
     * space makes substring throw. Values above 0x7F wrap when cast: 0xA4 (164) becomes -92, the
     * same bit pattern sent to the card.
     */
    byte[] stringCommandToByteArray(String stringCommand) {
        String[] strValues = stringCommand.split(" ");
        byte[] byteArray = new byte[strValues.length];
        for (int i = 0; i < strValues.length; i++) {
            int parsedValue = Integer.parseInt(strValues[i].substring(2), 16);
            byteArray[i] = (byte) parsedValue;
        }

        return byteArray;
    }

    /**
     * Compares the trimmed code exactly and case-sensitively against uppercase hex, which is what
     * bytesToHexString produces; any code not listed returns an empty string.
     */
    String getEgkFehlertext(String sErrorcode) {
        sErrorcode = sErrorcode.trim();
        if(sErrorcode.equals("9000")) return "NoError - erfolgreiche Leseoperation";
        if(sErrorcode.equals("6282")) return "EndOfRecordWarning - mittels Ne mehr Daten angefordert, als vorhanden sind";
        if(sErrorcode.equals("6281")) return "CorruptDataWarning - möglicherweise sind Antwortdaten korrupt";
        if(sErrorcode.equals("6700")) return "WrongLength - Falsche Rekordlänge";
        if(sErrorcode.equals("6A82")) return "FileNotFound - per shortFieldIdentifier adressiertes EF nicht gefunden";
        if(sErrorcode.equals("6986")) return "NoCurrentEF - es ist kein EF ausgewählt";
        if(sErrorcode.equals("6982")) return "SecurityStatusNotSatisfied - Zugriffsregel nicht erfüllt";
        if(sErrorcode.equals("6981")) return "WrongFileType - ausgewähltes EF ist nicht strukturiert";
        if(sErrorcode.equals("6A83")) return "RecordNotFound - Listenelement recordNumber existiert nicht";
        if(sErrorcode.equals("6700")) return "WrongLength - Die Anzahl der angeforderten Daten übersteigt die Puffergröße";
        return "";
    }
}
