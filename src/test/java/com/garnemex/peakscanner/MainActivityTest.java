/*
 * Robolectric tests that drive MainActivity on a 360 by 640 dp xxhdpi screen through its
 * lifecycle, taps, camera surface callbacks and dialogs. Each test gets a fresh, fully set-up
 * activity from the field initialisers. The tests then check the splash over the camera preview
 * and overlay, the info dialog and its three buttons, settings taking effect only once the
 * settings screen returns, and the wake lock following pause and resume. Taps go straight to
 * onTouchEvent, and dialogs are found through ShadowDialog.
 */
package com.garnemex.peakscanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {

    /**
     * JUnit makes a new test instance per test method, so every test starts from its own
     * controller and activity.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * setup() runs create, start, post-create, resume and visible, so the activity is in front
     * before any test body runs.
     */
    MainActivity activity = controller.setup().get();

    /**
     * Delivers a bare ACTION_UP at (x, y), with zero times and meta state, straight to
     * onTouchEvent, bypassing the view hierarchy.
     */
    void tap(float x, float y) {
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the info dialog with a tap on the info icon. */
    Dialog openInfo() {
        // x = 30 at half the screen height hits the info icon, while a tap at x = 500 on the same
        // height opens nothing.
        tap(30, activity.screenHeight / 2);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchShowsSplashOverCameraPreviewAndOverlay() throws InterruptedException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof CameraPreview);
        assertTrue(content.getChildAt(1) instanceof RadarView);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // idleFor advances the main looper's fake clock by 3 s, enough for the splash to close
        // without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(splash.isShowing());

        // the countdown timer stops with the activity
        controller.pause().stop().destroy();
        // The real sleep gives any still-running timer time to change the value, so an unchanged 5
        // shows the countdown stopped with the activity.
        activity.hideCountdown = 5;
        Thread.sleep(300);
        assertEquals(5, activity.hideCountdown);
    }

    @Test
    public void surfaceCallbacksOpenPreviewAndReleaseTheCamera() throws Exception {
        // The holder is Robolectric's fake one, so each callback is called by hand, surfaceCreated
        // before surfaceChanged, with a 1080 by 1920 surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(MainActivity.cameraPreview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
        // mCamera is a static field, hence get(null); its shadow exposes the display, orientation
        // and preview state CameraPreview set.
        Field field = CameraPreview.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(null);
        ShadowCamera shadow = shadowOf(camera);
        assertSame(holder, shadow.getPreviewDisplay());
        // Orientation 90 rotates the preview for portrait, and 640 by 480 is the preview size
        // chosen for the 1080 by 1920 surface.
        assertEquals(90, shadow.getDisplayOrientation());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        assertTrue(shadow.isPreviewing());

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadow.isReleased());
    }

    @Test
    public void tapOnInfoIconOpensDialogThatOkCloses() {
        // Counting shown dialogs before the tap at x = 500 proves that a tap away from the icon
        // adds none.
        int shown = ShadowDialog.getShownDialogs().size();
        tap(500, activity.screenHeight / 2);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        Dialog dialog = openInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Simply point your phone at a nearby mountain peak to get information about it.",
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsChangedOnTheSettingsScreenApplyOnReturn() {
        Dialog dialog = openInfo();
        dialog.findViewById(R.id.dialogButtonSettings).performClick();
        // The settings click both dismisses the dialog and records a started-for-result intent,
        // which ShadowActivity hands back.
        assertFalse(dialog.isShowing());
        ShadowActivity shadow = shadowOf(activity);
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

        PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        assertEquals("Version V1.0", settings.findPreference("version_category").getTitle().toString());
        ((CheckBoxPreference) settings.findPreference("usemetricheight")).setChecked(false);
        // Unchecking usemetricheight has already written to shared preferences, yet 1000 m still
        // reads 1.0Km until the result arrives.
        assertEquals("1.0Km", activity.formatHeight(1000));
        shadow.receiveResult(intent, Activity.RESULT_OK, null);
        // receiveResult runs onActivityResult, which reloads the preferences, so 1000 m now reads
        // 3280ft, that is 1000 × 3.28.
        assertEquals("3280ft", activity.formatHeight(1000));
    }

    @Test
    public void facebookButtonOpensThePageInTheBrowser() {
        Dialog dialog = openInfo();
        dialog.findViewById(R.id.dialogButtonFacebook).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.facebook_url), intent.getDataString());
    }

    @Test
    public void screenStaysOnWhileTheAppIsInFront() {
        // wakeLock is static, so it is read from the class: held after setup, released by pause
        // and stop, held again after restart and resume.
        assertTrue(MainActivity.wakeLock.isHeld());
        controller.pause().stop();
        assertFalse(MainActivity.wakeLock.isHeld());
        controller.restart().resume();
        assertTrue(MainActivity.wakeLock.isHeld());
    }
}
