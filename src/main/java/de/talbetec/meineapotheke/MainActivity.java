/*
 * Runs a camera scanner and returns what it reads to the calling activity as its result. onCreate
 * reads the wanted formats and a prescription limit from the starting intent. It then builds a
 * BarcodeDetector fed by a CameraSource, and each batch of detections is handled on the UI thread.
 * In general mode the first code ends the activity with its text and format name. In prescription
 * mode, DataMatrix codes carrying JSON "urls" are collected without duplicates and returned as a
 * JSON list. onPause releases the camera and onResume rebuilds it.
 */
package de.talbetec.meineapotheke;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView barcodeText;
    private String barcodeData;
    private SurfaceView surfaceView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Request code sent with the camera permission request; onRequestPermissionsResult ignores
     * results with any other code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    /**
     * True only when SCAN_FORMATS is exactly "DATA_MATRIX". It chooses between collecting
     * prescriptions and returning the first code of any allowed format.
     */
    boolean bOnlyPrescriptions;

    /**
     * Distinct prescription URLs in scan order. It is static, but onCreate gives it a new empty
     * list for every created activity, including the restart after a permission grant.
     */
    private static ArrayList<String> arrPrescriptions;
    private ToneGenerator toneGen1;
    private Vibrator vibrator;
    private TextView lbNumPrescriptions;
    private Button btFinish;
    private ImageView imvCheckmark;
    private int displayHeight;
    private int displayWidth;
    private Button btCancel;
    /**
     * Set by the first exitWithBarcode call, so frames detected before finish takes effect return
     * no second result.
     */
    private boolean bCodeErkannt = false;

    public static final String ScanFormats = "SCAN_FORMATS";

    /**
     * Bit mask of Barcode format constants for the detector, filled by setScanMode; in
     * prescription mode it stays 0.
     */
    private int iFormats = 0;

    String debugStr = "";
    int MaxPrescriptions = 0;

    /**
     * Intent extra key under which the caller passes the prescription limit as a decimal string.
     */
    public static final String sMaxPrescriptions = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayHeight = displayMetrics.heightPixels;
        displayWidth = displayMetrics.widthPixels;
        setContentView(R.layout.activity_main);
        toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        imvCheckmark = findViewById(R.id.imvCheckmark);
        imvCheckmark.setVisibility(View.INVISIBLE);
        surfaceView = findViewById(R.id.camera_view);
        barcodeText = findViewById(R.id.barcode_text);
        barcodeText.setText("Bitte zentrieren Sie den Barcode mit Hilfe des Fadenkreuzes und halten Sie die Kamera dabei m\u00f6glichst ruhig. ");
        lbNumPrescriptions = findViewById(R.id.lbNumPrescriptions);
        lbNumPrescriptions.setZ(999);
        lbNumPrescriptions.setGravity(Gravity.CENTER);
        lbNumPrescriptions.setVisibility(View.GONE);
        btFinish = findViewById(R.id.btFinish);
        btFinish.setVisibility(View.GONE);
        btFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithPrescriptions();
            }
        });


       btCancel = findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitCancel();
            }
        });

        arrPrescriptions = new ArrayList<String>();
        lbNumPrescriptions.setText(String.valueOf(arrPrescriptions.size()));

        Intent intent = getIntent();
        // The SCAN_FORMATS extra must be present, because setScanMode calls equals and contains on
        // it.
        String formats = intent.getStringExtra(ScanFormats);
        setScanMode(formats);
        // The limit extra must hold a decimal integer, or Integer.valueOf throws. With "3" the
        // scan ends after the third distinct prescription; with "0" the first appended one already
        // ends it.
        MaxPrescriptions = Integer.valueOf(intent.getStringExtra(sMaxPrescriptions));

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            // When permission is missing, cameraSource stays null here and onResume builds the
            // detector and camera anyway. surfaceCreated then starts the camera only once
            // permission is granted.
            initialiseDetectorsAndSources();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }

    }

    /**
     * Restarts the activity once the camera permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }

        // Once permission is granted, the activity starts again with the same intent, which takes
        // over the caller's result, and finishes, so onCreate runs with the camera allowed. If
        // permission is denied, nothing happens and no camera is started.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.w("onRequestPermissionsResult", "permission granted!");
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();
        }
    }

    /**
     * Only the exact string "DATA_MATRIX" selects prescription mode. Any other string is searched
     * for each name: "EAN_13,QR_CODE" gives EAN_13 | QR_CODE, and "DATA_MATRIX,QR_CODE" reads
     * DataMatrix as a plain barcode.
     */
    private void setScanMode(String formats) {
        Log.i("ptappx", "formats=" + formats);
        if (formats.equals("DATA_MATRIX")) {
            bOnlyPrescriptions = true;
        } else {
            bOnlyPrescriptions = false;
            iFormats = 0;
            btFinish.setVisibility(View.GONE);
            lbNumPrescriptions.setVisibility(View.GONE);
            if (formats.contains("CODE_39")) iFormats |= Barcode.CODE_39;
            if (formats.contains("CODABAR")) iFormats |= Barcode.CODABAR;
            if (formats.contains("EAN_13")) iFormats |= Barcode.EAN_13;
            if (formats.contains("EAN_8")) iFormats |= Barcode.EAN_8;
            if (formats.contains("DATA_MATRIX")) iFormats |= Barcode.DATA_MATRIX;
            if (formats.contains("QR_CODE")) iFormats |= Barcode.QR_CODE;
        }
    }

    /**
     * This runs from onCreate and from onResume when there is no camera source, because onPause
     * releases the camera source and it must be built again.
     */
    private void initialiseDetectorsAndSources() {

        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(iFormats)
                .build();

        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        // The callback of an earlier build is replaced, not kept beside the new one.
        surfaceView.getHolder().removeCallback(surfaceCallback);
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {

                    // Checked again because this builder also runs from onResume before any grant;
                    // without permission the camera is not started and the request is repeated.
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (cameraSource != null) cameraSource.stop();
            }
        };
        surfaceView.getHolder().addCallback(surfaceCallback);


        // receiveDetections runs on the detector's worker thread for each processed frame, so all
        // view and state work is posted to the UI thread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Frames without codes are ignored; a frame with several codes is handled by its
                // first entry only.
                if (barcodes.size() != 0) {

                    barcodeText.post(new Runnable() {
                        @Override
                        public void run() {

                            if (bOnlyPrescriptions) {

                                if (barcodes.valueAt(0).format == Barcode.DATA_MATRIX) {

                                    try {
                                        barcodeData = barcodes.valueAt(0).displayValue;

                                        byte arr1[] = barcodeData.getBytes("UTF8");
                                        if (arr1.length > 0) {
                                            // arr1[0] = Gruppentrennzeichen
                                            Log.i("ptapp", "Sonderzeichen " + byteToHex(arr1[0]));

                                            // Drops a leading 0x1d byte before parsing, so a
                                            // payload of 0x1d followed by {"urls":[...]} becomes
                                            // just the JSON object.
                                            if (byteToHex(arr1[0]).equals("1d")) {
                                                barcodeData = barcodeData.substring(1);
                                            }
                                        }
                                        // A payload that is not JSON leaves json null. The call on
                                        // it below then throws outside the inner handler and lands
                                        // in the outer catch, so the code is only logged and
                                        // scanning goes on.
                                        JSONObject json = null;
                                        try {
                                            json = new JSONObject(barcodeData);
                                        } catch (JSONException e1) {
                                            json = null;
                                        }

                                        JSONArray array;
                                        try {
                                            // getJSONArray throws when "urls" is missing or not an
                                            // array, and the empty catch then lets the code be
                                            // ignored.
                                            array = json.getJSONArray("urls");
                                            if (array != null) {
                                                int len = array.length();
                                                // With several URLs, the code replaces everything
                                                // scanned so far: the list is cleared, all URLs are
                                                // appended and the scan ends at once. A single URL
                                                // is added to earlier ones, and the limit in
                                                // appendPrescription decides the end.
                                                if (len > 1) {
                                                    arrPrescriptions.clear();
                                                }
                                                for (int i = 0; i < len; i++) {
                                                    appendPrescription(array.optString(i));
                                                }
                                                if (len > 1) {
                                                    exitWithPrescriptions();
                                                }
                                            }

                                        } catch (JSONException e1) {
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {

                                String code = barcodes.valueAt(0).displayValue;
                                int format = barcodes.valueAt(0).format;
                                exitWithBarcode(code, format);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Formats one byte as two lowercase hex digits. Masking with 0x0f keeps indices in 0..15 even
     * for negative bytes: 0x1d gives "1d", and (byte) -1 sign-extends to all ones, giving "ff".
     */
    public static String byteToHex(byte b) {
        // Returns hex String representation of byte b
        char hexDigit[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'
        };
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
        return new String(array);
    }

    /**
     * A 150 ms tone, played for each appended prescription and before returning a single barcode.
     */
    protected void playSound() {
        Log.e("ptapp", "playSound() <------------------------------");
        toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground; the null tells
        // onResume to build a new detector and source.
        cameraSource.release();
        cameraSource = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraSource == null) initialiseDetectorsAndSources();
    }

    /**
     * Adds code only if no equal string is listed, so the same DataMatrix seen in frame after
     * frame counts once. Each new entry shows the counter and Finish button, gives feedback and
     * ends the scan once the size reaches MaxPrescriptions.
     */
    public void appendPrescription(String code) {

        // check for duplicates
        boolean bAppended = true;
        for (String aprescription : arrPrescriptions) {
            if (aprescription.equals(code)) {
                bAppended = false;
                break;
            }
        }
        if (bAppended) {
            lbNumPrescriptions.setVisibility(View.VISIBLE);
            btFinish.setVisibility(View.VISIBLE);
            arrPrescriptions.add(code);
            audiovisualFeedback();
            if (arrPrescriptions.size() >= MaxPrescriptions) {
                exitWithPrescriptions();
            }
        }
    }

    /**
     * Starts the checkmark near the screen centre and animates it over 750 ms to the counter while
     * shrinking it to nothing, then vibrates, beeps and shows the new count. On a 1080 by 2340
     * pixel screen it starts at x 412, y 1042.
     */
    private void audiovisualFeedback() {
        imvCheckmark.setVisibility(View.VISIBLE);
        imvCheckmark.setX(displayWidth / 2 - 128);
        imvCheckmark.setY(displayHeight / 2 - 128);
        imvCheckmark.setScaleX(1.0f);
        imvCheckmark.setScaleY(1.0f);
        PropertyValuesHolder movementHolder1 = PropertyValuesHolder.ofFloat("x", lbNumPrescriptions.getX());
        PropertyValuesHolder movementHolder2 = PropertyValuesHolder.ofFloat("y", lbNumPrescriptions.getY());
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 0f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 0f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(imvCheckmark, movementHolder1, movementHolder2, scaleXHolder, scaleYHolder);
        objectAnimator.setDuration(750);
        objectAnimator.start();
        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        playSound();
        lbNumPrescriptions.setText(String.valueOf(arrPrescriptions.size()));
    }

    /**
     * Returns the collected URLs as a JSON string such as {"prescriptions":["a","b"]} under
     * SCANNED_PRESCRIPTIONS, with DATA_MATRIX as the format. It is reached from Finish, from the
     * limit or from a code with several URLs.
     */
    private void exitWithPrescriptions() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray(arrPrescriptions);
        try {
            json.put("prescriptions", array);
        } catch (JSONException e) {
        }

        Intent intent = new Intent();
        intent.putExtra("SCANNED_PRESCRIPTIONS", json.toString());
        intent.putExtra("SCAN_RESULT_FORMAT", "DATA_MATRIX");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns one decoded code as SCAN_RESULT, with its format name as SCAN_RESULT_FORMAT, and
     * beeps before finishing. A format not listed below is only logged, and the result then
     * carries an empty format name.
     */
    private void exitWithBarcode(String code, int BarcodeFormat) {

        if (bCodeErkannt) return;
        bCodeErkannt = true;
        String sCodeFormat = "";

        switch (BarcodeFormat) {
            case Barcode.DATA_MATRIX:
                sCodeFormat = "DATA_MATRIX";
                break;
            case Barcode.CODE_39:
                sCodeFormat = "CODE_39";
                break;
            case Barcode.CODABAR:
                sCodeFormat = "CODABAR";
                break;
            case Barcode.EAN_13:
                sCodeFormat = "EAN_13";
                break;
            case Barcode.EAN_8:
                sCodeFormat = "EAN_8";
                break;
            case Barcode.QR_CODE:
                sCodeFormat = "QR_CODE";
                break;
            default:
                Log.w("MainActivityBarcode", "Barcode-Format nicht in Pr\u00fcfung enthalten!");
        }

        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", code);
        intent.putExtra("SCAN_RESULT_FORMAT", sCodeFormat);

        playSound();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void exitCancel() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
