/*
 * Gathers helpers built around one Context: typed reads and writes of the private preferences file
 * "ScreenGrab_prefname", Base64 JPEG conversion of bitmaps (optionally stored as a preference),
 * padding, watermarking and rotating bitmaps, saving a bitmap to Pictures/ScreenGrab, and intents
 * back to MainActivity. Most instance methods go through m_context, so they need the Context
 * constructor; the no-argument constructor leaves it null. Several public fields are shared state
 * with callers: fgGetPaddedBitmap writes m_CamGalImgDim, and fgSaveRunnable dismisses
 * mImageProgress and clears mImageData when it finishes. The texture is static and so shared by
 * every instance.
 */
package rohi.easyscreenshot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
* Shared helper methods: preferences, bitmaps, saving and navigation
*/
public final class SGCommons {

    public ProgressDialog mImageProgress;
    public Intent m_data;
    private static SurfaceTexture texture;
    /**
     * Name of the preferences file that every fgGet and fgSet method opens in private mode.
     */
    private String m_prefname = "ScreenGrab_prefname";
    private Context m_context = null;
    public View m_editstill;
    public byte[] mImageData;
    /**
     * Set by fgGetPaddedBitmap to "x|y|width|height" of the scaled image inside the padded result;
     * stays empty until that runs.
     */
    public String m_CamGalImgDim = "";

    /**
     * Sixteen floats, the size of a 4x4 matrix.
     */
    public final float[] mOrientationM = new float[16];
    public int mOrientationDevice;

    public SGCommons() {
    }

    public SGCommons(Context context){
        m_context = context;

    }

    public static SurfaceTexture getTexture(){
        return texture;
    }

    public static void setTexture(SurfaceTexture texture) {
        SGCommons.texture = texture;
    }

    /**
     * Multiplies by the display density and truncates, e.g. 25 dp at density 2.75 gives 68.75,
     * returned as 68 px.
     */
    public int fgGetPxFromDP(int dps) {
        DisplayMetrics metrics = m_context.getResources().getDisplayMetrics();
        int retval = (int) (dps * metrics.density);
        return retval;
    }

    public void fgSetIntPref(String pref, Integer result) {
        SharedPreferences prefs = m_context.getSharedPreferences(m_prefname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref, result);
        // commit writes synchronously, so the value is stored when this returns; the other setters
        // do the same.
        editor.commit();
    }

    public Integer fgGetIntPref(String pref, Integer defValue) {
        SharedPreferences prefs = m_context.getSharedPreferences(m_prefname, Context.MODE_PRIVATE);
        Integer results = prefs.getInt(pref, defValue);
        return results;
    }

    public void fgSetBoolPref(String pref, boolean result) {
        SharedPreferences prefs = m_context.getSharedPreferences(m_prefname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref, result);
        editor.commit();
    }

    public void fgSetStringPref(String pref, String result) {
        SharedPreferences prefs = m_context.getSharedPreferences(m_prefname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref, result);
        editor.commit();
    }

    public String fgGetStringPref(String pref, String defValue) {
        SharedPreferences prefs = m_context.getSharedPreferences(m_prefname, Context.MODE_PRIVATE);
        String results = prefs.getString(pref, defValue);
        return results;
    }

    public boolean fgGetBoolPref(String pref, boolean defValue) {
        SharedPreferences prefs = m_context.getSharedPreferences(m_prefname, Context.MODE_PRIVATE);
        boolean results = prefs.getBoolean(pref, defValue);
        return results;
    }

    /**
     * The radius is given in dp and converted to pixels, while the distance is in pixels with its
     * square root truncated; the test is strict. Example: point (30,40) against centre (0,0) gives
     * 50, and radius 20 dp at density 3 gives 60, so 60 > 50 returns true.
     */
    public boolean fgIsWithinRemoveCirc(int x, int y, int rcx, int rcy, int radius) {
        int dx = x - rcx;
        int dy = y - rcy;
        int dCenter = (int) Math.sqrt(dx * dx + dy * dy);
        if (fgGetPxFromDP(radius) > dCenter) {
            return true;
        } else {
            return false;
        }
    }
 
    public Bitmap fgB64ToBitmap(String B64) {
        byte[] barr = Base64.decode(B64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(barr, 0, barr.length);
    }

    public String fgBitmapToB64(Bitmap bitmap) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 90 is lossy and JPEG keeps no transparency, so decoding the string with
        // fgB64ToBitmap does not give back identical pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String vlBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return vlBase64;
    }

    /**
     * Same encoding as fgBitmapToB64, with the text stored as a string preference under key
     * instead of returned.
     */
    public void fgStoreImgToB64(String key, Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String vlBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        fgSetStringPref(key, vlBase64);
    }

    /**
     * Reverses fgStoreImgToB64 for the same key.
     */
    public Bitmap fgRetriveImgFromB64(String key) {
        String vlBase64s = fgGetStringPref(key, "");
        byte[] barr = Base64.decode(vlBase64s, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(barr, 0, barr.length);
        return bitmap;
    }

    @SuppressWarnings("deprecation")
    public Bitmap fgGetRdmAssetImg() {
        String filenames = "camera_256.png";
        Bitmap bitmap = null;
        try {
            AssetManager assetManager = m_context.getAssets();
            InputStream inputStream = assetManager.open(filenames);
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Both limits are inclusive: nextInt(n) yields 0..n-1, so with LLim 2 and ULim 5 it is
     * nextInt(4) + 2, giving 2..5. ULim below LLim makes nextInt throw.
     */
    public int fgGenerateInt(int LLim, int ULim) {
        Random rand = new Random();
        int random = rand.nextInt((ULim - LLim) + 1) + LLim;
        return random;
    }

    /**
     * Chooses the format from a preference, names the file by timestamp, writes it under
     * Pictures/ScreenGrab, then has the media scanner index it; any exception is shown as a long
     * toast with its message.
     */
    public void fgSaveRunnable(Bitmap bitmap) {

        OutputStream fos = null;

        try {

            String endings = ".jpg";
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            
            String retval = fgGetStringPref("pref_ImageFormat", "jpg");

            // Any stored value other than "png" keeps JPEG.
            if (retval.equals("png")) {

                endings = ".png";
                compressFormat = Bitmap.CompressFormat.PNG;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(calendar.getTimeInMillis());
            // Calendar months start at zero, hence the +1, so month index 2 prints as 03. Names
            // resolve to the second, so two saves in the same second reuse the name and the later
            // write overwrites the earlier file.
            String fileName = String.format(Locale.getDefault(), "ScreenGrab_%d%02d%02d_%02d%02d%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(path, "/ScreenGrab/");
            // Creates Pictures and ScreenGrab if they are missing; the result is ignored, so a
            // failure only shows when the stream is opened.
            file.mkdirs();
            File image = new File(file, fileName + endings);
            fos = new FileOutputStream(image);
            // The quality 90 applies to JPEG; PNG is lossless and ignores it.
            bitmap.compress(compressFormat, 90, fos);
            fos.flush();
            fos.close();

            // The scan lets gallery apps list the new file; the callback is empty, so nothing
            // waits for the scan to finish.
            MediaScannerConnection.scanFile(m_context,
                    new String[]{image.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        public void onScanCompleted(String path, Uri uri) {
                            
                        }
                    });

        } catch (Exception e) {
            String retval = e.getMessage();
            Toast.makeText(m_context, retval, Toast.LENGTH_LONG).show();
        } finally {
            // Runs on success and failure: the progress dialog is dismissed, the file closed and
            // the pending image data cleared.
            if (mImageProgress != null)
                mImageProgress.dismiss();
            try { if (fos != null) fos.close(); } catch (IOException e) { }

            mImageData = null;
        }
    }

    /**
     * With the watermark preference on (default true), draws the launcher icon in the bottom-right
     * corner. The logo box starts at one eleventh of each side (integer division), then one side
     * shrinks to keep the icon's ratio. Example: 1080x1920 with a square icon gives a 98x174 box;
     * 0.5625 < 1, so the height becomes 98 and the logo is drawn at (982, 1822).
     */
    public Bitmap fgGetBitmapWithLogo(Bitmap bitmap, int imgW, int imgH) {
        boolean bolShow = fgGetBoolPref("pref_WatermarkVisible", true);

        if (bolShow) {
            Bitmap frontBitmap = Bitmap.createBitmap(imgW, imgH, bitmap.getConfig());
            Canvas canvas = new Canvas(frontBitmap);

            float LogoWidth = (imgW / 11);
            float LogoHeight = (imgH / 11);

            Bitmap logoBitmap = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.ic_launcher);

            float LogoRatio = (float) logoBitmap.getWidth() / (float) logoBitmap.getHeight();
            float ImageRatio = (float) imgW / (float) imgH;

            if (ImageRatio < LogoRatio) {
                LogoHeight = LogoWidth / LogoRatio;
            } else {
                LogoWidth = LogoHeight * LogoRatio;
            }

            logoBitmap = Bitmap.createScaledBitmap(logoBitmap, (int) LogoWidth, (int) LogoHeight, false);

            float paddingX = imgW - LogoWidth;
            float paddingY = imgH - LogoHeight;

            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(logoBitmap, (int) paddingX, (int) paddingY, null);
            return frontBitmap;

        } else {
            return bitmap;
        }
    }

    /**
     * Scales the image to fit inside reqW x reqH without distortion and centres it on black bars
     * from the blackpad resource. Example: 1000x500 with request 600x800 is swapped to 800x600
     * because the image is landscape; 1.333 < 2, so the image becomes 800x400 at y = 100, and
     * m_CamGalImgDim is "0|100|800|400".
     */
    public Bitmap fgGetPaddedBitmap(Bitmap bitmap, int reqW, int reqH) {

        int imgW = bitmap.getWidth();
        int imgH = bitmap.getHeight();

        if (imgW > imgH && reqH > reqW) {
            int tmp = reqH;
            reqH = reqW;
            reqW = tmp;
        }

        Bitmap padbitmap = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.blackpad);
        // The pad is stretched to fill the whole target, forming the bars around the image.
        padbitmap = Bitmap.createScaledBitmap(padbitmap, reqW, reqH, false);

        float imgRatio = (float) imgW / (float) imgH;
        float reqRatio = (float) reqW / (float) reqH;
        int newImgW = 0, newImgH = 0;
        int newImgX = 0, newImgY = 0;

        if (reqRatio < imgRatio) {
            newImgH = (int) (reqW / imgRatio);
            newImgW = reqW;
            newImgX = 0;
            newImgY = (reqH - newImgH) / 2;
        } else {
            newImgW = (int) (reqH * imgRatio);
            newImgH = reqH;
            newImgY = 0;
            newImgX = (reqW - newImgW) / 2;
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, newImgW, newImgH, false);
        m_CamGalImgDim = newImgX + "|" + newImgY + "|" + newImgW + "|" + newImgH;

        Bitmap dstBmp = Bitmap.createBitmap(reqW, reqH, padbitmap.getConfig());

        Canvas canvas = new Canvas(dstBmp);
        canvas.drawBitmap(padbitmap, 0, 0, null);
        canvas.drawBitmap(bitmap, newImgX, newImgY, null);

        return dstBmp;
    }

    /**
     * Builds a matrix for the EXIF orientation, and the identity and unknown cases return the
     * input as it is. Otherwise the input is recycled after the copy, so callers must use only the
     * returned bitmap. If an OutOfMemoryError is thrown, null is returned and the input is left
     * unrecycled.
     */
    public Bitmap fgRotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matNew = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matNew.setScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matNew.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matNew.setRotate(180);
                matNew.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matNew.setRotate(90);
                matNew.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matNew.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matNew.setRotate(-90);
                matNew.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matNew.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
                return bitmap;
            default:
                return bitmap;
        }

        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matNew, true);
            bitmap.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return rotatedBitmap;

    }

    /**
     * Starts from 25 dp plus the prefTBSize preference and steps down by one pixel until sz
     * buttons plus 150 px fit under the screen width. Example: sz 8, preference 5 and density 3
     * give 90 px; with a width of 720, the loop stops at 71, since 8 * 71 + 150 = 718.
     */
    public int fnGetTbSize(int sz, DisplayMetrics metrics) {
        int rtsize = 0;
        int screenWidth = 0;
        int tbSize = fgGetIntPref("prefTBSize", 0);
        rtsize = fgGetPxFromDP(25 + tbSize);

        // Shrink the button size until the whole bar fits the screen width
        while (true) {
            screenWidth = sz * rtsize + 150;
            if (screenWidth < metrics.widthPixels)
                break;
            rtsize -= 1;
        }
        return rtsize;
    }

    /**
     * When preRand is true and the watermark preference is off (default false here), ltVal is
     * divided by rands and rounded up, e.g. 10 and 3 give 4. A draw from 0..4 then passes for 0 or
     * 4, so two of five outcomes pass.
     */
    public boolean fgPassRndBy(Integer ltVal, Integer rands,  Boolean preRand) {

        boolean rndPassed = false;
        int newrand;

        boolean bolPro = fgGetBoolPref("pref_WatermarkVisible", false);

        if (!bolPro && preRand) {

            ltVal = (int) Math.ceil((double) ltVal / rands);
        }

		/*
         * Passes when the random value is 0 or equal to ltVal
		 */
        newrand = fgGenerateInt(0, ltVal);
        rndPassed = (newrand % ltVal) == 0;
        return rndPassed;
    }

    /**
     * CLEAR_TOP brings an existing MainActivity forward and removes activities above it;
     * fgGoToHome sends the same intent with pref_EXIT false instead of true.
     */
    public void fgExitApp() {
        Intent i = new Intent(m_context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pref_EXIT", true);
        m_context.startActivity(i);
    }

    public void fgGoToHome() {
        Intent i = new Intent(m_context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pref_EXIT", false);
        m_context.startActivity(i);
    }

    public void fgShowToastMessage(String message) {
        Toast.makeText(m_context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the argument unchanged.
     */
    public String fgGetAdUnitId_Interstitial(String default_adUnitId) {
        return default_adUnitId;
    }

    /**
     * Clamps to 10..80: 5 gives 10, 95 gives 80, 50 stays 50.
     */
    public int fgGetPercentLimit(int percent) {
        int retvalue;

        if (percent < 10)
            retvalue = 10;
        else if (percent > 80)
            retvalue = 80;
        else
            retvalue = percent;

        return retvalue;
    }

    public int fgGetResizeRadius(float rawX, float rawY, float viewXOne, float viewYOne, int resized) {
        // Halves the summed differences, divides by resized, multiplies by 20, then clamps to
        // 20..100. Example: differences totalling 10 with resized 2 give 10 * 0.5 / 2 * 20 = 50.
        int radius = (int) ((((rawX - rawY) + (viewXOne - viewYOne)) * 0.50f / resized) * 20);

        if (radius < 20)
            radius = 20;

        if (radius > 100)
            radius = 100;

        return radius;
    }
}
