/*
 * Robolectric tests that store a 1080x1440 gradient photo, open CropLayer with the same extras the
 * app passes, move its crop box with touch events and read back what it draws and stores. Clicks
 * go to the tool bar, which lives in a window-manager overlay rather than in the activity's
 * content. render records the first box drawn and every label text on a recording Canvas, so each
 * drag gives an "l,t,r,b" string with the raw size. After btn_check, the stored bitmaps are read
 * back from SGCommons, and each pixel is compared with rawColor at the raw coordinates it should
 * come from.
 */
package rohi.easyscreenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Screen 360x640 px; the 1080x1440 photo lies on it at 0|80|360|480, 3 raw px to a view px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CropLayerTest {
    Context app = RuntimeEnvironment.getApplication();
    SGCommons sg = new SGCommons(app);
    Activity act;
    View view, bar;

    /**
     * Red grows with x across 0..1079, green with y across 0..1439, and blue stays at 128, so a
     * pixel's colour gives its raw position; for example (465,645) gives red 465*255/1079 = 109
     * and green 645*255/1439 = 114.
     */
    static int rawColor(int x, int y) { return Color.rgb(x * 255 / 1079, y * 255 / 1439, 128); }

    static Bitmap photo() {
        int[] px = new int[1080 * 1440];
        // Pixels are laid out row-major with stride 1080, so i%1080 is the column and i/1080 is
        // the row, matching createBitmap's layout.
        for (int i = 0; i < px.length; i++) px[i] = rawColor(i % 1080, i / 1080);
        return Bitmap.createBitmap(px, 1080, 1440, Bitmap.Config.ARGB_8888);
    }

    /** Stores the image as MainActivity.fnGetCamGalResult does and opens CropLayer with its extras. */
    void open(String type, Bitmap raw) {
        sg.fgStoreImgToB64("_camgalrawraw", raw);
        // The padding call leaves the image's on-screen placement in sg.m_CamGalImgDim, which goes
        // out as the pref_CamGalImgDim extra below.
        sg.fgStoreImgToB64("_camgalraw", sg.fgGetPaddedBitmap(raw, 360, 640));
        Intent i = new Intent(app, CropLayer.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("pref_ManualOrientation", "Portrait").putExtra("pref_CamGalImgDim", sg.m_CamGalImgDim)
                .putExtra("pref_Type", type);
        // setup() takes the activity through create, start and resume, so its view and overlays
        // exist before the test touches them.
        act = Robolectric.buildActivity(CropLayer.class, i).setup().get();
        // The first child of the content frame is the crop view that takes the touches and draws
        // the box and label.
        view = ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        for (View v : overlays()) if (v.findViewById(R.id.btn_check) != null) bar = v;   // the tb_crop overlay
    }

    List<View> overlays() {
        // The shadow window manager lists every view added as a window, which is where the tool
        // bar overlay is found.
        return ((ShadowWindowManagerImpl) Shadow.extract(act.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Down time and event time are both 0, and meta state is 0; the view sees only the action and
     * the position.
     */
    void touch(int action, float x, float y) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)); }

    /** Drags from (x0,y0) to (x1,y1), then draws the view as the screen does (see render). */
    String drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        // A single move is enough here, because the box is expected to follow straight to the
        // final point.
        touch(MotionEvent.ACTION_UP, x1, y1);
        return render();
    }

    /** Draws the view into a bitmap; gives the box drawn ("l,t,r,b") and the label's texts. */
    String render() {
        final List<String> drawn = new ArrayList<>();
        // Only drawRect, drawOval and drawText are intercepted; each still draws through super so
        // the view renders normally.
        view.draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) { box(l, t, r, b); super.drawRect(l, t, r, b, p); }
            @Override public void drawOval(RectF o, Paint p) { box(o.left, o.top, o.right, o.bottom); super.drawOval(o, p); }
            @Override public void drawText(String s, float x, float y, Paint p) { drawn.add(s); super.drawText(s, x, y, p); }
            // The box is recorded only while the list is empty, so later rectangles or ovals
            // (handles, frames) never replace it, and it comes before the texts in the result.
            void box(float l, float t, float r, float b) { if (drawn.isEmpty()) drawn.add((int) l + "," + (int) t + "," + (int) r + "," + (int) b); }
        });
        return String.join(" ", drawn);
    }

    void click(int id) { assertTrue(bar.findViewById(id).performClick()); }

    static void assertNear(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red separately, each within 10, and ignore
        // alpha, which allows for rounding when the image is scaled.
        for (int s = 0; s <= 16; s += 8) assertEquals(expected >> s & 255, actual >> s & 255, 10);
    }

    @Test
    public void cropCameraImageAndOpenEditor() {
        open("Main", photo());
        // The whole image is selected at first: view 0..360 x 80..560, labelled with the raw size.
        assertEquals("0,80,360,560 1080 x 1440", render());
        // Bottom-right moved to 210,410 makes the box 210x330 view px, which at 3 raw px each is
        // 630 x 990.
        assertEquals("0,80,210,410 630 x 990", drag(360, 560, 210, 410));   // bottom-right handle
        // Extend puts the box back over the whole image.
        click(R.id.btn_cropextend);
        assertEquals("0,80,360,560 1080 x 1440", render());
        // Top-left moved to 150,230 gives 210x330 view px again, so the label repeats 630 x 990.
        assertEquals("150,230,360,560 630 x 990", drag(0, 80, 150, 230));   // top-left handle
        // A drag that starts inside the box moves it by -100,-100 and keeps its size.
        assertEquals("50,130,260,460 630 x 990", drag(250, 400, 150, 300)); // whole box

        click(R.id.btn_home);
        Intent home = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(home.getBooleanExtra("pref_EXIT", true));
        // After home the tool bar's window is gone, yet the buttons below are still clicked
        // through the detached view.
        assertFalse(overlays().contains(bar));                        // the tool bar leaves with it
        click(R.id.btn_exit);
        Intent exit = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("pref_EXIT", false));

        click(R.id.btn_check);
        Intent ed = shadowOf(act).getNextStartedActivity();
        assertEquals(EditStillLayer.class.getName(), ed.getComponent().getClassName());
        assertEquals("Portrait", ed.getStringExtra("pref_ManualOrientation"));
        // Padding 630x990 into 360x640 is limited by width: height 990*360/630 = 565, top
        // (640-565)/2 = 37.
        assertEquals("0|37|360|565", ed.getStringExtra("pref_CamGalImgDim"));
        Bitmap out = sg.fgRetriveImgFromB64("_editoutraw");   // raw 150..780 x 150..1140, padded
        assertEquals(360, out.getWidth());
        assertEquals(640, out.getHeight());
        // Row 20 lies above the image's top at 37, so it is black padding.
        assertNear(Color.BLACK, out.getPixel(180, 20));
        // The centre of the output maps to raw 150+315 = 465, 150+495 = 645.
        assertNear(rawColor(465, 645), out.getPixel(180, 37 + 282));
        assertTrue(act.isFinishing());
    }

    @Test
    public void boxIsClampedToTheImage() {
        open("Circ", photo());
        // A circle crop's label shows no size text, so only the box is returned.
        assertEquals("0,80,180,320", drag(360, 560, 180, 320));
        assertEquals("0,80,180,320", drag(0, 80, -50, -50));        // handle pulled off the image
        // Moving by +300,+300 would give 300..480 x 380..620; each side is cut at the image's
        // right edge (360) and bottom edge (560) instead of the box keeping its size.
        assertEquals("300,380,360,560", drag(90, 200, 390, 500));   // box pushed off: it shrinks
        click(R.id.btn_check);
        Bitmap out = sg.fgRetriveImgFromB64("m_imgC");              // raw 900..1080 x 900..1440
        // The crop is stored at raw resolution without padding: 60 view px is 180 raw and 180 view
        // px is 540 raw.
        assertEquals(180, out.getWidth());
        assertEquals(540, out.getHeight());
        assertNear(rawColor(900, 900), out.getPixel(0, 0));
        assertNear(rawColor(1079, 1439), out.getPixel(179, 539));
        // For Circ and Rect the result goes into prefs with this flag raised, no activity is
        // started and CropLayer finishes.
        assertTrue(sg.fgGetBoolPref("pref_ComingFromII", false));
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(act.isFinishing());
    }

    @Test
    public void cropIsTakenFromTheRawImage() {
        open("Rect", photo());
        drag(0, 80, 40, 120);
        // Box 40..140 x 120..220 in view px is raw (40*3)..(140*3) and ((120-80)*3)..((220-80)*3),
        // or 120..420 on both axes.
        assertEquals("40,120,140,220", drag(360, 560, 140, 220));
        click(R.id.btn_check);
        Bitmap out = sg.fgRetriveImgFromB64("m_imgR");              // raw 120..420 x 120..420
        assertEquals(300, out.getWidth());
        assertEquals(300, out.getHeight());
        assertNear(rawColor(120, 120), out.getPixel(0, 0));
        assertNear(rawColor(270, 270), out.getPixel(150, 150));
        assertNear(rawColor(419, 419), out.getPixel(299, 299));
        assertTrue(sg.fgGetBoolPref("pref_ComingFromII", false));

        // A screenshot of a taller screen: its width on screen rounds down to 295 px, so the 640 px
        // of its height map past its 3120 rows; the crop still ends at the image's bottom.
        Bitmap tall = Bitmap.createBitmap(1440, 3120, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLUE);
        open("Rect", tall);
        // Height limits the fit: width 1440*640/3120 = 295, left (360-295)/2 = 32.
        assertEquals("32|0|295|640", sg.m_CamGalImgDim);
        // Pulls the top edge handle down by 10 view px, which at about 4.9 raw px each is 48 raw
        // rows.
        drag(180, 0, 180, 10);
        click(R.id.btn_check);
        Bitmap part = sg.fgRetriveImgFromB64("m_imgR");
        assertEquals(360, part.getWidth());
        // The crop covers raw rows 48..3120 and is stored scaled by 360/1440, so its height is
        // 3072/4 = 768.
        assertEquals((3120 - 48) * 360 / 1440, part.getHeight());
    }
}
