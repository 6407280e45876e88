package com.rentetor.apozept.Activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.rentetor.apozept.AppHost;
import com.rentetor.apozept.Controllers.Connection.AppProcess;
import com.rentetor.apozept.R;
import com.rentetor.apozept.StubServerProcess;

import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** What a user and the phone do in the tests: start the app, tap, hold a code to the camera. */
public class Phone {

    /** The app started from the launcher, logged in at stubs/server; gives the home screen. */
    public static Activity home() throws Exception {
        AppProcess.restart();
        StubServerProcess.start();
        Activity main = AppHost.launch();
        if (!AppHost.idleUntil(AppProcess::loggedIn, 20000)) {
            throw new AssertionError("the app did not log in");
        }
        return main;
    }

    /** The home screen, once the screens the first start asks for (the tutorial) have been started above it. */
    public static Activity homeScreen() throws Exception {
        Activity main = home();
        AppHost.follow(main);
        return main;
    }

    /** Taps the control showing exactly this text; gives the screen the app then shows. */
    public static Activity tap(Activity activity, String text) throws Exception {
        press(activity, text);
        return AppHost.follow(activity);
    }

    /** Taps the control showing exactly this text, and only that. */
    public static void press(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shown reads \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The view showing this text; views that are not visible (and all inside them) show nothing. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The phone's part of a scan: a back camera with a 640x480 preview, the camera permission
     * granted, the preview surface made, and one preview frame (NV21) showing the code.
     */
    public static void scan(CameraBaseActivity activity, String contents, BarcodeFormat format) throws Exception {
        int w = 640, h = 480;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("preview-size-values", w + "x" + h);
        parameters.set("picture-size-values", "1280x960");
        parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        device.release();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SurfaceView surface = activity.findViewById(R.id.cameraView);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);

        BitMatrix code = new MultiFormatWriter().encode(contents, format, 400, format == BarcodeFormat.QR_CODE ? 400 : 160);
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = x - (w - code.getWidth()) / 2, cy = y - (h - code.getHeight()) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                nv21[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(activity.camera).invokePreviewCallback(nv21);
    }
}
