// Stand-in for the screen-capture device (not rebuilt): the screen shows the picture that the test
// gives with setScreen; a virtual display made by the projection mirrors it onto its surface.
package capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashSet;
import java.util.Set;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private static Bitmap screen;
    private static final Set<Surface> mirrored = new HashSet<>();

    /** Puts a picture on the screen that virtual displays mirror. */
    public static void setScreen(Bitmap picture) {
        screen = picture;
    }

    static Bitmap screenFor(Surface surface) {
        synchronized (mirrored) {
            return mirrored.contains(surface) ? screen : null;
        }
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        synchronized (mirrored) {
            mirrored.add(surface);
        }
        DisplayManager displayManager = (DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags);
    }

    @Implementation
    protected void stop() {
    }

    @Resetter
    public static void reset() {
        screen = null;
        synchronized (mirrored) {
            mirrored.clear();
        }
    }
}
