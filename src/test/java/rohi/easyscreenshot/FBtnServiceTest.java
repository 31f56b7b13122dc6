/*
 * Drives FBtnService under Robolectric the way a user reaches it. start() walks MainActivity from
 * the launcher through the tab's button, the consent result and the overlay permission, then
 * builds the service with the intent MainActivity started. Screens are fed to the capture through
 * ShadowMediaProjection.setScreen. Each tap's saved file is found through the media scanner
 * shadow, while waitFor pumps the main looper as the save thread runs. Overlays are read back from
 * the window manager shadow by view id, and one preferences file carries settings in and saved
 * button positions out.
 */
package rohi.easyscreenshot;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import capture.ShadowMediaProjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating button (FBtnService), started as MainActivity starts it, on a 360x640 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FBtnServiceTest {
    /**
     * Quadrant colours painted by screen(); LOGO is the colour expected at the watermark corner.
     */
    private static final int RED = Color.RED, GREEN = Color.GREEN, YELLOW = Color.YELLOW, WHITE = Color.WHITE,
            LOGO = Color.rgb(0x15, 0x65, 0xC0);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads; tests write settings here before capturing and read
     * saved button positions back from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ScreenGrab_prefname", Context.MODE_PRIVATE);
    /**
     * Kept from start() so tests can start the service again, or call onStartCommand directly,
     * with the same intent.
     */
    private Intent serviceIntent;

    /** Launcher -> tab button -> storage permission, consent, overlay permission -> FBtnService. */
    private FBtnService start(String button) {
        Host.serveBindings();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Granted after setup so the tap goes straight on to the consent screen; overlays are
        // allowed too, so no overlay-settings prompt follows the consent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).clearStartedServices(); // the notification services'
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(button.equals("Still") ? 0 : 1).select();
        // Lets the tab switch settle so the chosen page's button is laid out and shown.
        idle(0);
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        // Both tab pages may hold a view with this text; only a Button that is shown is clicked.
        for (View v : found) if (v instanceof Button && v.isShown()) v.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // Request code 10 is the consent request; its result is answered as granted with an empty
        // data intent.
        assertEquals(10, consent.requestCode);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        serviceIntent = shadowOf(main).getNextStartedService();
        assertEquals(FBtnService.class.getName(), serviceIntent.getComponent().getClassName());
        // Drops the activities started so far, so assertStarted later sees only what the service
        // itself starts.
        shadowOf(app).clearNextStartedActivities();
        // create() then startCommand with flags 0 and startId 1, as for a first start.
        return Robolectric.buildService(FBtnService.class, serviceIntent).create().startCommand(0, 1).get();
    }

    private void idle(long ms) {
        // Runs main-looper tasks due within the given time, advancing the simulated clock; 0 runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, each time sleeping 20 ms of real time for background threads and
        // advancing the looper 50 ms, so it gives up after about 6 s real and 15 s simulated.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private List<View> overlays() {
        // The views the service has added to the window manager and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View overlay(int id) {
        // Returns the view with this id from the first overlay that holds it, or null once the
        // service has removed it.
        for (View v : overlays()) if (v.findViewById(id) != null) return v.findViewById(id);
        return null;
    }

    private void assertNoOverlays() {
        // Covers the floating button, the toolbar and the remove circle, which must all be gone
        // after an exit.
        for (int id : new int[] {R.id.start, R.id.btn_home, R.id.remove_circ}) assertNull(overlay(id));
    }

    private WindowManager.LayoutParams buttonParams() {
        // The layout params of the button's window; x and y give its place on screen.
        return (WindowManager.LayoutParams) overlay(R.id.start).getRootView().getLayoutParams();
    }

    /** A 360x640 screen in quadrants red, green / yellow, white; columns before left and from right transparent. */
    private static Bitmap screen(int left, int right) {
        Bitmap b = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[][] q = {{RED, 0, 0}, {GREEN, 180, 0}, {YELLOW, 0, 320}, {WHITE, 180, 320}};
        for (int[] r : q) {
            p.setColor(r[0]);
            c.drawRect(r[1], r[2], r[1] + 180, r[2] + 320, p);
        }
        p.setColor(Color.BLUE); // marks the last opaque column of a cut screen
        // Drawn before the clear so that, when the right side is cut, the blue stripe sits in
        // column right - 1, just inside the kept part.
        if (right < 360) c.drawRect(right - 1, 0, right, 640, p);
        // CLEAR zeroes alpha as well as colour, so these columns end up fully transparent; with
        // left 0 the first rect is empty.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawRect(0, 0, left, 640, p);
        c.drawRect(right, 0, 360, 640, p);
        return b;
    }

    private static void assertColor(int expected, Bitmap b, int x, int y) {
        int a = b.getPixel(x, y);
        // Sums per-channel differences and ignores alpha, so JPEG artefacts pass while a wrong
        // colour fails: red against green differs by 255 + 255 = 510.
        int d = Math.abs(Color.red(a) - Color.red(expected)) + Math.abs(Color.green(a) - Color.green(expected))
                + Math.abs(Color.blue(a) - Color.blue(expected));
        assertTrue(String.format("pixel %d,%d is %08x, not %08x", x, y, a, expected), d < 60);
    }

    private static void assertQuadrants(Bitmap b) {
        assertEquals(360, b.getWidth());
        assertEquals(640, b.getHeight());
        // One pixel from the middle of each quadrant, away from the edges where compression blurs
        // colours.
        assertColor(RED, b, 90, 160);
        assertColor(GREEN, b, 270, 160);
        assertColor(YELLOW, b, 90, 480);
        assertColor(WHITE, b, 270, 480);
    }

    /** Taps the floating button and returns the saved file once the save thread has written it. */
    private File capture() throws InterruptedException {
        // Clears earlier scans so the only path left afterwards is this tap's file.
        ShadowMediaScannerConnection.reset();
        overlay(R.id.start).performClick();
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        return new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
    }

    private MotionEvent touch(int action, int rawX, int rawY) {
        // The event starts with its view point equal to the raw point; setLocation then moves only
        // the view-relative point, so getRawX and getRawY still give the screen position.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        e.setLocation(30, 30); // the finger is 30 px inside the button
        return e;
    }

    private void drag(int fromX, int fromY, int toX, int toY) {
        View button = overlay(R.id.start);
        // A full gesture: down, a single move straight to the target, up; idle then lets posted
        // work, such as the magnet, run.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, fromY));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, toX, toY));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, toY));
        idle(100);
    }

    private void assertStarted(Intent expected) {
        // Takes the most recent started activity off the shadow's list.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // filterEquals compares action, data, type, class and categories but not extras, so
        // pref_EXIT is checked separately.
        assertTrue("started " + started, expected.filterEquals(started));
        if (expected.hasExtra("pref_EXIT")) assertEquals(expected.getExtras().get("pref_EXIT"), started.getExtras().get("pref_EXIT"));
    }

    private Intent main(boolean exit) {
        // The intent the service is expected to open MainActivity with; pref_EXIT true asks it to
        // leave, false just brings it up.
        return new Intent("intent.my.action").setClass(app, MainActivity.class).putExtra("pref_EXIT", exit);
    }

    @Test
    public void stillCaptureSavesTheScreenWithTheLogo() throws Exception {
        FBtnService service = start("Still");
        // the consent does not outlive the process: no restart without it
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(serviceIntent, 0, 2));
        ShadowMediaProjection.setScreen(screen(0, 360));
        File shot = capture();
        // the tap's virtual display and reader are let go
        assertEquals(1, ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length);
        assertFalse(service.mImageReader.getSurface().isValid());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScreenGrab"), shot.getParentFile());
        // Eight digits, underscore, six digits; jpg is the format when none has been set.
        assertTrue(shot.getName(), shot.getName().matches("ScreenGrab_\\d{8}_\\d{6}\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
        assertQuadrants(saved);
        assertColor(LOGO, saved, 355, 635); // the watermark (on by default) in the bottom-right corner
        // A point near the corner but outside the logo keeps the screen's own colour, so the
        // watermark stays small.
        assertColor(WHITE, saved, 320, 600);
        Button button = (Button) overlay(R.id.start);
        // The button text counts the pictures taken, 1 after this first capture, and the button is
        // shown again.
        assertEquals("1", button.getText().toString());
        assertEquals(View.VISIBLE, button.getRootView().getVisibility());
    }

    @Test
    public void tapBeforeAFrameHasComeShowsTheButtonAgain() throws Exception {
        start("Still");
        overlay(R.id.start).performClick(); // the screen has shown no frame yet
        // After 300 ms of looper time both the button and the toolbar must be visible again, and a
        // later capture must still work.
        idle(300);
        assertEquals(View.VISIBLE, overlay(R.id.start).getRootView().getVisibility());
        assertEquals(View.VISIBLE, overlay(R.id.btn_home).getRootView().getVisibility());
        ShadowMediaProjection.setScreen(screen(0, 360));
        assertQuadrants(BitmapFactory.decodeFile(capture().getPath()));
    }

    @Test
    public void editCaptureStoresTheScreenAndOpensTheEditor() throws Exception {
        start("Edit");
        ShadowMediaProjection.setScreen(screen(0, 360));
        overlay(R.id.start).performClick();
        // The editor is started only after the save thread is done, so the loop waits until any
        // activity has been started.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertStarted(new Intent(app, EditStillLayer.class));
        // The picture for the editor travels in the preferences as Base64 JPEG under _editoutraw,
        // not as a file.
        byte[] jpeg = Base64.decode(prefs.getString("_editoutraw", ""), Base64.DEFAULT);
        assertQuadrants(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        // In edit mode every overlay is removed once the editor is opened.
        assertNoOverlays();
    }

    /** No watermark, PNG, the count; transparent side columns are cut and the rest scaled to the width. */
    @Test
    public void captureFollowsTheSettingsAndCutsTransparentSides() throws Exception {
        start("Still");
        // commit writes synchronously, so the next capture reads both settings.
        prefs.edit().putBoolean("pref_WatermarkVisible", false).putString("pref_ImageFormat", "png").commit();
        ShadowMediaProjection.setScreen(screen(0, 360));
        File shot = capture();
        assertTrue(shot.getName(), shot.getName().matches("ScreenGrab_\\d{8}_\\d{6}\\.png"));
        Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
        assertQuadrants(saved);
        // Exact white at the corner shows neither a logo nor lossy compression.
        assertEquals(WHITE, saved.getPixel(355, 635));

        // Columns 0 to 35 and 324 to 359 are transparent and column 323 is blue, which leaves 288
        // opaque columns; scaled by 360 / 288 = 1.25, saved column 357 maps to 36 + 285.6 = 321.6
        // (green or white) and column 359 maps to 36 + 287.2 = 323.2, the blue stripe.
        ShadowMediaProjection.setScreen(screen(36, 324));
        Bitmap cut = BitmapFactory.decodeFile(capture().getPath());
        // The count has reached 2 after the second capture.
        assertEquals("2", ((Button) overlay(R.id.start)).getText().toString());
        assertEquals(360, cut.getWidth());
        for (int y : new int[] {0, 639}) {
            assertEquals(y == 0 ? RED : YELLOW, cut.getPixel(0, y));
            assertEquals(y == 0 ? GREEN : WHITE, cut.getPixel(357, y));
            assertEquals(Color.BLUE, cut.getPixel(359, y));
        }
        // Saved column 175 maps to 36 + 140 = 176, still red; 185 maps to 36 + 148 = 184, already
        // green, so the quadrant border stays near the middle.
        assertEquals(RED, cut.getPixel(175, 0));
        assertEquals(GREEN, cut.getPixel(185, 0));
    }

    @Test
    public void dragMovesTheButtonAndItSticksToTheNearerSide() {
        start("Still");
        View button = overlay(R.id.start);
        // The finger goes down at raw 200,300 and moves to 100,200 without lifting.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200));
        WindowManager.LayoutParams lp = buttonParams();
        assertEquals(70, lp.x);  // 100 - 30
        assertEquals(120, lp.y); // 200 - 30 - 50
        assertNull(overlay(R.id.btn_home)); // the toolbar goes while dragging
        assertEquals(View.VISIBLE, overlay(R.id.remove_circ).getRootView().getVisibility());
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
        idle(100);
        lp = buttonParams();
        assertEquals(0, lp.x);   // magnet: the left side
        assertEquals(120, lp.y);
        assertEquals(10, prefs.getInt("prefFBposX", -1)); // 0 % clamped to 10..80
        // 170 is lp.y plus the 50 taken off on the move; integer division truncates 26.56 to 26.
        assertEquals(26, prefs.getInt("prefFBposY", -1)); // 170 * 100 / 640
        assertNotNull(overlay(R.id.btn_home));
        assertEquals(View.GONE, overlay(R.id.remove_circ).getRootView().getVisibility());
        assertEquals(View.VISIBLE, button.getRootView().getVisibility()); // a drag takes no picture
    }

    @Test
    public void dropOnTheRemoveCircleOrDragAboveTheTopExits() {
        start("Still");
        drag(200, 300, 180, 470); // the circle: 65 px above the bottom centre, radius 120
        // The drop point 180,470 lies 105 px from the circle centre at 180,575 (640 - 65), inside
        // the 120 px radius, so the drop exits and opens MainActivity with pref_EXIT true.
        assertStarted(main(true));
        assertNoOverlays();

        // A fresh service run, since the first one removed its overlays on exit.
        Robolectric.buildService(FBtnService.class, serviceIntent).create().startCommand(0, 1);
        View button = overlay(R.id.start);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        // Moving to y 10 exits during the move itself, with no ACTION_UP needed.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 10));
        assertStarted(main(true));
        assertNoOverlays();
    }

    /** Without the magnet the button stays where it is dropped; a move under 20 px is still a tap. */
    @Test
    public void dropWithoutMagnetStaysAndASmallMoveIsATap() throws Exception {
        // Written before start() so the setting is already stored when the service creates the
        // button.
        prefs.edit().putBoolean("pref_MagnetToSide", false).commit();
        start("Still");
        drag(200, 300, 250, 400);
        // With the finger 30 px inside the button, x = 250 - 30 = 220 and y = 400 - 30 - 50 = 320.
        assertEquals(220, buttonParams().x);
        assertEquals(320, buttonParams().y);
        assertEquals(61, prefs.getInt("prefFBposX", -1)); // 220 * 100 / 360
        assertEquals(57, prefs.getInt("prefFBposY", -1)); // 370 * 100 / 640
        ShadowMediaProjection.setScreen(screen(0, 360));
        ShadowMediaScannerConnection.reset();
        // A second, short drag from the new place; the test expects it to end in a capture and
        // waits for a saved file.
        drag(250, 400, 260, 450);
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void toolbarOpensTheGalleryGoesHomeAndExits() {
        start("Still");
        overlay(R.id.btn_gallery).performClick();
        // The gallery button starts a pick for any image type.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertNotNull(overlay(R.id.start)); // the button stays for the next picture
        overlay(R.id.btn_home).performClick();
        // Home opens MainActivity with pref_EXIT false and still removes every overlay.
        assertStarted(main(false));
        assertNoOverlays();

        // A new service run to test the exit button, as home has removed the overlays.
        Robolectric.buildService(FBtnService.class, serviceIntent).create().startCommand(0, 1);
        overlay(R.id.btn_exit).performClick();
        assertStarted(main(true));
        assertNoOverlays();
    }

    @Test
    public void rotationReinitialisesTheOverlays() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registered before start() so the service finds an accelerometer when it is created.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start("Still");
        WindowManager.LayoutParams upright = buttonParams();
        assertEquals(360, upright.x); // the middle (the default place) sticks to the right side
        tilt(sensors, accelerometer, 0, 9.8f); // upright: the width stays, so do the overlays
        // The very same params object, so the button window was not added again.
        assertSame(upright, buttonParams());

        // Switching the qualifiers to landscape makes the screen 640x360 before the sensor event
        // reports the device lying on its side.
        RuntimeEnvironment.setQualifiers("+land");
        tilt(sensors, accelerometer, 9.8f, 0);
        // After reinitialising, the button sits at the right edge of the new 640 px width and the
        // toolbar is back.
        assertEquals(640, buttonParams().x);
        assertNotNull(overlay(R.id.btn_home));
        // A uniformly green 640x360 frame; the saved picture must keep the landscape size.
        Bitmap wide = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        wide.eraseColor(GREEN);
        ShadowMediaProjection.setScreen(wide);
        Bitmap saved = BitmapFactory.decodeFile(capture().getPath());
        assertEquals(640, saved.getWidth());
        assertEquals(360, saved.getHeight());
        assertColor(GREEN, saved, 320, 180);
    }

    private void tilt(SensorManager sensors, Sensor accelerometer, float x, float y) {
        // Sends one reading with the given x and y acceleration (9.8 is about one g along that
        // axis) to every registered listener, then runs the posted work.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, 0}).build());
        idle(0);
    }
}
