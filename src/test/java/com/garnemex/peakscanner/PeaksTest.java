/*
 * Robolectric tests of the peak pipeline. A simulated GPS fix sets the position, subtracts the
 * geoid height and loads peaks from the bundled database, cut by range, per region and in total.
 * Simulated rotation-vector events set pitch and heading, and drawing the overlay onto a recording
 * canvas shows which texts appear and which peak is selected. Preferences and the sensor are put
 * in place before the activity is created. Fixes meant to reload the list must be separated by
 * later(), since a fix within 20 s only moves the user.
 */
package com.garnemex.peakscanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PeaksTest {
    // Zermatt, among the Pennine Alps of the bundled peak database
    static final double LAT = 46.0207, LON = 7.7491;

    /**
     * Left unset until launch or the GPS-disabled test builds them, since settings and sensors
     * must exist before setup.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * A shadow-made rotation-vector sensor; launch registers it with the SensorManager and aim
     * sends its events.
     */
    Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

    /** Starts the app with the given settings (key, value, ...) and a rotation-vector sensor. */
    void launch(String... settings) {
        controller = Robolectric.buildActivity(MainActivity.class);
        // get() before setup() gives the activity as a Context without running onCreate, so
        // preferences and the sensor are ready when it starts.
        activity = controller.get();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Arguments are key, value pairs stored as strings, as in launch("maximumrange", "9000");
        // an odd count throws on settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        // commit writes synchronously, so onCreate already sees the values.
        editor.commit();
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(rotation);
        controller.setup();
    }

    void fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // Time and elapsed realtime make the location complete and fresh; idle() then runs the
        // listener callbacks queued on the main looper.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    /** Holds the phone in portrait, its camera toward heading (magnetic, as the rotation sensor gives it) and tilted up by tilt degrees. */
    void aim(double heading, double tilt) {
        // The quaternion (x, y, z, w) turns the device 90 + tilt degrees about its x axis,
        // standing it upright with the camera level at tilt 0, then minus heading about the
        // vertical z axis, since compass headings run clockwise; h and a are the half-angles. For
        // aim(90, 0), h = a = 45°, giving (0.5, −0.5, −0.5, 0.5).
        double h = Math.toRadians(heading) / 2, a = Math.toRadians(90 + tilt) / 2;
        float[] quaternion = {(float) (Math.cos(h) * Math.sin(a)), (float) (-Math.sin(h) * Math.sin(a)),
                (float) (-Math.sin(h) * Math.cos(a)), (float) (Math.cos(h) * Math.cos(a))};
        // One high-accuracy event is sent to every listener registered for the sensor.
        shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(quaternion).setTimestamp(1)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    /** The magnetic declination at the fix, east positive. */
    float declination() {
        // Uses the activity's stored fix, not LAT and LON, so it follows the last fix() call.
        return new GeomagneticField(activity.latitude, activity.longitude, activity.altitude, System.currentTimeMillis())
                .getDeclination();
    }

    /** Points the phone at a loaded peak, turned right of it by turn degrees, from the fix at LAT, LON. */
    void aimAt(Marker peak, double turn) {
        float[] result = new float[2];
        // distanceBetween fills result[0] with the distance in metres and result[1] with the
        // initial true bearing.
        Location.distanceBetween(LAT, LON, peak.latitude, peak.longitude, result);
        // Subtracting the declination turns the true bearing into the magnetic heading aim
        // expects; atan2 of height gained over distance gives the tilt, e.g. 1000 m up over 1000 m
        // gives 45°.
        aim(result[1] + turn - declination(), Math.toDegrees(Math.atan2(peak.height - activity.altitude, result[0])));
    }

    /** Draws one frame of the overlay and returns the texts drawn. */
    List<String> drawFrame() {
        // A screen-sized bitmap gives the overlay its real dimensions, and ShadowCanvas records
        // each drawn text in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(activity.screenWidth, activity.screenHeight, Bitmap.Config.ARGB_8888));
        MainActivity.overlayView.draw(canvas);
        List<String> texts = new ArrayList<>();
        ShadowCanvas shadow = shadowOf(canvas);
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    Marker peak(int index) {
        return (Marker) activity.peaks.elementAt(index);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object peak : activity.peaks) {
            // Strips the distance suffix, so "Ober Gabelhorn (4.0Km)" becomes "Ober Gabelhorn".
            names.add(((Marker) peak).label.replaceAll(" \\(.*", ""));
        }
        return names;
    }

    /** Lets 20 s pass: the location service's and the app's own minimum time between updates. */
    void later() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Moving lastFixTime back 20 000 ms makes the last reload look 20 s older to the activity;
        // idling alone leaves the list in place, as the first test shows.
        activity.lastFixTime -= 20000;
    }

    @Test
    public void gpsFixSetsThePositionAndLoadsPeaksWhileUpdatesFollowTheLifecycle() {
        launch();
        assertTrue(drawFrame().contains("Waiting for GPS signal"));
        fix(LAT, LON, 1700);
        assertEquals(LAT, activity.latitude, 1e-4);
        assertEquals(LON, activity.longitude, 1e-4);
        assertTrue(activity.hasFix);
        // 16 peaks are kept around the Zermatt fix under the default settings.
        assertEquals(16, activity.peaks.size());

        // a fix within 20 s of the last reload moves the user but keeps the list
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        // lastFixTime is untouched, so to the activity this fix still falls within the interval
        // although the looper moved 20 s.
        fix(45, 10, 1000);
        assertEquals(45, activity.latitude, 1e-4);
        assertEquals(16, activity.peaks.size());

        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        controller.pause();
        // Pausing unregisters the location listener, and resuming registers the same listener
        // object again, exactly once.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(List.of(activity.locationListener), shadowOf(locationManager).getLocationUpdateListeners());
    }

    @Test
    public void geoidHeightOfTheFixIsSubtractedFromItsAltitude() {
        launch();
        fix(45, 10, 1000);
        // The geoid height at 45° N, 10° E, 39.05 m, is taken off the 1000 m GPS altitude.
        assertEquals(1000 - 39.05, activity.altitude, 0.01);
        assertFalse(ShadowToast.showedToast("Cannot create GEO file!"));
        // No error toast appeared and the geoid file in the cache directory has its full expected
        // length.
        assertEquals(2076480, new File(activity.getCacheDir(), "WW15MGH.DAC").length());
        // western longitudes read the column of 360 + longitude
        assertEquals(51.04, activity.geoidReader.getGeoidHeight(45, -10), 0.001);
    }

    @Test
    public void peaksWithinRangeAreLabelledAndSortedByDistance() {
        launch("maximumrange", "9000");
        fix(LAT, LON, 1700);
        assertTrue(DatabaseCopier.databaseExists(activity));
        // A 9000 m range keeps four peaks, nearest first, each label carrying its distance in km
        // with one decimal.
        assertEquals(List.of("Ober Gabelhorn", "Zinalrothorn", "Matterhorn", "Breithorn"), names());
        assertEquals("Ober Gabelhorn (4.0Km)", peak(0).label);

        later();
        fix(45, 10, 1000);
        // 45° N, 10° E lies outside the bundled peaks, so after a reload the list is empty and the
        // overlay says so.
        assertTrue(activity.peaks.isEmpty());
        assertTrue(drawFrame().contains("There are no peaks nearby"));
    }

    @Test
    public void listKeepsTheNearestPeakPerRegionThenCutsToMaximumPeaks() {
        launch("maximumperregion", "1", "maximumpeaks", "7");
        fix(LAT, LON, 1700);
        // One peak per region and seven overall: the per-region cut runs before the total cut, and
        // the survivors stay nearest first.
        assertEquals(List.of("Ober Gabelhorn", "Zinalrothorn", "Matterhorn", "Breithorn", "Weisshorn", "Alphubel",
                "Rimpfischhorn"), names());
    }

    @Test
    public void aimingGivesPitchHeadingAndSelectsThePeakAtTheCrosshair() {
        launch();
        fix(LAT, LON, 1700);
        aim(90, 0);
        // aim(90, 0) is level toward magnetic east: pitch 0 and the space-padded compass point " E
        // ".
        assertEquals(0, activity.pitch, 0.5);
        assertEquals(" E ", activity.compassPoint);
        // the true heading is the magnetic one plus the declination
        assertEquals(90 + declination(), activity.bearing, 0.5);
        // azimuthText truncates the bearing to whole degrees and adds the degree sign, e.g. 92.7
        // becomes "92°".
        assertEquals((int) activity.bearing + "\u00B0", activity.azimuthText);
        aim(0, -90);
        // Tilting down 90 degrees lays the phone flat with the camera at the ground and reads as
        // pitch 90, so pitch grows as the camera points down.
        assertEquals(90, activity.pitch, 0.5);

        // Aiming straight at peak 2 selects it during drawing and leaves peak 0 unselected; its
        // note spaces distance and height difference apart.
        aimAt(peak(2), 0);
        drawFrame();
        assertTrue(peak(2).selected);
        assertFalse(peak(0).selected);
        assertEquals("8.5Km away           2.8Km higher", peak(2).note);

        // level with the Matterhorn and turned 5 degrees right of it, it lies left of the centre by as many
        // pixels as 5 degrees span upright on the 44 degree tall view: pixels are square on any screen
        later();
        // The fix altitude is the peak height, so after the geoid correction the aim is close to
        // level; aimAt uses activity.altitude, so that small gap is allowed for.
        fix(LAT, LON, peak(2).height);
        aimAt(peak(2), 5);
        drawFrame();
        // Tolerance is 3 px; a 1920 px tall view would give 960 × tan 5° / tan 22° ≈ 960 × 0.0875
        // / 0.404 ≈ 208 px.
        assertEquals(activity.screenHeight / 2 * Math.tan(Math.toRadians(5)) / Math.tan(Math.toRadians(22)),
                activity.screenWidth / 2 - peak(2).screenX, 3);
    }

    @Test
    public void overlayDrawsTheSelectedPeakThenOnlyTheStatusOnceTheListEmpties() {
        launch();
        fix(LAT, LON, 1700);
        aimAt(peak(0), 0);
        List<String> texts = drawFrame();
        // Aimed at the nearest peak, one frame draws the azimuth, compass point, pitch, altitude,
        // and that peak's label and note.
        assertTrue(texts.containsAll(List.of(activity.azimuthText, activity.compassPoint, activity.pitchText,
                activity.altitudeText, peak(0).label, peak(0).note)));

        aim(0, 60);
        drawFrame();
        // Turned north and 60 degrees up, off every peak, drawing leaves hideCountdown above zero.
        assertTrue(activity.hideCountdown > 0);
        later();
        fix(45, 10, 1000);
        texts = drawFrame();
        // Once a reload empties the list, only the status is drawn and the earlier selected label
        // disappears.
        assertTrue(texts.contains("There are no peaks nearby"));
        assertFalse(texts.contains("Ober Gabelhorn (4.0Km)"));
    }

    @Test
    public void overlayTellsWhenGpsIsDisabled() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // The provider is disabled before setup so the activity finds GPS off from its first
        // start.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller.setup();
        assertTrue(drawFrame().contains("GPS is not enabled"));
    }
}
