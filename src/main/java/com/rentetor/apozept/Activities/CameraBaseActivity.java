/*
 * Base for screens that scan barcodes from the back camera's live preview, using the
 * android.hardware.Camera API and the Play Services BarcodeDetector. A subclass calls init with
 * its SurfaceView and a barcode format mask, then overrides foundBarcode. The camera starts once
 * the CAMERA permission is granted, either when the surface reports its size or on resume if the
 * surface already exists. It is released on pause. Each preview frame goes to the detector, and
 * the first barcode found in it is reported.
 */
package com.rentetor.apozept.Activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.rentetor.apozept.R;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;
import java.util.List;

public class CameraBaseActivity extends BaseActivity implements SurfaceHolder.Callback {

    String TAG = "CameraBaseActivity";

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    View imageSizedView;

    /**
     * Sensor orientation in degrees of the chosen camera, filled in by findBackFacingCamera.
     */
    int cameraRotation = 0;
    /**
     * Target view size set at the end of the sizing in startCamera: screen width, and a height
     * scaled by the preview aspect ratio.
     */
    int previewWidth;
    int previewHeight;
    /**
     * Barcode format mask for the detector; with 0 no detector or frame callback is installed.
     */
    int barcodes = 0;
    boolean isPreviewRunning = false;
    /**
     * True from Camera.open until stopCamera, so repeated start calls do not open the camera
     * twice.
     */
    boolean startedCamera = false;

    /**
     * Once the user refuses, startCamera stops asking for the lifetime of this instance.
     */
    private boolean deniedPermission = false;
    /**
     * Set while the permission dialog is open, so surface and resume callbacks do not start a
     * second request.
     */
    private boolean askingForPermission = false;
    /**
     * True between surfaceChanged and surfaceDestroyed; onResume starts the camera directly only
     * then.
     */
    private boolean surfaceInitialized = false;

    Camera camera;
    private BarcodeDetector barCodeDetector = null;

    /**
     * Registers this activity for surface callbacks; the camera then starts once surfaceChanged
     * reports a size.
     */
    void init(SurfaceView surfaceView, int barcodes) {
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        this.barcodes = barcodes;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the surface still exists, no new surfaceChanged will come, so the camera starts here.
        // Otherwise the layout's R.id.cameraView is looked up again and the code waits for the
        // surface.
        if (surfaceInitialized) {
            startCamera();
        }
        else {
            // init surface
            surfaceView = (SurfaceView)findViewById( R.id.cameraView );
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    /**
     * Returns the first back-facing camera, or -1 if there is none, and records its sensor
     * orientation in cameraRotation.
     */
    private int findBackFacingCamera() {
        int cameraId = -1;
        // Search for the back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                Log.d(TAG, "Camera found");
                cameraRotation = info.orientation;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Hook for subclasses, called for each preview frame that contains a barcode, so it can fire
     * repeatedly until the camera is stopped.
     */
    protected void foundBarcode(String barcodeText) {
        Log.d(TAG, "foundBarcode" + barcodeText);
    }

    /**
     * Runs in order: permission, open, preview and picture sizes, focus, detector, preview start.
     * Any exception is only logged, leaving whatever was already opened in place.
     */
    protected void startCamera() {
        try {

            // A pending request ends in onRequestPermissionsResult, which calls back here on
            // success.
            if (askingForPermission) {
                return;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (deniedPermission) {
                    return;
                }

                // Request code 1 matches the case handled in onRequestPermissionsResult.
                askingForPermission = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                return;
            }
            // A second call while the camera is open, for example surfaceChanged after onResume
            // already started it, returns here.
            if (!startedCamera) {
                camera = Camera.open(findBackFacingCamera());
                startedCamera = true;
            } else {
                return;
            }

            if (isPreviewRunning) {
                isPreviewRunning = false;
                camera.stopPreview();
            }

            // Rotates only the on-screen preview 90 degrees for portrait; the frame bytes given to
            // the preview callback stay in sensor orientation.
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();

            // screen size
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);

            // get preview size
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            // These locals shadow the fields of the same name; the fields are set further down.
            int previewHeight = 0;
            int previewWidth = 0;
            for (Camera.Size size : sizes) {
                // Keeps the largest area in list order and stops at the first size whose height
                // exceeds the screen width once a candidate exists. Example: a 1080-wide screen
                // with 1280x720, 1920x1080, 2560x1440 keeps 1920x1080 and stops at 2560x1440.
                if (size.height > screenSize.x && previewWidth > 0) {
                    break;
                }

                // check if is bigger as preview?
                if (size.height * size.width > previewHeight * previewWidth) {
                    // take highest
                    previewHeight = size.height;
                    previewWidth = size.width;
                }
            }

            // get picture size
            sizes = camera.getParameters().getSupportedPictureSizes();
            int pictureHeight = 0;
            int pictureWidth = 0;
            // The picture size is simply the largest area offered, with no screen limit.
            for (Camera.Size size : sizes) {
                // check if is bigger as preview?
                if (size.height * size.width > pictureHeight * pictureWidth) {
                    // take highest
                    pictureHeight = size.height;
                    pictureWidth = size.width;
                }
            }

            // check if width is smaller
            if (previewHeight >= previewWidth) {
                // Afterwards previewWidth holds the longer side, the landscape form that
                // setPreviewSize takes.
                int temp = previewWidth;
                previewWidth = previewHeight;
                previewHeight = temp;
            }

            // set preview and picture size
            params.setPreviewSize(previewWidth, previewHeight);
            params.setPictureSize(pictureWidth, pictureHeight);

            // start preview to full width
            this.previewWidth = screenSize.x;
            // Fits the preview to the screen width in portrait, so the height follows the
            // landscape aspect ratio. Example: a 1920x1080 preview on a 1080-wide screen gives
            // 1920 / 1080 * 1080 = 1920.
            this.previewHeight = (int) ((float) previewWidth / (float) previewHeight * (float) screenSize.x);

            // autofocus
            List<String> focusModes = params.getSupportedFocusModes();
            // Prefers continuous picture focus, then continuous video, then single auto focus; if
            // none is offered the camera's default mode stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            camera.setParameters(params);

            // barcodes?
            if (barcodes > 0) {
                // init detector
                barCodeDetector =
                        new BarcodeDetector.Builder(getApplicationContext())
                                .setBarcodeFormats(barcodes)
                                .build();

                // A detector that is not operational is dropped; frames are then ignored, but the
                // preview still runs.
                if (!barCodeDetector.isOperational()) {
                    Log.d(TAG, "BarcodeDetector not operational");
                    barCodeDetector = null;
                } else {
                    Log.d(TAG, "BarcodeDetector operational");
                }

                // init preview callback
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                        // Guards against frames that arrive after stopCamera has cleared the
                        // camera or the detector.
                        if (barCodeDetector != null && CameraBaseActivity.this.camera != null) {
                            Camera.Parameters params = CameraBaseActivity.this.camera.getParameters();
                            int w = params.getPreviewSize().width;
                            int h = params.getPreviewSize().height;

                            // No preview format is set, so frames use the default NV21 layout at
                            // the current preview size.
                            Frame frame = new Frame.Builder()
                                    .setImageData(ByteBuffer.wrap(bytes), w, h, ImageFormat.NV21)
                                    .build();

                            SparseArray<Barcode> barcodes = barCodeDetector.detect(frame);
                            // detect
                            if (barcodes.size() > 0) {
                                // When a frame holds several barcodes, only the first is reported.
                                Barcode barcode = barcodes.valueAt(0);
                                foundBarcode(barcode.rawValue);
                            }
                        }
                    }
                });
            }

            previewCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no camera is open; clearing startedCamera lets the next startCamera run in
     * full.
     */
    protected void stopCamera() {
        if (camera != null) {
            // The callback is removed before release, so no later frame reaches the detector.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            startedCamera = false;
            // startCamera builds a new detector on the next start.
            if (barCodeDetector != null) {
                barCodeDetector.release();
                barCodeDetector = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, the one startCamera uses, is handled.
        switch (requestCode) {
            case 1: {
                askingForPermission = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startCamera();
                } else {
                    // A refusal is remembered, so later start attempts return quietly instead of
                    // asking again.
                    deniedPermission = true;
                }
                return;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        // The camera starts here rather than in surfaceCreated, once the surface has a size; the
        // flag lets onResume restart it without waiting.
        surfaceInitialized = true;

        // load camera
        startCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // The camera itself is released in onPause, not here.
        surfaceInitialized = false;
    }

    /**
     * Needs an open camera and a live surfaceHolder; a failure is only logged and the preview
     * stays off.
     */
    public void previewCamera() {
        try {
            camera.setPreviewDisplay( surfaceHolder );
            camera.startPreview();
            isPreviewRunning = true;
            // The single auto focus pass needs a running preview.
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
                camera.autoFocus(null);
            }
        }
        catch(Exception e) {
            Log.d(TAG, "Cannot start preview", e);
        }
    }
}
