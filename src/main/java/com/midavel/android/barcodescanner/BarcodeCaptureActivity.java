/*
 * Runs a one-shot scan: onCreate wires a barcode detector into a camera source that draws on a
 * full-screen surface, and the surface callbacks drive when the camera runs. When the surface
 * appears, the camera starts at once if the permission is held; otherwise the permission is
 * requested and the answer either starts it or ends the activity. The detector's processor posts
 * the first barcode of a frame to the UI thread, where the activity sets its result and finishes.
 * The camera stops with the surface and is released with the detector in onDestroy.
 */
package com.midavel.android.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Shows the camera and returns the first barcode it reads: result {@link CommonStatusCodes#SUCCESS}
 * with the {@link Barcode} under "Barcode". Back, a refused camera permission or a camera that
 * cannot start cancel with no data.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "BarcodeCaptureActivity";
    /**
     * Tags the camera permission request so onRequestPermissionsResult can recognise its answer.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 2;

    private BarcodeDetector detector;
    private CameraSource cameraSource;
    private SurfaceView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        setContentView(preview);

        detector = new BarcodeDetector.Builder(this).build();
        // Detections arrive for each analysed frame, not on the UI thread, so the result is handed
        // over with runOnUiThread before the activity's result is set.
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0) {
                    // Only one barcode leaves the activity; when a frame holds several, the one at
                    // index 0 of the sparse array is taken.
                    final Barcode barcode = barcodes.valueAt(0);
                    // Frames that arrive before finish takes effect can each post a result;
                    // returnBarcode drops all but the first through its isFinishing check.
                    runOnUiThread(() -> returnBarcode(barcode));
                }
            }
        });
        // Building the source does not open the camera; startCamera does that once a surface to
        // draw on exists.
        cameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();
        // The camera is not started here: start needs the surface holder, so it waits for
        // surfaceCreated.
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This runs each time the surface is recreated, so returning to the screen checks the
        // permission again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping here pairs with surfaceCreated, which starts the camera again when the surface
        // comes back.
        cameraSource.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request can come back with empty arrays; that case, a refusal and any
        // other request code all cancel.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            cancel();
        }
    }

    private void startCamera() {
        // A detector that is not yet operational only logs a warning; the camera still starts, and
        // frames simply yield no detections until it is ready.
        if (!detector.isOperational()) {
            Log.w(TAG, "barcode detector not operational yet");
        }
        // The caught RuntimeException covers failures the camera source raises besides
        // IOException, so any failed start cancels instead of crashing.
        try {
            //noinspection MissingPermission
            cameraSource.start(preview.getHolder());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera not started", e);
            cancel();
        }
    }

    private void returnBarcode(Barcode barcode) {
        // Ignores late results once finishing, so the first barcode is the one returned.
        if (isFinishing()) return;
        setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera source before the detector that feeds it.
        cameraSource.release();
        detector.release();
    }
}
