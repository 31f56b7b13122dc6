/*
 * Exercises MainActivity under Robolectric: its two tabs, and the chain from a Still or Edit
 * button through storage permission, screen-capture consent and overlay permission to starting
 * FBtnService. It also covers the settings and rate dialogs, the camera and gallery paths into the
 * crop screen, the notification services and the exit extra. start() builds the activity with a
 * given intent, runs the main looper and clears the services reported as started, so each test
 * sees only what it triggers. click() selects a tab and presses a button in that tab's fragment,
 * while next() and started() pop what the activity launched. Settings go in and come out through
 * the app's own preferences file, and the DialogViewInDialogContext shadow lets dialog layouts
 * route android:onClick to the activity.
 */
package rohi.easyscreenshot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.app.AlertController;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The two permissions the capture buttons ask for, in the order the request lists them.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the same file the app and FBtnService read.
     */
    SharedPreferences prefs = app.getSharedPreferences("ScreenGrab_prefname", 0);

    MainActivity start(Intent intent) {
        Host.serveBindings();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted during setup before the test looks at the screen.
        shadowOf(getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // Robolectric lists the bound ones as started
        return a;
    }

    MainActivity launch() {
        // The same intent the launcher would use.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static View find(View v, String text) {
        // Depth-first search that returns the first TextView, in child order, whose text equals
        // the string, or null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Selects the tab, then clicks the button with that text in the tab's page. */
    static void click(MainActivity a, int tab, String text) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        shadowOf(getMainLooper()).idle();
        // Only the fragment of the chosen tab is searched, since both pages can hold a button with
        // the same text; the looper runs again afterwards so the click's posted work completes.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if ((tab == 0 ? StillFragment.class : EditStillFragment.class).isInstance(f)) find(f.getView(), text).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The latest activity started; the older ones are dropped. */
    Intent started() {
        Intent last = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return last;
    }

    static void press(int button) {
        // Clicks one of the latest dialog's buttons (BUTTON_POSITIVE, NEGATIVE or NEUTRAL) and
        // drains the looper.
        dialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Android inflates AlertDialog.setView(layout) in the dialog's context, so android:onClick
     * reaches MainActivity; Robolectric's shadow inflates it in the application's.
     */
    @Implements(value = AlertController.class, isInAndroidSdk = false)
    public static class DialogViewInDialogContext extends ShadowAlertController {
        /**
         * The real controller behind this shadow, read for its context.
         */
        @RealObject AlertController controller;

        @Implementation
        public void setView(int layout) {
            // The controller's own context is the dialog's, which wraps the activity, so the
            // inflated view's onClick handlers resolve on MainActivity.
            Context c = ReflectionHelpers.getField(controller, "mContext");
            // Hands the inflated view to setView(View), so the dialog shows it as usual.
            setView(LayoutInflater.from(c).inflate(layout, null));
        }
    }

    /** The latest activity started for a result, permission prompts left out. */
    static IntentForResult next(Activity a) {
        IntentForResult r;
        // Pops requests until one is not a permission prompt; returns null when none is left.
        do r = shadowOf(a).getNextStartedActivityForResult();
        while (r != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()));
        return r;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A cursor whose DATA column is null (an image not stored on the device). */
    static BaseCursor noFile() {
        return new BaseCursor() {
            // moveToFirst reports a row and every column maps to index 0, so a query for the
            // stored path gets null.
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int i) { return null; }
            public void close() { }
        };
    }

    /** Writes a 40x20 JPEG, left half red, right half blue, with an EXIF orientation, to the uri. */
    Uri image(Uri uri, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // Left 20 columns red and the other 20 blue, so a rotation can be checked by where the red
        // ends up.
        new Canvas(b).drawRect(0, 0, 20, 20, new Paint() {{ setColor(Color.RED); }});
        // The EXIF tag is set on a file, so the JPEG goes to a temp file first and is then copied
        // byte for byte into the uri.
        File f = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 100, out); }
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) { out.write(Files.readAllBytes(f.toPath())); }
        return uri;
    }

    @Test
    public void job1_mainScreenShowsTabsTypeTabAndAd() {
        MainActivity a = launch();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        for (int i = 0; i < 2; i++) {
            // Decodes each tab's expected icon and compares its pixels with the drawable the tab
            // shows.
            Bitmap icon = BitmapFactory.decodeResource(a.getResources(), i == 0 ? R.drawable.tab_still : R.drawable.tab_editstill);
            assertTrue(((BitmapDrawable) tabs.getTabAt(i).getIcon()).getBitmap().sameAs(icon));
        }
        assertTrue(((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.main_tab_content)).getAdapter()).getItem(0) instanceof StillFragment);
        // With no pref_FBType saved, the Edit tab at position 1 is selected.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(a.findViewById(R.id.adView) instanceof AdView);
        // A saved FBSTILL selects the Still tab on the next launch, and FBEDITSTILL selects the
        // Edit tab.
        prefs.edit().putString("pref_FBType", "FBSTILL").commit();
        assertEquals(0, ((TabLayout) launch().findViewById(R.id.tab_layout)).getSelectedTabPosition());
        prefs.edit().putString("pref_FBType", "FBEDITSTILL").commit();
        assertEquals(1, ((TabLayout) launch().findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void job2_stillAndEditButtonsStartTheFloatingButton() {
        MainActivity a = launch();
        click(a, 0, "Still");
        // Nothing is granted yet, so the click first asks for STORAGE.
        assertArrayEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // The result is delivered by hand with request code 1 and both grant codes 0, which is
        // PERMISSION_GRANTED.
        a.onRequestPermissionsResult(1, STORAGE, new int[] {0, 0});
        IntentForResult consent = next(a);
        assertEquals(10, consent.requestCode);
        // The consent request is the platform's screen-capture intent, with request code 10.
        assertEquals(((MediaProjectionManager) a.getSystemService(Activity.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
        // The result data carries the extra consent = 7, which must reach the service intent
        // unchanged.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtra("consent", 7));
        IntentForResult overlay = next(a);
        // Overlays are not yet allowed, so the overlay settings screen opens with code 11 and no
        // service starts until it returns.
        assertEquals(11, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertNull(shadowOf(app).peekNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is CANCELED, yet the service starts because overlays are now allowed.
        shadowOf(a).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FBtnService.class.getName(), service.getComponent().getClassName());
        assertEquals(7, service.getIntExtra("consent", 0));
        assertEquals("FBSTILL", prefs.getString("pref_FBType", ""));
        // After starting the service the activity sends its task to the back.
        assertTrue(shadowOf(a).isTaskMovedToBack());

        a = launch();
        // Permissions and overlays are already granted for the app, so Edit goes straight to the
        // consent request.
        click(a, 1, "Edit");
        consent = next(a);
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // A declined consent shows a toast and starts nothing; a second, accepted try starts the
        // service and saves FBEDITSTILL.
        assertEquals("Cancelled by user", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        click(a, 1, "Edit");
        shadowOf(a).receiveResult(next(a).intent, Activity.RESULT_OK, new Intent());
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals("FBEDITSTILL", prefs.getString("pref_FBType", ""));
    }

    @Test
    @Config(shadows = DialogViewInDialogContext.class)
    public void job3_settingsShowAndStoreEachValue() {
        // Preset values the dialog must reflect when it opens.
        prefs.edit().putString("pref_ImageFormat", "png").putBoolean("pref_WatermarkVisible", false)
                .putBoolean("pref_MagnetToSide", true).putInt("prefTBSize", 10).commit();
        MainActivity a = launch();
        click(a, 0, "Settings");
        AlertDialog d = dialog();
        assertTrue(((RadioButton) d.findViewById(R.id.rdoImgfo_PNG)).isChecked());
        assertFalse(((RadioButton) d.findViewById(R.id.rdoImgfo_JPG)).isChecked());
        CheckBox wm = d.findViewById(R.id.chkWM), magnet = d.findViewById(R.id.chkMagnet);
        assertFalse(wm.isChecked());
        assertTrue(magnet.isChecked());
        SeekBar size = d.findViewById(R.id.seekbar_tbsize);
        View preview = d.findViewById(R.id.btn_tbsize);
        assertEquals(10, size.getProgress());
        // The preview size follows the seek bar: progress 10 gives 35 here and 20 gives 45 below,
        // both being progress + 25.
        assertEquals(35, preview.getLayoutParams().width);
        // Each control writes its preference as soon as it changes; no confirm button is pressed.
        d.findViewById(R.id.rdoImgfo_JPG).performClick();
        wm.performClick();
        magnet.performClick();
        size.setProgress(20);
        assertEquals("jpg", prefs.getString("pref_ImageFormat", ""));
        assertTrue(prefs.getBoolean("pref_WatermarkVisible", false));
        assertFalse(prefs.getBoolean("pref_MagnetToSide", true));
        assertEquals(20, prefs.getInt("prefTBSize", 0));
        assertEquals(45, preview.getLayoutParams().height);
        d.findViewById(R.id.rdoImgfo_PNG).performClick();
        assertEquals("png", prefs.getString("pref_ImageFormat", ""));
    }

    @Test
    public void job4_rateAndShareDialog() {
        MainActivity a = launch();
        String web = "https://play.google.com/store/apps/details?id=rohi.easyscreenshot";
        click(a, 1, "Rate us");
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts a chooser whose EXTRA_INTENT is the SEND intent with the
        // store link.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try this screenshot app: " + web, share.getStringExtra(Intent.EXTRA_TEXT));
        click(a, 1, "Rate us");
        press(AlertDialog.BUTTON_NEUTRAL);
        // Neutral first tries the market scheme, which starts as it is while activities are not
        // checked.
        assertEquals("market://details?id=rohi.easyscreenshot", started().getDataString());
        // From here on, starting an intent that no activity resolves fails, so the market link has
        // no handler while the web link resolves to the browser registered next; neutral then
        // opens the web address.
        shadowOf(app).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        click(a, 1, "Rate us");
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(web, started().getDataString());
        click(a, 1, "Rate us");
        press(AlertDialog.BUTTON_NEGATIVE);
        // Negative dismisses the dialog and starts nothing.
        assertFalse(dialog().isShowing());
        assertNull(started());
    }

    @Test
    public void job5_cameraAndGalleryImagesOpenTheCropScreen() throws Exception {
        // Storage, camera and overlays are all allowed, so each choice goes straight to its
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch();
        click(a, 1, "Camera or gallery");
        // Item 0 of the list is the camera and item 1 the gallery.
        shadowOf(dialog()).clickOnItem(0);
        IntentForResult camera = next(a);
        assertEquals(1888, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the uri given in EXTRA_OUTPUT, so the test fills that uri itself
        // before returning RESULT_OK.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(shot, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = started();
        assertEquals(CropLayer.class.getName(), crop.getComponent().getClassName());
        assertEquals("Main", crop.getStringExtra("pref_Type"));
        assertEquals("Portrait", crop.getStringExtra("pref_ManualOrientation"));
        // ROTATE_90 turns the 40x20 picture into 20x40, and fitted to a height of 470 it is 235
        // wide; the left offset 42 is (320 - 235) / 2 on Robolectric's default 320x470 screen.
        assertEquals("42|0|235|470", crop.getStringExtra("pref_CamGalImgDim"));
        // The rotated but unscaled picture is kept in the preferences as Base64 under
        // _camgalrawraw.
        Bitmap raw = new SGCommons(app).fgRetriveImgFromB64("_camgalrawraw");
        assertEquals(20, raw.getWidth());
        assertEquals(40, raw.getHeight());
        // Red near the top and blue near the bottom show the left half was turned to the top, a
        // clockwise quarter turn.
        assertTrue(Color.red(raw.getPixel(10, 5)) > 200 && Color.blue(raw.getPixel(10, 35)) > 200);

        click(a, 1, "Camera or gallery");
        shadowOf(dialog()).clickOnItem(1);
        IntentForResult gallery = next(a);
        assertEquals(2888, gallery.requestCode);
        // A new MediaStore row filled with the same picture, with orientation 0 so it stays 40x20.
        Uri picked = image(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()), 0);
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop = started();
        // A landscape picture gets Landscape, and its 470x235 fit takes the 42 offset on the y
        // side instead.
        assertEquals("Landscape", crop.getStringExtra("pref_ManualOrientation"));
        assertEquals("0|42|470|235", crop.getStringExtra("pref_CamGalImgDim")); // padded to the turned screen
        // _camgalraw holds the fitted copy, 470 wide, and _camgalrawraw the original, 40 wide.
        assertEquals(470, new SGCommons(app).fgRetriveImgFromB64("_camgalraw").getWidth());
        assertEquals(40, new SGCommons(app).fgRetriveImgFromB64("_camgalrawraw").getWidth());

        click(a, 1, "Camera or gallery");
        shadowOf(dialog()).clickOnItem(1);
        picked = Uri.parse("content://cloud.gallery/7");
        // The cursor's null DATA column leaves no local file path for this uri.
        shadowOf(app.getContentResolver()).setCursor(picked, noFile());
        // next(a) pops the gallery request, which is answered with the uri that has no file.
        shadowOf(a).receiveResult(next(a).intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(a.getString(R.string.dlg_glperr_message), shadowOf(dialog()).getMessage());
        assertEquals(Intent.ACTION_CHOOSER, started().getAction()); // the pick, no crop screen after it
    }

    @Test
    public void cameraWaitsForStorageThenCameraGrantAndGalleryResumesAfterOverlaySettings() throws Exception {
        MainActivity a = launch();
        click(a, 1, "Camera or gallery");
        shadowOf(dialog()).clickOnItem(0);
        // Grant codes -1 are PERMISSION_DENIED; with storage refused nothing is launched.
        a.onRequestPermissionsResult(1, STORAGE, new int[] {-1, -1});
        assertNull(next(a));
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(1, STORAGE, new int[] {0, 0});
        // Once storage is granted, the camera permission is requested on its own with code 20.
        assertEquals(20, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(next(a));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Only after the camera grant does the capture request with code 1888 go out.
        a.onRequestPermissionsResult(20, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertEquals(1888, next(a).requestCode);

        click(a, 1, "Camera or gallery");
        shadowOf(dialog()).clickOnItem(1);
        Uri picked = image(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()), 0);
        shadowOf(a).receiveResult(next(a).intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Overlays are not allowed in this test, so before cropping the activity opens the overlay
        // settings with code 2889; on return, with overlays now allowed, it goes on to CropLayer
        // despite the CANCELED code.
        IntentForResult overlay = next(a);
        assertEquals(2889, overlay.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(CropLayer.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void job6_openGalleryPicksAnImage() {
        MainActivity a = launch();
        click(a, 0, "Gallery");
        // The Gallery button on the Still tab starts a pick for any image type.
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void job7_notificationsShowOnceBound() {
        launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        StringBuilder shown = new StringBuilder();
        for (Notification n : shadowOf(nm).getAllNotifications())
            shown.append(n.extras.getString(Notification.EXTRA_TITLE)).append('/').append(n.extras.getString(Notification.EXTRA_TEXT)).append(';');
        // Three notifications are posted once the services are bound, told apart by the titles and
        // texts below.
        assertEquals(3, shadowOf(nm).size());
        assertTrue(shown.toString(), shown.toString().contains("Screenshot/Tap to take a screenshot;"));
        assertTrue(shown.toString().contains("Edit screenshot/Tap to take a screenshot;"));
        assertTrue(shown.toString().contains("Screenshot/Tap to open Screenshot;"));
    }

    @Test
    public void job7_greenAndPurpleNotificationsStartTheirButtonType() {
        shadowOf(app).grantPermissions(STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        String[] types = {"FBSTILL", "FBEDITSTILL"};
        MainActivity home = launch();
        // The two notification services are read from the activity's fields after launch.
        Service[] services = {home.m_GreenServer, home.m_PurpleServer};
        for (int i = 0; i < 2; i++) {
            // Each round first saves the other type, so the check below shows that the tap itself
            // sets pref_FBType.
            prefs.edit().putString("pref_FBType", types[1 - i]).commit();
            // The notification's content intent is unwrapped to the intent it would send, and
            // MainActivity is started with it.
            Intent tap = shadowOf(shadowOf(services[i]).getLastForegroundNotification().contentIntent).getSavedIntent();
            MainActivity a = start(tap);
            // Permissions and overlays are granted, so the tap goes straight to the consent
            // request.
            IntentForResult consent = next(a);
            assertEquals(10, consent.requestCode);
            shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
            assertEquals(FBtnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertEquals(types[i], prefs.getString("pref_FBType", ""));
        }
    }

    @Test
    public void job8_exitRequestMovesTheTaskBack() {
        MainActivity a = start(new Intent(app, MainActivity.class).putExtra("pref_EXIT", true));
        // pref_EXIT true sends the task back; false leaves it in front with the normal two-tab
        // screen.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        a = start(new Intent(app, MainActivity.class).putExtra("pref_EXIT", false));
        assertFalse(shadowOf(a).isTaskMovedToBack());
        assertEquals(2, ((TabLayout) a.findViewById(R.id.tab_layout)).getTabCount());
    }
}
