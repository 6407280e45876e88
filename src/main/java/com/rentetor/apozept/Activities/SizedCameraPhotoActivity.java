/*
 * Shows a back-camera preview inside a frame two thirds as tall as the screen is wide. A shot from
 * it becomes an encrypted order item. In product mode the code also scans preview frames for
 * barcodes and looks the product up. surfaceChanged (or onResume once the surface exists) calls
 * startCamera, which checks the camera permission, opens the camera, picks preview and picture
 * sizes, sizes the surface, sets focus, attaches the barcode preview callback and then calls
 * previewCamera. onPause calls stopCamera, which releases the camera and detector, and the flags
 * startedCamera, askingForPermission and deniedPermission keep startCamera from opening the camera
 * twice or asking again after a refusal. A captured photo is decoded, resized, rotated, optionally
 * cropped, JPEG-compressed, encrypted and saved under a random UUID file name before its OrderItem
 * joins the shared order list.
 */
package com.rentetor.apozept.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetor.apozept.Controllers.Connection.CCProductDataCallback;
import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.Helpers;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.StandardHeader;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SizedCameraPhotoActivity extends BaseActivity implements SurfaceHolder.Callback {
    TextView chatLabelTextView;
    View imageSizedView;
    RelativeLayout imageSizedLayout;
    LinearLayout errorMessageLayout;
    Camera camera;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    private LinearLayout prescriptionView;
    private LinearLayout productView;
    StandardHeader header;
    /**
     * On-screen size of the camera surface, set in startCamera: the width is the screen width and
     * the height is scaled by the preview's aspect ratio.
     */
    int previewWidth;
    int previewHeight;
    final String TAG = "SizedCameraPhoto";
    /**
     * Sensor orientation in degrees of the chosen back camera, filled by findBackFacingCamera and
     * later used to rotate the captured bitmap upright.
     */
    int cameraRotation = 0;
    /**
     * Set true by previewCamera after startPreview succeeds.
     */
    boolean isPreviewRunning = false;
    /**
     * True from a successful open in startCamera until stopCamera; because both onResume and
     * surfaceChanged can call startCamera, this guard keeps the camera from being opened twice.
     */
    boolean startedCamera = false;
    /**
     * Read from the "goBackOnSave" extra; after a photo is saved it selects onBackPressed instead
     * of opening NewOrderOverviewActivity.
     */
    public boolean goBackOnSave = false;
    /**
     * Once a permission request is refused, startCamera stops asking for the camera for the rest
     * of this activity instance.
     */
    private boolean deniedPermission = false;
    /**
     * True while the system permission dialog is pending, so repeated startCamera calls do not
     * send a second request.
     */
    private boolean askingForPermission = false;
    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed; onResume uses it to choose between
     * starting the camera now and waiting for the surface.
     */
    private boolean surfaceInitialized = false;
    /**
     * Built only in product mode; it is null when not operational or after stopCamera, and the
     * preview callback ignores frames while it is null.
     */
    private BarcodeDetector barCodeDetector = null;
    /**
     * Read from the "prescription" extra; it selects the prescription layout, turns off barcode
     * scanning, forces the crop of the photo and sets metaInfoImageType.
     */
    private boolean isPrescription = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sized_camera_photo);

        this.goBackOnSave = getIntent().getBooleanExtra("goBackOnSave", false);
        this.isPrescription = getIntent().getBooleanExtra("prescription", false);

        try {
            // Optional views are looked up by name so layouts without them leave the field null
            // (getIdentifier returns 0); every later use of these fields checks for null.
            int imageSizedViewResourceID = getResources().getIdentifier("imageSizedView", "id", getPackageName());
            if (imageSizedViewResourceID != 0) {
                this.imageSizedView = (View) findViewById(imageSizedViewResourceID);
            }

            int imageSizedLayoutResourceID = getResources().getIdentifier("imageSizedLayout", "id", getPackageName());
            if (imageSizedLayoutResourceID != 0) {
                this.imageSizedLayout = (RelativeLayout) findViewById(imageSizedLayoutResourceID);
            }

            int errorMessageLayoutResourceID = getResources().getIdentifier("errorMessageLayout", "id", getPackageName());
            if (errorMessageLayoutResourceID != 0) {
                this.errorMessageLayout = (LinearLayout) findViewById(errorMessageLayoutResourceID);
            }

            // Unlike the optional views, prescriptionView and header are looked up by fixed id and
            // used below without null checks.
            prescriptionView = (LinearLayout) findViewById(R.id.prescriptionView);

            productView = (LinearLayout) Helpers.getOptionalComponent("productView", this);

            int chatLabelTextViewResourceID = getResources().getIdentifier("chatLabelTextView", "id", getPackageName());
            if (chatLabelTextViewResourceID != 0) {
                this.chatLabelTextView = (TextView) findViewById(chatLabelTextViewResourceID);
            }

            header = (StandardHeader) findViewById(R.id.header);

            if (isPrescription) {
                if (productView != null) {
                    productView.setVisibility(View.GONE);
                }

                prescriptionView.setVisibility(View.VISIBLE);

                header.setTitle(getResources().getString(R.string.SizedCameraPhotoTitlePrescription));

                if (chatLabelTextView != null) {
                    chatLabelTextView.setText("Erstelle ein Bild von deinem Rezept");
                }
            } else {
                if (productView != null) {
                    productView.setVisibility(View.VISIBLE);
                }

                prescriptionView.setVisibility(View.GONE);

                header.setTitle(getResources().getString(R.string.SizedCameraPhotoTitleProduct));

                if (chatLabelTextView != null) {
                    chatLabelTextView.setText("Scanne einen Strichcode oder erstelle ein Foto");
                }
            }

            // The LINDA pharmacy type shows the prescription view in both modes, overriding the
            // GONE set for product mode just above.
            if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                prescriptionView.setVisibility(View.VISIBLE);
            }

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int viewWidth = size.x;

            if (this.imageSizedView != null) {
                // The height is two thirds of the screen width, a 3:2 frame; for example a 1080 px
                // screen gives (int)(1080 * 0.6667) = 720 px. cameraButtonClicked crops photos
                // with the same ratio.
                imageSizedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(viewWidth * 0.6667)));
            }

            if (this.imageSizedLayout != null) {
                imageSizedLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(viewWidth * 0.6667)));
            }

            this.surfaceView = (SurfaceView) findViewById(R.id.cameraView);
            this.surfaceHolder = surfaceView.getHolder();
            // Registering the callback lets surfaceChanged start the camera once the surface
            // exists.
            this.surfaceHolder.addCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface still exists, the camera is restarted here directly; otherwise the
        // callback is registered again so surfaceChanged starts it once the surface is ready.
        if (this.surfaceInitialized) {
            this.startCamera();
        } else {
            this.surfaceView = (SurfaceView) findViewById(R.id.cameraView);
            this.surfaceHolder = surfaceView.getHolder();
            this.surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here resets startedCamera, so the next startCamera opens the camera afresh.
        this.stopCamera();
    }

    /**
     * Returns the index of the first back-facing camera and records its orientation, or -1 if the
     * device lists none.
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
                this.cameraRotation = info.orientation;
                break;
            }
        }
        return cameraId;
    }

    private void startCamera() {

        try {
            // While a request is pending, nothing happens; onRequestPermissionsResult calls
            // startCamera again once the user grants it.
            if (this.askingForPermission) {
                return;
            }
            // Without permission the camera is requested once with request code 1, which
            // onRequestPermissionsResult matches; after a refusal it just returns and the preview
            // stays empty.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (!this.deniedPermission) {
                    this.askingForPermission = true;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            1);
                }
                return;
            }

            // Only opens when no camera is held, so extra calls from surfaceChanged or onResume do
            // nothing.
            if (!this.startedCamera) {
                this.camera = Camera.open(findBackFacingCamera());
                this.startedCamera = true;

                if (this.isPreviewRunning) {
                    this.isPreviewRunning = false;
                    this.camera.stopPreview();
                }

                // Turns the preview 90 degrees so it appears upright in a portrait screen.
                camera.setDisplayOrientation(90);

                Camera.Parameters parameters = camera.getParameters();

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
                int prevWidth = 0;
                int prevHeight = 0;

                // Walks the supported preview sizes in list order, keeping the largest by area,
                // and stops at the first size taller than the screen width once one is kept. For
                // example, with a 1080 px screen and 640x480, 1280x720, 1920x1080, 2560x1440 it
                // keeps 1920x1080 (height 1080 is not above 1080) and breaks at 2560x1440.
                for (Camera.Size supportedSize : sizes) {
                    if (supportedSize.height  > size.x && prevWidth > 0) {
                        break;
                    }
                    if (supportedSize.height * supportedSize.width > prevHeight * prevWidth) {
                        prevWidth = supportedSize.width;
                        prevHeight = supportedSize.height;
                    }
                }

                sizes = camera.getParameters().getSupportedPictureSizes();
                int imgWidth = 0;
                int imgHeight = 0;

                // The picture size is simply the largest area in the list, with no screen limit.
                for (Camera.Size supportedSize : sizes) {
                    if (supportedSize.height * supportedSize.width > imgHeight * imgWidth) {
                        imgWidth = supportedSize.width;
                        imgHeight = supportedSize.height;
                    }
                }

                // Makes prevWidth the longer side before it is applied, so a size reported as
                // 720x1280 becomes 1280x720.
                if (prevHeight >= prevWidth) {
                    int h = prevWidth;
                    int w = prevHeight;
                    prevHeight = h;
                    prevWidth = w;
                }

                parameters.setPreviewSize(prevWidth, prevHeight);
                parameters.setPictureSize(imgWidth, imgHeight);

                this.previewWidth = size.x;
                // The surface height is the screen width times long side over short side, so the
                // rotated preview keeps its shape; 1920x1080 on a 1080 px screen gives 1920/1080 *
                // 1080 = 1920 px.
                this.previewHeight = (int) ((float) prevWidth / prevHeight * this.previewWidth);

                RelativeLayout.LayoutParams cameraViewParams = new RelativeLayout.LayoutParams(this.previewWidth, this.previewHeight);

                // A negative top margin of half the surface height plus 20 dp, aligned to the
                // anchor's top, lifts the surface so its middle sits near the anchor; with a 1920
                // px height and 20 dp = 60 px the margin is -1020 px.
                float camOffset = ((float) this.previewHeight / 2) * -1;
                int topMargin = (int) camOffset - (int) (MainController.getPXFromDP(20, this));
                cameraViewParams.setMargins(0, topMargin, 0, 0);
                cameraViewParams.addRule(RelativeLayout.ALIGN_TOP, R.id.anchor);

                this.surfaceView.setLayoutParams(cameraViewParams);

                List<String> focusModes = parameters.getSupportedFocusModes();
                // Prefers continuous focus for stills, then continuous focus for video, then a
                // single auto-focus run once the preview is running (see previewCamera). If none is
                // supported, the camera's default mode is kept.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                {
                    // set the focus mode
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    {
                        // set the focus mode
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                    else
                    {
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                    }

                }

                // Preview size, picture size and focus mode are applied in one call before the
                // preview starts.
                camera.setParameters(parameters);

                if (!isPrescription) {
                    // Only product mode scans, and only for EAN-13 and Code 39 barcodes.
                    this.barCodeDetector =
                            new BarcodeDetector.Builder(getApplicationContext())
                                    .setBarcodeFormats(Barcode.EAN_13 | Barcode.CODE_39)
                                    .build();

                    // A detector that is not operational is dropped, so the preview callback
                    // ignores frames while photos can still be taken.
                    if (!this.barCodeDetector.isOperational()) {
                        Log.d(TAG, "BarcodeDetector not operational");
                        this.barCodeDetector = null;
                    } else {
                        Log.d(TAG, "BarcodeDetector operational");
                    }

                    final SizedCameraPhotoActivity activity = this;
                    // Each preview frame is wrapped without copying into a Frame using the current
                    // preview format and size and handed to the detector.
                    camera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            if (barCodeDetector == null) {
                                return;
                            }
                            // The camera field is null after stopCamera, so a frame arriving after
                            // release is skipped.
                            if (SizedCameraPhotoActivity.this.camera == null) {
                                return;
                            }

                            Camera.Parameters parameters = SizedCameraPhotoActivity.this.camera.getParameters();

                            int imgFormat = parameters.getPreviewFormat();
                            int w = parameters.getPreviewSize().width;
                            int h = parameters.getPreviewSize().height;

                            ByteBuffer bb = ByteBuffer.wrap(data); // wrap the data into a ByteBuffer

                            Frame frame = new Frame.Builder().setImageData(bb, w, h, imgFormat).build();

                            SparseArray<Barcode> barcodeResults = barCodeDetector.detect(frame);

                            if (barcodeResults.size() > 0) {
                                // Only the first detected barcode is used; stopping the camera
                                // first clears this callback, so one scan starts only one lookup.
                                Barcode bCode = barcodeResults.valueAt(0);
                                Log.d(TAG, "found barcode " + bCode.rawValue);

                                stopCamera();

                                if (Static.actualActivity != null) {
                                    Static.actualActivity.showWaitView();
                                }

                                // The lookup sends the current pharmacy's id, falls back to the
                                // last pharmacy, and sends null if neither is set.
                                Integer pharmacyID = null;
                                if (Static.orderController.actualPharmacyInfo != null) {
                                    pharmacyID = Static.orderController.actualPharmacyInfo.pharmacyId;
                                } else if (Static.orderController.lastPharmacy != null) {
                                    pharmacyID = Static.orderController.lastPharmacy.pharmacyId;
                                }
                                Static.connectionController.getProductData(bCode.rawValue, pharmacyID, new CCProductDataCallback() {
                                    public void onCallback(final Integer errorCode, final String pzn, final String name, final ArrayList<String> pictureUrls, final Integer availability, final Double price, final String currency, final String ean, final Integer unitQuantity, final String unit) {

                                        // The result is handled on the UI thread because it hides
                                        // the wait view, changes views and starts activities.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                activity.closeWaitView();
                                                // Error code 0 means the product was found; its
                                                // fields are passed as extras to
                                                // ScannedProductActivity.
                                                if (errorCode == 0) {
                                                    Intent i = new Intent(activity, ScannedProductActivity.class);
                                                    i.putExtra("pzn", pzn);
                                                    i.putExtra("name", name);
                                                    i.putExtra("pictureUrls", pictureUrls);
                                                    i.putExtra("availability", availability);
                                                    i.putExtra("ean", ean);
                                                    i.putExtra("unitQuantity", unitQuantity);
                                                    i.putExtra("unit", unit);
                                                    // The price is added only when both price and
                                                    // currency are known, formatted in the default
                                                    // locale with exactly two decimals, rounding half
                                                    // up; 12.5 with "EUR" gives "12.50 EUR" in an
                                                    // English locale.
                                                    if (price != null && currency != null) {
                                                        java.text.NumberFormat numberFormat = java.text.NumberFormat.getInstance();
                                                        numberFormat.setMinimumFractionDigits(2);
                                                        numberFormat.setMaximumFractionDigits(2);
                                                        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                                                        i.putExtra("price", numberFormat.format(price) + " " + currency);
                                                    }
                                                    activity.startActivity(i);
                                                    overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                                                } else {
                                                    // The camera stays stopped after a failed lookup.
                                                    // The error panel's OK button restarts it; without
                                                    // the panel it restarts after the message.
                                                    if (errorMessageLayout != null) {
                                                        errorMessageLayout.setVisibility(View.VISIBLE);
                                                    } else {
                                                        Toast.makeText(activity, "Produkt konnte nicht gefunden werden.", Toast.LENGTH_SHORT).show();
                                                        startCamera();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }

                // The preview starts only after all parameters and the frame callback are in
                // place.
                this.previewCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout click handler for the error panel: it hides the panel and reopens the camera, which
     * also rebuilds the barcode detector.
     */
    public void errorMsgOkClicked(View view) {
        errorMessageLayout.setVisibility(View.GONE);

        startCamera();
    }

    /**
     * The preview callback is cleared before the preview stops, so no frame reaches the detector
     * after release; without a camera the call does nothing.
     */
    private void stopCamera() {
        if (this.camera != null) {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
            this.startedCamera = false;
            // startCamera builds a new detector on the next start.
            if (this.barCodeDetector != null) {
                this.barCodeDetector.release();
                this.barCodeDetector = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                this.askingForPermission = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.startCamera();

                } else {
                    // A refusal or a cancelled dialog counts as denied, so startCamera will not
                    // ask again.
                    this.deniedPermission = true;
                }
                return;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // surfaceChanged can fire more than once, and the startedCamera guard in startCamera makes
        // later calls do nothing.
        this.surfaceInitialized = true;
        this.startCamera();
    }

    /**
     * Needs an open camera with its parameters set; any failure, including a null camera, is only
     * logged.
     */
    public void previewCamera() {
        try {

            camera.setPreviewDisplay(this.surfaceHolder);
            camera.startPreview();

            this.isPreviewRunning = true;

            // The single auto-focus run needs a running preview.
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
                camera.autoFocus(null);
            }

        } catch (Exception e) {
            Log.d(TAG, "Cannot start preview", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the flag is cleared; the camera itself is released in onPause.
        this.surfaceInitialized = false;
    }

    /**
     * Layout click handler that captures a JPEG; failures such as a missing camera are only
     * printed.
     */
    public void cameraButtonClicked(View view) {
        try {
            final SizedCameraPhotoActivity activity = this;

            this.camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {

                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    Log.d(TAG, "picture with " + data.length + " byte and rotation: " + cameraRotation);

                    OrderItem orderItem = new OrderItem();
                    orderItem.type = "jpg";

                    // The JPEG bytes are decoded, resized through DesignController with 1200 by
                    // 1200, then rotated by the sensor orientation.
                    Bitmap bitmap = DesignController.resizeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), 1200, 1200);

                    bitmap = DesignController.rotateBitmap(bitmap, cameraRotation);

                    // Prescription photos and any LINDA photo are cropped to a centered band two
                    // thirds as tall as it is wide, matching the 3:2 on-screen frame; a 1200x1600
                    // bitmap gives a band of 800 px starting at 800 - 400 = 400.
                    if (isPrescription || Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                        int resizedHeight = (int) (bitmap.getWidth() * 0.6667);

                        int offset = bitmap.getHeight() / 2 - resizedHeight / 2;

                        bitmap = Bitmap.createBitmap(bitmap, 0, offset, bitmap.getWidth(), resizedHeight);
                    }

                    // A random UUID serves as the stored file name.
                    orderItem.fileName = UUID.randomUUID().toString();

                    // The thumbnail is the cropped bitmap resized through DesignController with
                    // 196 by 196.
                    orderItem.thumbnail = DesignController.resizeBitmap(bitmap, 196, 196);

                    if (isPrescription) {
                        orderItem.metaInfoImageType = "prescriptionPhoto";
                    } else {
                        orderItem.metaInfoImageType = "productPhoto";
                    }

                    java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();

                    // The image is re-encoded as JPEG at quality 80 before encryption.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

                    byte[] bytes = outputStream.toByteArray();

                    // The bytes are encrypted with this item's aesKey and iv, and only the
                    // encrypted bytes are written to the file named by fileName.
                    byte[] encryptedImage = Static.securityController.encryptWithAesKey(orderItem.aesKey, orderItem.iv, bytes);

                    FileController.saveFile(orderItem.fileName, encryptedImage);

                    orderItem.quantity = 1;
                    // The item joins the shared order list with quantity 1 before the user is sent
                    // back or on to the order overview.
                    Static.orderController.actualOrderItems.add(orderItem);

                    if (goBackOnSave) {
                        onBackPressed();
                    } else {
                        Intent i = new Intent(activity, NewOrderOverviewActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
