/*
 * Tests the scanner flow. PtAndroidJniActivity.scanBarcode starts MainActivity for a result, the
 * scanner is driven by hand, and its result is passed back to the app. The app must then report it
 * to native code or keep it for polling. No camera runs, so detect feeds codes straight into the
 * processor of the scanner's private barcode detector, found by reflection. Each scan keeps the
 * same order: startedScan checks the launch, openScanner builds the scanner from that intent,
 * codes or clicks act on it, and returnResult hands back its result code and intent.
 */
package de.talbetec.meineapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private PtAndroidJniActivity app;

    @Before
    public void startApp() {
        // The camera permission is granted before the app starts, so the scanner opens straight
        // into scanning; the permission test revokes it for itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app = AppHost.start().get();
    }

    private IntentForResult startedScan() {
        // Also takes the started intent off the shadow's queue, so each scan within a test checks
        // its own launch.
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static MainActivity openScanner(IntentForResult started) {
        // setup drives the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(MainActivity.class, started.intent).setup().get();
    }

    /** Plays the camera: hands one detected code to the scanner's detector processor. */
    @SuppressWarnings("unchecked")
    private static void detect(MainActivity scanner, String value, int format) throws Exception {
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        barcode.rawValue = value;
        barcode.format = format;
        SparseArray<Barcode> items = new SparseArray<>();
        items.append(0, barcode);
        // The processor sits in a private field of the detector or of one of its superclasses. The
        // class chain is therefore walked upward until a field of type Detector.Processor is
        // found.
        Object detector = field(scanner, MainActivity.class.getDeclaredField("barcodeDetector"));
        Detector.Processor<Barcode> processor = null;
        for (Class<?> c = detector.getClass(); c != null && processor == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == Detector.Processor.class) processor = (Detector.Processor<Barcode>) field(detector, f);
            }
        }
        // The detections carry one item under key 0 and report the detector as operational.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        AppHost.idle();
    }

    private static Object field(Object owner, Field f) throws IllegalAccessException {
        f.setAccessible(true);
        return f.get(owner);
    }

    private void returnResult(IntentForResult started, MainActivity scanner) {
        // The scanner must already be finishing on its own. Its stored result code and intent are
        // then handed to the app as the answer to the request the app started.
        assertTrue(scanner.isFinishing());
        shadowOf(app).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static List<String> calls() {
        return ShadowPtJavaNativeMethods.calls();
    }

    @Test
    public void barcodeScanReportsTheCodeAndCancelReportsCancel() throws Exception {
        // A code is reported as its value, the format name and an empty third field.
        PtAndroidJniActivity.scanBarcode("EAN_13,QR_CODE", "1");
        IntentForResult started = startedScan();
        MainActivity scanner = openScanner(started);
        detect(scanner, "https://apotheke.example/qr", Barcode.QR_CODE);
        returnResult(started, scanner);
        assertTrue(calls().contains("processScancode(https://apotheke.example/qr, QR_CODE, )"));

        PtAndroidJniActivity.scanBarcode("EAN_13,QR_CODE", "1");
        started = startedScan();
        scanner = openScanner(started);
        // The cancel button must finish the scanner and lead to a cancelScan call.
        scanner.findViewById(R.id.btCancel).performClick();
        returnResult(started, scanner);
        assertTrue(calls().contains("cancelScan()"));
    }

    @Test
    public void prescriptionScanCollectsUrlsSkipsDuplicatesAndEndsAtTheMaximum() throws Exception {
        // With "3" as the second argument, the scan ends by itself after the third distinct url.
        PtAndroidJniActivity.scanBarcode("DATA_MATRIX", "3");
        IntentForResult started = startedScan();
        MainActivity scanner = openScanner(started);
        TextView counter = scanner.findViewById(R.id.lbNumPrescriptions);

        detect(scanner, "\u001d{\"urls\":[\"Task/1\"]}", Barcode.DATA_MATRIX);
        detect(scanner, "{\"urls\":[\"Task/1\"]}", Barcode.DATA_MATRIX);
        detect(scanner, "kein JSON", Barcode.DATA_MATRIX);
        detect(scanner, "{\"urls\":[\"Task/9\"]}", Barcode.QR_CODE);
        detect(scanner, "{\"urls\":[\"Task/2\"]}", Barcode.DATA_MATRIX);
        assertEquals("2", counter.getText().toString());
        assertTrue(!scanner.isFinishing());

        // The third url reaches the maximum, so the scanner finishes without a click. The expected
        // JSON keeps the urls in scan order, with each slash escaped as \/.
        detect(scanner, "{\"urls\":[\"Task/3\"]}", Barcode.DATA_MATRIX);
        returnResult(started, scanner);
        assertTrue(calls().toString(), calls().contains("processPrescriptions({\"prescriptions\":[\"Task\\/1\",\"Task\\/2\",\"Task\\/3\"]})"));
    }

    @Test
    public void prescriptionScanEndsWithFinishOrWithACodeOfSeveralUrls() throws Exception {
        PtAndroidJniActivity.scanBarcode("DATA_MATRIX", "3");
        IntentForResult started = startedScan();
        MainActivity scanner = openScanner(started);
        detect(scanner, "{\"urls\":[\"A\"]}", Barcode.DATA_MATRIX);
        // Finish ends the scan early with the urls collected so far.
        scanner.findViewById(R.id.btFinish).performClick();
        returnResult(started, scanner);
        assertTrue(calls().contains("processPrescriptions({\"prescriptions\":[\"A\"]})"));

        PtAndroidJniActivity.scanBarcode("DATA_MATRIX", "3");
        started = startedScan();
        scanner = openScanner(started);
        detect(scanner, "{\"urls\":[\"A\"]}", Barcode.DATA_MATRIX);
        // A single code holding several urls ends the scan, and only its urls are reported; the
        // earlier A is dropped.
        detect(scanner, "{\"urls\":[\"B\",\"C\"]}", Barcode.DATA_MATRIX);
        returnResult(started, scanner);
        assertTrue(calls().contains("processPrescriptions({\"prescriptions\":[\"B\",\"C\"]})"));
    }

    @Test
    public void cameraGrantedOnFirstLaunchHandsTheCallersResultToTheRestartedScanner() throws Exception {
        // With the permission denied the scanner asks for it. The test answers that request with
        // code 201, granting the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PtAndroidJniActivity.scanBarcode("EAN_13,QR_CODE", "1");
        IntentForResult started = startedScan();
        MainActivity asking = openScanner(started);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        asking.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.isFinishing());

        Intent restart = shadowOf(asking).getNextStartedActivity();
        // The restarted scanner carries FLAG_ACTIVITY_FORWARD_RESULT, so its result goes to the
        // original caller rather than to the scanner that asked.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        MainActivity scanner = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        detect(scanner, "4006381333931", Barcode.EAN_13);
        // Android hands the restarted scanner's result to the caller under the caller's request code.
        assertTrue(scanner.isFinishing());
        shadowOf(app).callOnActivityResult(started.requestCode, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertTrue(calls().contains("processScancode(4006381333931, EAN_13, )"));
    }

    @Test
    public void oldScanIsPolled() throws Exception {
        // The one-argument scanBarcode reports nothing to native code; its outcome is polled
        // instead. The result is -1 while the scan is open, 1 after a code (with its content and
        // format), and 0 after cancel (with empty content).
        PtAndroidJniActivity.scanBarcode("EAN_13");
        assertEquals(-1, PtAndroidJniActivity.getBarcodeResult());
        IntentForResult started = startedScan();
        MainActivity scanner = openScanner(started);
        detect(scanner, "4006381333931", Barcode.EAN_13);
        returnResult(started, scanner);
        assertEquals(1, PtAndroidJniActivity.getBarcodeResult());
        assertEquals("4006381333931", PtAndroidJniActivity.getBarcodeContent());
        assertEquals("EAN_13", PtAndroidJniActivity.getBarcodeFormat());

        PtAndroidJniActivity.scanBarcode("EAN_13");
        started = startedScan();
        scanner = openScanner(started);
        scanner.findViewById(R.id.btCancel).performClick();
        returnResult(started, scanner);
        assertEquals(0, PtAndroidJniActivity.getBarcodeResult());
        assertEquals("", PtAndroidJniActivity.getBarcodeContent());
    }

    @Test
    public void formatsAreMatchedBySubstringAndHexKeepsTwoDigits() throws Exception {
        // The expected iFormats is the bitwise OR of the Barcode constants named in SCAN_FORMATS,
        // and an unrecognised name such as UPC_A gives 0.
        Intent intent = new Intent(app, MainActivity.class).putExtra("SCAN_FORMATS", "EAN_13,QR_CODE").putExtra("0", "1");
        MainActivity scanner = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(Barcode.EAN_13 | Barcode.QR_CODE, field(scanner, MainActivity.class.getDeclaredField("iFormats")));
        intent.putExtra("SCAN_FORMATS", "UPC_A");
        scanner = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(0, field(scanner, MainActivity.class.getDeclaredField("iFormats")));

        // Each byte becomes exactly two lowercase hex digits, so -1 gives "ff", not a
        // sign-extended "ffffffff".
        assertEquals("1d", MainActivity.byteToHex((byte) 0x1d));
        assertEquals("ff", MainActivity.byteToHex((byte) -1));
    }
}
