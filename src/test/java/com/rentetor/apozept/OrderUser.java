package com.rentetor.apozept;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.rentetor.apozept.Activities.PharmacyTermsActivity;
import com.rentetor.apozept.Activities.SetProfileActivity;
import com.rentetor.apozept.Activities.TutorialActivityLinda;
import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The order tests' user, who came through the pharmacy's link, and the phone around the app: the
 * screens the app starts are stacked, paused, resumed and closed as Android does, and camera and
 * album hand over what they see.
 */
public class OrderUser {

    static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    static boolean topResumed;
    /** The last intent for another app (album, browser). */
    static Intent external;

    /** A new user: the app started, the tutorial read, the pharmacy chosen by its code, its documents accepted, a name given: the home screen. */
    public static Activity startWithPharmacy(String code) throws Exception {
        StubServerProcess.start();
        AppProcess.restart();
        stack.clear();
        Context app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        await(TutorialActivityLinda.class);
        while (top() instanceof TutorialActivityLinda) tap("Weiter");
        tap("QR-Code scannen");
        tap("Code eingeben");
        type(R.id.editText, code);
        top().<TextView>findViewById(R.id.editText).onEditorAction(EditorInfo.IME_ACTION_DONE);
        acceptTerms();
        await(SetProfileActivity.class);
        type(R.id.userNameEditText, "Erika Muster");
        tap("Weiter");
        return tap("Nein, danke");
    }

    /** Accepts both documents on the terms screen and goes on. */
    public static void acceptTerms() {
        await(PharmacyTermsActivity.class);
        tap(R.id.termsOfUseButton);
        tap("Akzeptieren");
        tap(R.id.agreementButton);
        tap("Akzeptieren");
        tap(R.id.continueButton);
    }

    public static Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets app, server and phone run until the condition holds. */
    public static void await(BooleanSupplier condition) {
        try {
            assertTrue("waited in vain on " + top(), AppHost.idleUntil(() -> go() != null && condition.getAsBoolean(), 10000));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static Activity await(Class<? extends Activity> screen) {
        await(() -> screen.isInstance(top()));
        return top();
    }

    public static Activity await(String text) {
        await(() -> find(top().getWindow().getDecorView(), text) != null);
        return top();
    }

    /** Android's part: closes the screens the app finished and opens those it asked for, in order; gives the top one. */
    public static Activity go() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            ArrayList<Intent> asked = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) asked.add(0, next);
            for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).get().isFinishing()) close(i);
            for (Intent intent : asked) {
                if (intent.getComponent() == null) external = intent;
                else open(intent);
            }
            if (!topResumed) {
                stack.get(stack.size() - 1).restart().resume();
                topResumed = true;
            } else if (asked.isEmpty()) {
                return top();
            }
        }
    }

    static void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        if (i == stack.size()) {
            if (topResumed) c.pause();
            c.stop();
            topResumed = false;
        }
        c.destroy();
    }

    /** CLEAR_TOP closes the screens above an open one (and it, but MainActivity, singleTask, takes the intent). */
    @SuppressWarnings("unchecked")
    static void open(Intent intent) {
        Class<? extends Activity> c;
        try {
            c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass() == c && (c == MainActivity.class || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                while (stack.size() > i + 1) close(stack.size() - 1);
                if (c == MainActivity.class) {
                    if (topResumed) stack.get(i).pause();
                    else stack.get(i).restart();
                    stack.get(i).newIntent(intent).resume();
                    topResumed = true;
                    return;
                }
                close(i);
                break;
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && topResumed) below.pause();
        stack.add(Robolectric.buildActivity(c, intent).setup());
        if (below != null && topResumed) below.stop();
        topResumed = true;
    }

    /** Taps the view, or the one with this id or showing this text, on the top screen. */
    public static Activity tap(Object viewIdOrText) {
        View v = viewIdOrText instanceof View ? (View) viewIdOrText : viewIdOrText instanceof Integer
                ? top().findViewById((Integer) viewIdOrText) : find(top().getWindow().getDecorView(), (String) viewIdOrText);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue("no " + viewIdOrText + " on " + top(), v != null && v.performClick());
        return go();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static Activity back() {
        top().onBackPressed();
        return go();
    }

    public static void type(int id, String text) {
        top().<TextView>findViewById(id).setText(text);
    }

    /** Picks the entry of the menu the app shows. */
    public static Activity menu(String title) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                return go();
            }
        fail("no menu entry " + title);
        return null;
    }

    /** Taps this button of the dialog the app shows. */
    public static Activity answer(String button) {
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick());
        return go();
    }

    /** The phone's camera (Robolectric's hands the shutter an empty picture): the shutter gives this picture, the preview shows codes. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        static byte[] picture;
        static PhoneCamera previewing;
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }

        @Implementation
        protected void startPreview() {
            super.startPreview();
            previewing = this;
        }

        /** A preview frame (NV21) showing this code on white. */
        void show(BarcodeFormat format, String text) throws Exception {
            Camera.Size size = getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 255);
            Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            BitMatrix code = new MultiFormatWriter().encode(text, format, size.width * 2 / 3, size.height / 2);
            int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            invokePreviewCallback(frame);
        }
    }

    /** The phone's picture store reads a picked picture from its content (Robolectric's gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class PhoneGallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            return BitmapFactory.decodeStream(resolver.openInputStream(uri));
        }
    }

    /** The camera screen's surface appears and the user allows the camera; its shutter will give this picture. */
    public static void cameraReady(byte[] picture) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        PhoneCamera.picture = picture;
        SurfaceView surface = top().findViewById(R.id.cameraView);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceChanged(surface.getHolder(), PixelFormat.OPAQUE, 1080, 720);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        top().onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The camera's preview shows this code. */
    public static Activity scan(BarcodeFormat format, String text) throws Exception {
        PhoneCamera.previewing.show(format, text);
        return go();
    }

    /** A JPEG picture of one colour. */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The album the app opened gives back these pictures (one as data, several as clip data). */
    public static Activity album(byte[]... pictures) {
        Intent picked = new Intent();
        for (int i = 0; i < pictures.length; i++) {
            Uri uri = Uri.parse("content://media/external/images/media/" + (100 + i));
            shadowOf(top().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(pictures[i]));
            if (pictures.length == 1) picked.setData(uri);
            else if (i == 0) picked.setClipData(ClipData.newRawUri("", uri));
            else picked.getClipData().addItem(new ClipData.Item(uri));
        }
        shadowOf(top()).receiveResult(external, Activity.RESULT_OK, picked);
        return go();
    }
}
