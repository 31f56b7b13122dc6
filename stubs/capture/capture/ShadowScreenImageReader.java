// Stand-in for the screen-capture device (not rebuilt): an ImageReader whose surface a virtual
// display mirrors hands out the screen's picture as its latest image, in RGBA_8888 planes with
// padded rows, as a device's buffers come (bytes in the order Bitmap.copyPixelsFromBuffer reads on
// this host). The rest of the reader stays Robolectric's own native shadow; callNativeMethodsByDefault
// is not inherited from it and must be set here, else the reader's natives do nothing (no surface).
package capture;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

import java.nio.ByteBuffer;

@Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
public class ShadowScreenImageReader extends ShadowNativeImageReader {

    private static final int ROW_ALIGNMENT = 64;

    @RealObject private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap screen = ShadowMediaProjection.screenFor(reader.getSurface());
        if (screen == null) {
            return null;
        }
        int width = reader.getWidth();
        int height = reader.getHeight();
        Bitmap frame = Bitmap.createScaledBitmap(screen, width, height, true)
                .copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        int rowStride = (width * 4 + ROW_ALIGNMENT - 1) / ROW_ALIGNMENT * ROW_ALIGNMENT;
        ByteBuffer rows = ByteBuffer.allocateDirect(rowStride * height);
        for (int y = 0; y < height; y++) {
            rows.position(y * rowStride);
            rows.put(pixels.array(), y * width * 4, width * 4);
        }
        rows.rewind();
        return new ScreenImage(width, height, rowStride, rows);
    }

    private static class ScreenImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        ScreenImage(int width, int height, final int rowStride, final ByteBuffer rows) {
            this.width = width;
            this.height = height;
            this.mIsImageValid = true;
            this.planes = new Plane[] {new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return rows; }
            }};
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { mIsImageValid = false; }
    }
}
