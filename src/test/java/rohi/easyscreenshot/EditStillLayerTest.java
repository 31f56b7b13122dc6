/*
 * Robolectric tests that drive EditStillLayer as a user would. open() stores a 320x470 white image
 * under "_editoutraw" and starts the activity with orientation and crop-box extras. Tests then
 * click buttons held in the activity's private fields (read by reflection), send touch drags to
 * myView, and check the outcome in several places: a bitmap drawn from myView, SGCommons prefs,
 * started intents, dialogs, toasts and files under Pictures/ScreenGrab. After every click, idle()
 * runs the main looper for 20 ms, and frame() redraws the view when it was invalidated, so each
 * step sees the state the previous one left. Colour checks allow up to 60 per channel.
 */
package rohi.easyscreenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Editor jobs 13-24: EditStillLayer opened as FBtnService and CropLayer open it. */
@RunWith(RobolectricTestRunner.class)
public class EditStillLayerTest {
    /**
     * GREY is what an image-filled shape shows while it has no image, and LOGO is the colour
     * expected at the watermark's place near the bottom-right of a saved image.
     */
    static final int RED = Color.RED, WHITE = Color.WHITE, BLUE = Color.BLUE, GREY = 0xFF607D8B, LOGO = 0xFF1565C0;
    Application app = RuntimeEnvironment.getApplication();
    SGCommons prefs = new SGCommons(app);
    EditStillLayer a;
    /**
     * The controller is kept so tests can pause and resume the same activity.
     */
    org.robolectric.android.controller.ActivityController<EditStillLayer> ctl;

    // ---- helpers: open as the app does, click its overlays, touch its view, read what it shows or writes

    EditStillLayer open(String orient, String dim) {
        // Earlier saved files are removed so that savedFile's newest file can only come from this
        // test.
        File[] old = pictures().listFiles();
        for (int k = 0; old != null && k < old.length; k++) old[k].delete();
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        b.eraseColor(WHITE);
        // The stored image is 320x470, the same size as the first draw below and the size saved
        // files are checked against.
        prefs.fgStoreImgToB64("_editoutraw", b);
        Intent i = new Intent(app, EditStillLayer.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("pref_ManualOrientation", orient).putExtra("pref_CamGalImgDim", dim);
        a = (ctl = Robolectric.buildActivity(EditStillLayer.class, i)).setup().get();
        idle();
        // One draw at the image's size, as the display would make after opening, so the first step
        // starts from a drawn view.
        v("myView").draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        return a;
    }
    void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }
    /**
     * Any reflection failure, such as a renamed field, becomes an AssertionError that names the
     * cause, so the test fails instead of erroring.
     */
    Object f(String n) { try { Field x = EditStillLayer.class.getDeclaredField(n); x.setAccessible(true); return x.get(a); } catch (Exception e) { throw new AssertionError(e); } }
    float fl(String n) { return (Float) f(n); }
    View v(String n) { return (View) f(n); }
    /**
     * Each button is clicked, then the looper runs and a frame is drawn before the next button, so
     * chained clicks behave like separate taps.
     */
    void click(String... ns) { for (String n : ns) { v(n).performClick(); idle(); frame(); } }
    void seek(String bar, int p) { ((SeekBar) f(bar)).setProgress(p); idle(); }
    /** The display's part: it draws the view when it was invalidated. */
    void frame() { if (v("myView").isDirty()) screen(); }
    Bitmap screen() {
        View v = v("myView");
        Bitmap s = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(s));
        return s;
    }
    void touch(int act, float x, float y) {
        // The down time stays 0 while the event time is the current uptime.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), act, x, y, 0);
        v("myView").dispatchTouchEvent(e); e.recycle(); frame();
    }
    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Four intermediate moves at quarter steps; for 50,100 to 250,100 they land at x 100, 150,
        // 200 and 250.
        for (int k = 1; k <= 4; k++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / 4, y1 + (y2 - y1) * k / 4);
        touch(MotionEvent.ACTION_UP, x2, y2); idle();
    }
    static boolean near(int c, int e) {
        // Only red, green and blue are compared, each within 59, and alpha is ignored.
        return Math.abs(Color.red(c) - Color.red(e)) < 60 && Math.abs(Color.green(c) - Color.green(e)) < 60
                && Math.abs(Color.blue(c) - Color.blue(e)) < 60;
    }
    static void px(Bitmap b, int x, int y, int e) {
        assertTrue(String.format("(%d,%d) is %08x, not %08x", x, y, b.getPixel(x, y), e), near(b.getPixel(x, y), e));
    }
    /**
     * A bar counts as shown only if it is attached to a window and visible; a removed overlay has
     * no parent.
     */
    boolean shown(String n) { return v(n).getParent() != null && v(n).getVisibility() == View.VISIBLE; }
    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }
    ShadowActivity sa() { return shadowOf(a); }
    /** Waits for the save thread, then reads the newest file of Pictures/ScreenGrab. */
    static File pictures() { return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScreenGrab"); }
    /**
     * Polls up to 500 times at 20 ms (about 10 s) until a file exists and no thread is inside
     * fgSaveRunnable, so a file still being written is not read.
     */
    File savedFile() throws Exception {
        for (int t = 0; t < 500; t++) {
            File[] fs = pictures().listFiles();
            boolean busy = Thread.getAllStackTraces().values().stream().anyMatch(st ->
                    Arrays.stream(st).anyMatch(e -> e.getMethodName().equals("fgSaveRunnable")));
            if (fs != null && fs.length > 0 && !busy) {
                idle();
                // The newest file by modification time is returned when several exist.
                return Arrays.stream(fs).max((p, q) -> Long.compare(p.lastModified(), q.lastModified())).get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing saved");
    }
    Bitmap saved() throws Exception { return BitmapFactory.decodeFile(savedFile().getPath()); }

    // ---- job tests

    @Test
    public void job13_opensWithToolBarsAsOverlays_cropBoxFromCropLayer() throws Exception {
        // Empty extras give no crop box, which reads as -200 in mStartCropX.
        open("", "");
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Activity.WINDOW_SERVICE));
        // All 13 bars are added to the window manager on opening, even those kept hidden.
        for (String bar : new String[]{"m_tobotView", "m_tohom2View", "m_tolinView", "m_toflinView", "m_torecView", "m_tocirView",
                "m_totexView", "m_topensizeView", "m_tocolorView", "m_tocropView", "m_tbSizerView", "m_tbrefreshView", "m_tbimgView"})
            assertTrue(bar, wm.getViews().contains(v(bar)));
        assertTrue(shown("m_tobotView") && shown("m_tohom2View") && !shown("m_torecView"));
        assertEquals(-200f, fl("mStartCropX"), 0);
        px(screen(), 160, 235, WHITE);

        // The dim extra reads as left|top|width|height: 10|100|300|200 gives a box from 10,100 to
        // 310,300.
        open("Portrait", "10|100|300|200");
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(Arrays.asList(10f, 100f, 310f, 300f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY"), fl("mEndCropX"), fl("mEndCropY")));
        assertTrue(shown("m_tohom2View"));
        click("m_saveBtn");
        Bitmap s = saved();
        // Saving with that box writes only its 300x200 area.
        assertEquals(300, s.getWidth()); assertEquals(200, s.getHeight());
    }

    /** Draws a line left to right at y 100 and returns the screen after the tool is put away. */
    Bitmap line(String tool, String arrow) {
        // Reload clears earlier drawings; then the tool and its arrow button are picked.
        click("m_reloadBtn", tool, arrow);
        drag(50, 100, 250, 100);
        // The hand button puts the tool away so the line is final before the screen is read.
        click("m_handBtn");
        return screen();
    }

    @Test
    public void job14_freehandAndStraightLineWithArrows() {
        open("", "");
        // Each pair is a tool button and its arrow-button prefix; for example, m_fli + arrowr +
        // Btn gives m_fliarrowrBtn.
        String[][] tools = {{"m_freehanBtn", "m_fli"}, {"m_slineBtn", "m_li"}};
        String[] arrows = {"arrowr", "arrowl", "arrowb", "arrownil"};
        // Rows match arrows in order, giving {left head, right head}: arrowr only right, arrowl
        // only left, arrowb both, arrownil none.
        boolean[][] heads = {{false, true}, {true, false}, {true, true}, {false, false}};
        for (String[] t : tools)
            for (int k = 0; k < 4; k++) {
                Bitmap s = line(t[0], t[1] + arrows[k] + "Btn");
                String m = t[0] + " " + arrows[k];
                px(s, 150, 100, RED);
                // Points 13 px above the line near each end are red only where an arrow head's
                // stroke passes.
                assertEquals(m + " left head", heads[k][0], near(s.getPixel(88, 87), RED));
                assertEquals(m + " right head", heads[k][1], near(s.getPixel(212, 87), RED));
            }
        // Each tool keeps its own last arrow choice, here nil from the last pass.
        assertEquals("nil", prefs.fgGetStringPref("preFlinArrowColor", ""));
        assertEquals("nil", prefs.fgGetStringPref("preSlinArrowColor", ""));
    }

    Bitmap shape(String tool, String fill) {
        // The shape is left active after the drag, so a following drag can still move or resize
        // it.
        click("m_reloadBtn", tool, fill);
        drag(100, 100, 200, 200);
        return screen();
    }

    @Test
    public void job15_rectangleAndCircleFillsMoveAndResize() {
        open("", "");
        Bitmap s = shape("m_rectBtn", "m_recoutlineBtn");
        // 100,150 lies on the left edge and 150,150 in the middle, so an outline is red only on
        // the edge.
        px(s, 100, 150, RED); px(s, 150, 150, WHITE); px(s, 20, 20, WHITE);
        s = shape("m_rectBtn", "m_recfillBtn");
        px(s, 150, 150, RED); px(s, 20, 20, WHITE);
        s = shape("m_rectBtn", "m_recfillOBtn");
        // Fill outside paints everything but the box red, out to the screen corner at 300,450.
        px(s, 150, 150, WHITE); px(s, 20, 20, RED); px(s, 300, 450, RED);
        s = shape("m_rectBtn", "m_recfillIBtn");
        // With no image set, the image fill shows grey.
        px(s, 150, 150, GREY); px(s, 20, 20, WHITE);
        s = shape("m_circBtn", "m_ciroutlineBtn");
        // 106,106 is inside the box but about 62 px from the centre 150,150, outside the 50 px
        // circle, so it stays white.
        px(s, 100, 150, RED); px(s, 150, 150, WHITE); px(s, 106, 106, WHITE);
        s = shape("m_circBtn", "m_circfillBtn");
        px(s, 150, 150, RED); px(s, 106, 106, WHITE);
        s = shape("m_circBtn", "m_circfillIBtn");
        px(s, 150, 150, GREY); px(s, 106, 106, WHITE);

        s = shape("m_rectBtn", "m_recoutlineBtn");
        drag(150, 150, 170, 180);            // inside: moves to 120,130 - 220,230
        // The drag starts on the moved box's end corner, so only that corner follows, from 220,230
        // to 260,280.
        drag(220, 230, 260, 280);            // end corner handle: resizes to 260,280
        click("m_handBtn");
        s = screen();
        // New sides at x 120 and 260 and y 280 are red, while the old left side 100 and the inside
        // point 200,150 are white.
        px(s, 120, 200, RED); px(s, 260, 200, RED); px(s, 190, 280, RED); px(s, 100, 150, WHITE); px(s, 200, 150, WHITE);
    }

    @Test
    public void job16_textEntryColoursRotation() {
        open("", "");
        click("m_textBtn");
        drag(40, 100, 280, 200);
        click("m_texKBBtn");
        assertFalse(shown("m_tobotView"));
        AlertDialog d = dialog();
        EditText e = d.findViewById(R.id.edit1);
        // Neutral empties the field and stores an empty text.
        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", e.getText().toString());
        assertEquals("", prefs.fgGetStringPref("prEntryText", null));
        e.setText("HH");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("HH", prefs.fgGetStringPref("prEntryText", null));
        assertTrue(shown("m_tobotView"));
        click("m_texKBBtn");
        EditText e2 = dialog().findViewById(R.id.edit1);
        assertEquals("HH", e2.getText().toString());
        e2.setText("XX");
        // Negative drops the edit, so the stored text stays HH and the bar comes back.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("HH", prefs.fgGetStringPref("prEntryText", null));
        assertTrue(shown("m_tobotView"));
        click("m_texKBBtn");
        // Cancelling also brings the bottom bar back.
        dialog().cancel();                                     // back, or a tap outside it
        idle();
        assertTrue(shown("m_tobotView"));

        Bitmap s = screen();
        // The entered text is drawn in red by default, and no fill is drawn behind it yet.
        assertTrue(count(s, RED) > 500);
        px(s, 45, 105, WHITE);
        click("m_texcolorBtn");
        assertTrue(shown("m_tocolorView"));
        // Colour positions used here: 23 is blue, and 17 is green (0,176,80); colours are stored
        // as alpha|red|green|blue.
        seek("skbColor", 23);                                  // blue
        click("m_textfillcolorBtn");
        // The fill colour's alpha is raised to 255 so the fill covers the white behind the text.
        seek("skbColorAlpha", 255);
        seek("skbColor", 17);                                  // green fill
        assertEquals("255|0|0|255", prefs.fgGetStringPref("prefTextColor", null));
        assertEquals("255|0|176|80", prefs.fgGetStringPref("prefTextFillColor", null));
        s = screen();
        assertTrue(count(s, BLUE) > 500);
        assertEquals(0L, count(s, RED));
        px(s, 45, 105, 0xFF00B050);

        Bitmap r0 = screen();
        // Each rotate click adds 90, so two give 180; the next two give 270, then wrap to 0, after
        // which the screen matches r0 again.
        click("m_textrotBtn", "m_textrotBtn");
        assertEquals(180, (int) prefs.fgGetIntPref("prefTextRotate", 0));
        assertFalse(r0.sameAs(screen()));
        click("m_textrotBtn");
        assertEquals(270, (int) prefs.fgGetIntPref("prefTextRotate", 0));
        click("m_textrotBtn");
        assertEquals(0, (int) prefs.fgGetIntPref("prefTextRotate", -1));
        assertTrue(r0.sameAs(screen()));
    }

    static long count(Bitmap b, int c) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Counts the pixels within the same tolerance as near.
        return Arrays.stream(p).filter(x -> near(x, c)).count();
    }

    @Test
    public void job17_penSizeAndColourPerTool() {
        open("", "");
        String[][] tools = {{"m_recpensizeBtn", "m_recpencolorBtn", "Rect", "m_rectBtn"}, {"m_cirpensizeBtn", "m_cirpencolorBtn", "Circ", "m_circBtn"},
                {"m_flipensizeBtn", "m_flipencolorBtn", "FLin", "m_freehanBtn"}, {"m_lipensizeBtn", "m_lipencolorBtn", "SLin", "m_slineBtn"}};
        // Colour positions 23, 17, 1 and 29 store as the rgb strings below, in the same order.
        int[] colour = {23, 17, 1, 29};
        String[] rgb = {"0|0|255", "0|176|80", "0|0|0", "178|0|255"};
        for (int k = 0; k < 4; k++) {
            click(tools[k][3], tools[k][0]);
            assertTrue(shown("m_topensizeView"));
            // On first opening, each tool's size bar starts at 10 and its colour bar at 7.
            assertEquals(10, ((SeekBar) f("skbPenSize")).getProgress());
            seek("skbPenSize", 20 + k);
            click(tools[k][1]);
            assertTrue(shown("m_tocolorView") && !shown("m_topensizeView"));
            assertEquals(7, ((SeekBar) f("skbColor")).getProgress());
            seek("skbColor", colour[k]);
        }
        for (int k = 0; k < 4; k++) {
            assertEquals(20 + k, (int) prefs.fgGetIntPref("pref" + tools[k][2] + "PenSize", 0));
            assertEquals("255|" + rgb[k], prefs.fgGetStringPref("pref" + tools[k][2] + "Color", null));
            click(tools[k][0]);
            // Reopening a tool's size bar shows that tool's own stored size.
            assertEquals(20 + k, ((SeekBar) f("skbPenSize")).getProgress());
        }
        click("m_recpencolorBtn");
        seek("skbColorAlpha", 128);
        // The alpha bar changes only the alpha part of the stored colour.
        assertEquals("128|0|0|255", prefs.fgGetStringPref("prefRectColor", null));
        seek("skbColorAlpha", 255);
        Bitmap s = shape("m_rectBtn", "m_recoutlineBtn");
        // The rectangle's pen is 20 px wide, centred on x 100, so it covers about 90..110; 91 and
        // 109 are blue and 113 is white.
        px(s, 100 + 9, 150, BLUE); px(s, 100 - 9, 150, BLUE); px(s, 100 + 13, 150, WHITE);
    }

    /** A 200x100 picture, left half and right half in two colours. */
    static Bitmap picture(int left, int right) {
        Bitmap p = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        p.eraseColor(left);
        // Columns 100..199 get the right colour, so each half is 100x100.
        for (int y = 0; y < 100; y++) for (int x = 100; x < 200; x++) p.setPixel(x, y, right);
        return p;
    }

    @Test
    public void job18_insertImageIntoRectangleThroughGalleryAndCropLayer() throws Exception {
        // With overlay permission already granted, no overlay request comes between the gallery
        // result and the crop screen.
        ShadowSettings.setCanDrawOverlays(true);
        open("", "");
        click("m_rectBtn", "m_recfillIBtn");
        assertTrue(shown("m_tbimgView"));
        click("m_tbimgAddBtn");
        // Item 1 of the add-image list is the gallery and item 0 is the camera.
        shadowOf(dialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = sa().getNextStartedActivityForResult();
        // The gallery pick is sent as a chooser around ACTION_GET_CONTENT under request code 2888.
        assertEquals(2888, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        sa().receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                MediaStore.Images.Media.insertImage(app.getContentResolver(), picture(Color.GREEN, BLUE), "pic", null))));
        Intent crop = sa().getNextStartedActivity();
        assertEquals(CropLayer.class.getName(), crop.getComponent().getClassName());
        assertEquals("Rect", crop.getStringExtra("pref_Type"));
        // A 200x100 picture is wider than tall, so the crop screen is opened in Landscape.
        assertEquals("Landscape", crop.getStringExtra("pref_ManualOrientation"));
        Bitmap raw = prefs.fgRetriveImgFromB64("_camgalrawraw");
        assertEquals(200, raw.getWidth());
        // CropLayer's part: the checked crop is stored for the rectangle
        prefs.fgSetBoolPref("pref_ComingFromII", true);
        prefs.fgStoreImgToB64("m_imgR", raw);
        // After pause and resume, the editor uses the stored crop, as the shape drawn next shows.
        ctl.pause().resume(); idle();

        Bitmap s = shape("m_rectBtn", "m_recfillIBtn");
        // The picture fills the rectangle 100..200: green on its left half, blue on its right.
        px(s, 125, 140, Color.GREEN); px(s, 175, 140, BLUE);
        click("m_imgrotBtn");
        assertEquals(90, (int) prefs.fgGetIntPref("prefImgRRotate", 0));
        s = screen();
        // After a 90 degree turn the green half is on top and the blue half below.
        px(s, 140, 125, Color.GREEN); px(s, 140, 175, BLUE);
    }

    @Test
    public void job19_cropBoxFitExtendBorderPreview() throws Exception {
        prefs.fgSetStringPref("pref_ImageFormat", "png");
        // PNG without a watermark lets the saved pixels be compared with the screen exactly.
        prefs.fgSetBoolPref("pref_WatermarkVisible", false);
        open("", "");
        shape("m_rectBtn", "m_recoutlineBtn");   // 100,100 - 200,200
        // Opening the crop bar starts with a box over the whole 320x470 view.
        click("m_cropBtn");
        assertTrue(shown("m_tocropView"));
        assertEquals(Arrays.asList(0f, 0f, 320f, 470f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY"), fl("mEndCropX"), fl("mEndCropY")));
        // The top-left handle is grabbed near the corner and moves by the drag, +20,+40.
        drag(5, 5, 25, 45);                      // top-left handle
        assertEquals(Arrays.asList(20f, 40f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY")));
        click("m_cropclearBtn");
        // Clear removes the box and sets it back to the -200 marker.
        assertEquals(-200f, fl("mStartCropX"), 0);
        click("m_cropfitBtn");
        // Fit puts a 20 px margin around the drawing's bounds 100..200.
        assertEquals(Arrays.asList(80f, 80f, 220f, 220f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY"), fl("mEndCropX"), fl("mEndCropY")));
        click("m_cropBorderBtn");
        assertTrue(shown("m_topensizeView"));
        seek("skbPenSize", 10);
        assertEquals(10, (int) prefs.fgGetIntPref("prefCropBorPenSize", 0));
        click("m_cropfitBtn");
        // With a 10 px border the margin grows to 20 + 10 = 30.
        assertEquals(Arrays.asList(70f, 70f, 230f, 230f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY"), fl("mEndCropX"), fl("mEndCropY")));
        drag(150, 150, 150, 250);                // inside: moves the box down by 100
        click("m_cropextBtn");
        // After the box moves down by 100, extend grows its top back to 70 to cover the drawing
        // again while the bottom stays at 330.
        assertEquals(Arrays.asList(70f, 70f, 230f, 330f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY"), fl("mEndCropX"), fl("mEndCropY")));

        click("m_cropviewBtn");
        AlertDialog d = dialog();
        Bitmap p = ((android.graphics.drawable.BitmapDrawable) ((ImageView) d.findViewById(R.id.img_cropfinal)).getDrawable()).getBitmap();
        // The preview keeps the box's 160:260 shape.
        assertEquals(160f / 260f, p.getWidth() / (float) p.getHeight(), 0.01);
        assertFalse(shown("m_tobotView"));
        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown("m_tobotView"));
        click("m_cropviewBtn");
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Bitmap s = saved();
        assertEquals(160, s.getWidth()); assertEquals(260, s.getHeight());
        // Saved 30,80 is screen 100,150 on the rectangle's left edge, and 80,80 is screen 150,150
        // inside it.
        px(s, 30, 80, RED); px(s, 80, 80, WHITE);
        click("m_cropviewBtn");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent share = sa().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("", prefs.fgGetStringPref("pref_IadMode", null)); // no later ad event shares again
    }

    @Test
    public void cropPulledPastTheScreenIsCutAtItsEdge() throws Exception {
        open("", "");
        shape("m_rectBtn", "m_recoutlineBtn");
        click("m_cropBtn");
        drag(300, 450, 319, 469);                // bottom-right handle, 19 px past the corner
        // The end moves by the drag's +19 from 320 to 339, past the view's edge.
        assertEquals(339f, fl("mEndCropX"), 0);
        click("m_cropviewBtn");
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Bitmap s = saved();
        // The saved image is cut to the 320x470 view.
        assertEquals(320, s.getWidth()); assertEquals(470, s.getHeight());
    }

    @Test
    public void cropBoxDraggedInsideOutSavesTheBoxAsDrawn() throws Exception {
        prefs.fgSetStringPref("pref_ImageFormat", "png");
        prefs.fgSetBoolPref("pref_WatermarkVisible", false);
        Bitmap[] s = new Bitmap[2];
        for (int k = 0; k < 2; k++) {
            open("", "");
            shape("m_rectBtn", "m_recoutlineBtn");   // 100,100 - 200,200
            click("m_cropBtn");
            // In the first pass the end reaches 320-140 = 180 before the start passes it at 0+220
            // = 220; the second pass gives the same box with start and end in order.
            if (k == 0) { drag(300, 450, 160, 160); drag(5, 5, 225, 225); }   // end 180,180, then start 220,220
            else { drag(5, 5, 185, 185); drag(300, 450, 200, 200); }         // start 180,180, then end 220,220
            click("m_cropviewBtn");
            press(dialog(), AlertDialog.BUTTON_NEGATIVE);
            s[k] = saved();
        }
        assertEquals(40, s[0].getWidth()); assertEquals(40, s[0].getHeight());
        px(s[0], 20, 10, RED); px(s[0], 10, 10, WHITE);
        // Both orders save the same 40x40 box, 180..220 on each axis; 20,10 is screen 200,190 on
        // the rectangle's right edge.
        assertTrue(s[0].sameAs(s[1]));
    }

    @Test
    public void freehandUndoAndRedoStepByStep() {
        open("", "");
        click("m_freehanBtn");
        drag(20, 60, 100, 60);
        drag(200, 350, 300, 350);
        click("m_refreshhomeBtn");
        String[] step = {"m_undoBtn", "m_redoBtn", "m_undoBtn", "m_undoBtn", "m_redoBtn", "m_redoBtn"};
        // Each row gives whether the first and second strokes show after that step; undo with
        // nothing left and redo with nothing to redo leave the screen unchanged.
        boolean[][] strokes = {{true, false}, {true, true}, {true, false}, {false, false}, {true, false}, {true, true}};
        for (int k = 0; k < step.length; k++) {
            click(step[k]);
            Bitmap s = screen();
            assertEquals("step " + k + " first", strokes[k][0], near(s.getPixel(60, 60), RED));
            assertEquals("step " + k + " second", strokes[k][1], near(s.getPixel(250, 350), RED));
        }
    }

    @Test
    public void job20_undoRedoReload() {
        open("", "");
        click("m_rectBtn");
        drag(20, 20, 100, 100);
        drag(200, 300, 300, 400);
        // This button opens the undo and redo bar.
        click("m_refreshhomeBtn");
        assertTrue(shown("m_tbrefreshView"));
        click("m_undoBtn");
        Bitmap s = screen();
        px(s, 20, 60, RED); px(s, 200, 350, WHITE);
        click("m_undoBtn");
        s = screen();
        px(s, 20, 60, WHITE);
        // A third redo goes past the history and changes nothing.
        click("m_redoBtn", "m_redoBtn", "m_redoBtn");
        s = screen();
        px(s, 20, 60, RED); px(s, 200, 350, RED);
        click("m_reloadBtn");
        s = screen();
        // Reload clears everything, and a following undo does not bring the shapes back.
        px(s, 20, 60, WHITE); px(s, 200, 350, WHITE);
        click("m_undoBtn");
        px(screen(), 20, 60, WHITE);
    }

    @Test
    public void job21_saveWritesPngOrJpgWithWatermark() throws Exception {
        prefs.fgSetStringPref("pref_ImageFormat", "png");
        open("", "");
        shape("m_rectBtn", "m_recfillBtn");
        click("m_handBtn", "m_saveBtn");
        File f = savedFile();
        // The name is ScreenGrab_ followed by 8 digits, an underscore, 6 digits and the format's
        // extension.
        assertTrue(f.getName(), f.getName().matches("ScreenGrab_\\d{8}_\\d{6}\\.png"));
        Bitmap s = BitmapFactory.decodeFile(f.getPath());
        assertEquals(320, s.getWidth()); assertEquals(470, s.getHeight());
        // With the watermark on, its colour shows near the bottom-right corner.
        px(s, 150, 150, RED); px(s, 20, 20, WHITE); px(s, 310, 460, LOGO);
        f.delete();
        prefs.fgSetStringPref("pref_ImageFormat", "jpg");
        prefs.fgSetBoolPref("pref_WatermarkVisible", false);
        click("m_saveBtn");
        f = savedFile();
        assertTrue(f.getName().endsWith(".jpg"));
        s = BitmapFactory.decodeFile(f.getPath());
        // The JPEG without a watermark stays white in that corner, and red is checked with
        // tolerance because of compression.
        px(s, 150, 150, RED); px(s, 310, 460, WHITE);
    }

    @Test
    public void job22_shareInsertsIntoMediaStoreAndOpensChooser() throws Exception {
        open("", "");
        shape("m_rectBtn", "m_recfillBtn");
        click("m_handBtn");
        click("m_shareBtn");
        Intent chooser = sa().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image is first inserted into the external images store, and its URI goes out
        // as EXTRA_STREAM.
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        Bitmap s;
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) { s = BitmapFactory.decodeStream(in); }
        px(s, 150, 150, RED); px(s, 20, 20, WHITE); px(s, 310, 460, LOGO);
        assertEquals("", prefs.fgGetStringPref("pref_IadMode", null)); // no later ad event shares again
    }

    @Test
    public void shareThatTheMediaStoreRefusesKeepsTheEditor() {
        open("", "");
        // A media provider whose insert returns null makes the share insert fail.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new android.content.ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; } // storage full
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        });
        click("m_shareBtn");
        // On that failure no chooser starts, a toast says so and the editor stays usable.
        assertNull(sa().getNextStartedActivity());
        assertEquals(a.getString(R.string.share_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(shown("m_tobotView"));
    }

    @Test
    public void job23_leaveAsksFirstWhenUnsaved() throws Exception {
        open("", "");
        // Nothing has been saved yet, so leaving asks for confirmation first.
        click("m_homeBtn");
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertNull(sa().getNextStartedActivity());
        assertFalse(a.isFinishing());

        // Confirming gallery starts an ACTION_PICK for images.
        click("m_galleryBtn");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent g = sa().getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, g.getAction());
        assertEquals("image/*", g.getType());

        click("m_homeBtn");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent h = sa().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), h.getComponent().getClassName());
        assertFalse(h.getBooleanExtra("pref_EXIT", true));
        assertTrue(a.isFinishing());
        open("", "");
        click("m_saveBtn");
        savedFile();
        d = dialog();
        click("m_exitBtn");
        // After a save, exit asks nothing: the latest dialog is still the one from before.
        assertSame(d, dialog());
        Intent x = sa().getNextStartedActivity();
        assertTrue(x.getBooleanExtra("pref_EXIT", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void job24_toolBarSizeSavedAndApplied() {
        open("", "");
        click("m_tbsizerBtn");
        assertTrue(shown("m_tbSizerView"));
        seek("skbTbSizer", 20);
        assertEquals(20, (int) prefs.fgGetIntPref("prefTBSize", 0));
        // A bar size of 20 gives a button width of 45, applied to buttons on several bars.
        assertEquals(45, v("m_tbsizeBtn").getLayoutParams().width);
        assertEquals(45, v("m_undoBtn").getLayoutParams().width);
        assertEquals(45, v("m_imgrotBtn").getLayoutParams().width);
        open("", "");
        assertEquals(45, v("m_undoBtn").getLayoutParams().width);
        click("m_tbsizerBtn");
        assertEquals(20, ((SeekBar) f("skbTbSizer")).getProgress());
    }

    // ---- rules the jobs rest on

    @Test
    public void imageFromCameraForCircle_permissionsFirst_cancelShowsToast() throws Exception {
        open("", "");
        click("m_circBtn", "m_circfillIBtn", "m_tbimgAddBtn");
        shadowOf(dialog()).clickOnItem(0);
        // The camera permission is requested before the camera is started.
        assertEquals("android.permission.CAMERA", sa().getLastRequestedPermission().requestedPermissions[0]);
        // The permission request itself is recorded as a start for result with code 100.
        assertEquals(100, sa().getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        a.onRequestPermissionsResult(100, new String[]{"android.permission.CAMERA"}, new int[]{0});
        ShadowActivity.IntentForResult cam = sa().getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // Once the permission is granted, the camera is started under 1888 with an output URI to
        // write into.
        assertEquals(1888, cam.requestCode);
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes its photo (portrait) where it was told
        Bitmap photo = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);
        try (java.io.OutputStream o = app.getContentResolver().openOutputStream(out)) { photo.compress(Bitmap.CompressFormat.JPEG, 95, o); }
        sa().receiveResult(cam.intent, Activity.RESULT_OK, null);
        // no overlay permission yet: it is asked for, then the photo goes on
        ShadowActivity.IntentForResult perm = sa().getNextStartedActivityForResult();
        // Without overlay permission, the photo's result first leads to an overlay request under
        // 1889.
        assertEquals(1889, perm.requestCode);
        sa().receiveResult(perm.intent, Activity.RESULT_OK, null);
        Intent crop = sa().getNextStartedActivity();
        while (crop != null && crop.getComponent() == null) crop = sa().getNextStartedActivity();
        assertEquals("Circ", crop.getStringExtra("pref_Type"));
        // The 60x120 photo is taller than wide, so the crop screen opens in Portrait.
        assertEquals("Portrait", crop.getStringExtra("pref_ManualOrientation"));
        px(prefs.fgRetriveImgFromB64("_camgalrawraw"), 30, 60, Color.YELLOW);

        click("m_tbimgAddBtn");
        shadowOf(dialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = sa().getNextStartedActivityForResult();
        sa().receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.user_cancelled), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachHandleMovesItsOwnSides() {
        open("", "");
        // Each row holds a handle's x,y on the 100..200 rectangle, then whether the left, top,
        // right and bottom sides move.
        int[][] h = {{100, 100, 1, 1, 0, 0}, {150, 100, 0, 1, 0, 0}, {200, 100, 0, 1, 1, 0}, {200, 150, 0, 0, 1, 0},
                {200, 200, 0, 0, 1, 1}, {150, 200, 0, 0, 0, 1}, {100, 200, 1, 0, 0, 1}, {100, 150, 1, 0, 0, 0}};
        for (int[] k : h) {
            shape("m_rectBtn", "m_recoutlineBtn");
            drag(k[0], k[1], k[0] + 12, k[1] + 12);
            int l = 100 + 12 * k[2], t = 100 + 12 * k[3], r = 200 + 12 * k[4], b = 200 + 12 * k[5];
            Bitmap s = screen();
            int my = (t + b) / 2, mx = (l + r) / 2;
            int[][] side = {{l, my}, {mx, t}, {r, my}, {mx, b}, {100, my}, {mx, 100}, {200, my}, {mx, 200}};
            for (int e = 0; e < 8; e++)
                assertEquals("handle " + k[0] + "," + k[1] + " side " + e, e < 4 || k[e - 2] == 0, near(s.getPixel(side[e][0], side[e][1]), RED));
        }
    }

    @Test
    public void newShapeAfterUndoDropsTheRedoSteps() {
        open("", "");
        click("m_rectBtn");
        drag(20, 20, 100, 100);
        drag(200, 300, 300, 400);
        click("m_refreshhomeBtn", "m_undoBtn", "m_rectBtn");
        drag(200, 20, 300, 100);
        click("m_refreshhomeBtn", "m_undoBtn");
        Bitmap s = screen();
        px(s, 20, 60, RED); px(s, 200, 350, WHITE); px(s, 200, 60, WHITE);
        // The new shape dropped the undone second rectangle's redo, so redoing brings back only
        // the first and third.
        click("m_redoBtn", "m_redoBtn", "m_redoBtn");
        s = screen();
        px(s, 20, 60, RED); px(s, 200, 350, WHITE); px(s, 200, 60, RED);
    }

    @Test
    public void cropFitAndExtendNeedADrawing_fitStaysOnTheScreen() {
        open("", "");
        // With nothing drawn, fit and extend leave the whole-view box unchanged.
        click("m_cropBtn", "m_cropfitBtn", "m_cropextBtn");
        assertEquals(Arrays.asList(0f, 0f, 320f, 470f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY"), fl("mEndCropX"), fl("mEndCropY")));
        shape("m_rectBtn", "m_recfillBtn");
        drag(150, 150, 85, 75);                  // moved to 35,25 - 135,125
        click("m_cropBtn", "m_cropfitBtn");
        // Fit adds 20 px around the moved shape, 35,25 to 135,125.
        assertEquals(Arrays.asList(15f, 5f, 155f, 145f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY"), fl("mEndCropX"), fl("mEndCropY")));
        click("m_cropBorderBtn");
        seek("skbPenSize", 30);
        click("m_cropfitBtn");
        // A 30 px border makes the margin 50; the sides below 0 stop at the view's edge, while
        // right and bottom become 185 and 175.
        assertEquals(Arrays.asList(0f, 0f, 185f, 175f), Arrays.asList(fl("mStartCropX"), fl("mStartCropY"), fl("mEndCropX"), fl("mEndCropY")));
    }

    /** Where a pop-out bar's control starts, counted from the top of the window it shares with the tool bar. */
    int top(String control) {
        int t = 0;
        // Adds each view's top up through its parents to the window root.
        for (View c = v(control); c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) t += c.getTop();
        return t;
    }

    @Test
    public void popOutBarsShowTheirControlsBelowTheToolBar() {
        for (int size : new int[]{0, 30}) {
            prefs.fgSetIntPref("prefTBSize", size);
            open("", "");
            click("m_rectBtn");
            for (int pass = 0; pass < 2; pass++) {
                // The second pass runs after pause and resume, when the overlays have been added
                // again.
                int bar = v("m_torecView").getHeight();
                assertTrue(bar > 0);
                click("m_recpensizeBtn");
                assertTrue(size + " pen size", top("skbPenSize") >= bar);
                click("m_recpencolorBtn");
                assertTrue(size + " colour", top("skbColor") >= bar);
                click("m_recfillIBtn");
                assertTrue(size + " image", top("m_tbimgAddBtn") >= bar && top("m_imgrotBtn") >= bar);
                ctl.pause().resume(); idle();
            }
        }
    }

    @Test
    public void colourSeekBarBandsAreSavedAndShownAgain() {
        open("", "");
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int p = 0; p <= 34; p++) {
            click("m_rectBtn", "m_recpencolorBtn");
            seek("skbColor", p);
            seen.add(prefs.fgGetStringPref("prefRectColor", null));
            click("m_recpencolorBtn");
            // Bar positions snap to odd values from 1 to 33: an even p moves down by one, and 0
            // goes to 1.
            assertEquals("position " + p, Math.max(1, p - (p + 1) % 2), ((SeekBar) f("skbColor")).getProgress());
        }
        // 35 positions give 17 distinct stored colours, one for each band.
        assertEquals(17, seen.size());
    }

    @Test
    public void overlaysLeaveOnPauseAndComeBackOnResume_exceptUnderADialog() {
        open("", "");
        ctl.pause();
        assertFalse(shown("m_tobotView") || shown("m_tohom2View"));
        ctl.resume(); idle();
        assertTrue(shown("m_tobotView") && shown("m_tohom2View"));
        click("m_textBtn", "m_texKBBtn");
        ctl.pause().resume(); idle();
        // While the text dialog is open, resume does not bring the bottom bar back.
        assertFalse(shown("m_tobotView"));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown("m_tobotView") && shown("m_totexView"));
        a.finish();
        // Finishing removes the overlays from the window.
        assertNull(v("m_tobotView").getParent());
    }
}
