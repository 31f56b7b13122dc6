/*
 * Runs a floating screenshot button as overlay windows: a draggable button, a bottom toolbar with
 * home, gallery and exit buttons, and a remove circle shown while dragging. onCreate inflates the
 * three views, and fnInitializeAll wires their listeners, builds their layout params and attaches
 * them. onStartCommand then turns the received intent into the MediaProjection that each tap needs
 * to mirror the screen into an ImageReader. Each capture is either stored through SGCommons and
 * opened in EditStillLayer, or saved on a worker thread. The "pref_IadMode" preference, set to
 * HOME or EXIT before an interstitial may show, tells the ad listener which screen to open when
 * the ad closes or fails.
 */
package rohi.easyscreenshot;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Started, never bound: onBind returns null, and the service lives until onDestroy tears down the
 * projection and the overlays.
 */
public class FBtnService extends Service {

    /**
     * Static and shared by every delayed step; it is created with the looper of the thread that
     * initialises the class, so runnables posted from the capture worker thread run there rather
     * than on the worker.
     */
    private static Handler handler = new Handler();
    private SGCommons mSharedData;
    private OrientationObserver mObserverOrientation;
    private InterstitialAd mInterstitialAd;

    private WindowManager m_WindowManager;
    private View m_motherView, m_tohomView, m_removeView;
    private WindowManager.LayoutParams m_motherLParams, m_toobLParamsT1, m_removeLParams;
    private Button m_motherBtn, m_homeBtn, m_galleryBtn, m_exitBtn;
    /**
     * Finger position inside the button at ACTION_DOWN; subtracting it from raw screen coordinates
     * keeps the button's corner the same distance from the finger, so the button does not jump
     * when dragged.
     */
    float[] m_touchOffset = new float[]{0f, 0f};
    /**
     * Raw screen point of ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
     */
    int[] m_touchDown = new int[]{-1, -1};
    /**
     * Written at ACTION_UP by the touch listener, which runs before the view's own click handling,
     * so the click listener reads the value for the same release.
     */
    private boolean m_hasButtonMove = false;

    MediaProjectionManager mediaProjectionManager;
    MediaProjection mediaProjection;
    VirtualDisplay m_virtualDisplay;
    DisplayMetrics m_displayMetrics;
    ImageReader mImageReader ;
    /**
     * Screen size in pixels, used for the capture size, the edge snapping and the stored percent
     * positions; m_count counts the captures saved since onCreate and is shown on the button.
     */
    Intent m_data; int mwidth = 1, mheigth = 1; int m_count = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        m_data = intent;
        // Android always runs onCreate before onStartCommand, so mediaProjectionManager is already
        // set here. The intent carries the projection permission result. mediaProjection is only
        // assigned here, and the capture button depends on it. The consent does not outlive the
        // process, so the service is not restarted without it.
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, m_data);
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every preference read and write, and the dp-to-pixel and save helpers below, go through
        // this one object.
        mSharedData = new SGCommons(this.getApplicationContext());

        mObserverOrientation = new OrientationObserver(this);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(mSharedData.fgGetAdUnitId_Interstitial("ca-app-pub-0000000000000000/0000000000"));
        // Loading starts now, so an ad may be ready by the time home or exit is pressed; each show
        // is guarded by isLoaded.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A home or exit that was waiting on this ad is carried out anyway, then the mode
                // is cleared so a later callback does nothing.
                if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("EXIT")) fnExitApp();
                if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("HOME")) fnGoToMain();
                mSharedData.fgSetStringPref("pref_IadMode", "");
            }

            @Override
            public void onAdOpened() { removeView(); }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // The mode saved before show() chooses the next screen once the ad is dismissed.
                if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("EXIT")) fnExitApp();
                if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("HOME")) fnGoToMain();
                mSharedData.fgSetStringPref("pref_IadMode", "");
            }
        });

        // Enabled only when a sensor can report orientation; its callback rebuilds the layout when
        // the screen width changes.
        if (mObserverOrientation.canDetectOrientation()) mObserverOrientation.enable();

        // INITIALIZE LAYOUT VIEWS
        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The default "FBEDITSTILL" picks the edit layout, any other value picks fbstill; the same
        // check later sends each capture to editing or to saving.
        int resId = R.layout.fbstill;
        if (mSharedData.fgGetStringPref("pref_FBType", "FBEDITSTILL").equals("FBEDITSTILL"))
            resId = R.layout.fbeditstill;
        // Inflated without a parent because each view becomes a window of its own through the
        // WindowManager.
        m_motherView = inflate.inflate(resId, null);
        m_tohomView = inflate.inflate(R.layout.tb_ho, null);
        m_removeView = inflate.inflate(R.layout.fbremove, null);


        m_count = 0; m_hasButtonMove = false;
        m_motherBtn = m_motherView.findViewById(R.id.start);
        m_homeBtn = m_tohomView.findViewById(R.id.btn_home);
        m_galleryBtn = m_tohomView.findViewById(R.id.btn_gallery);
        m_exitBtn = m_tohomView.findViewById(R.id.btn_exit);

        // Must follow the findViewById calls, since it attaches listeners to those buttons;
        // fgSetTbSize then needs the display metrics that fnInitializeAll reads.
        fnInitializeAll();
        fgSetTbSize();
        mSharedData.fgSetStringPref("pref_IadMode", ""); // initialise ad mode

    }

    /**
     * Reads the screen metrics, sets every listener, builds the three window params and attaches
     * or moves the windows. It runs again on a width change, and because fnRefresh updates windows
     * that are already attached, nothing is added twice. The touch listener reads m_motherLParams,
     * created further down, only once a touch arrives.
     */
    private void fnInitializeAll(){
        m_WindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // onStartCommand needs this manager to turn the consent intent into a projection.
        mediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        m_displayMetrics = new DisplayMetrics();
        m_WindowManager.getDefaultDisplay().getMetrics(m_displayMetrics);
        mwidth = m_displayMetrics.widthPixels;
        mheigth = m_displayMetrics.heightPixels;

        // EVENT LISTENERS FOR THE BUTTONS
        m_motherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A release that ends a drag also produces a click; this makes that click do
                // nothing.
                if (m_hasButtonMove) return;
                // Both overlays are hidden before mirroring so they are absent from the frame, and
                // shown again afterwards.
                m_motherView.setVisibility(View.GONE);
                m_tohomView.setVisibility(View.GONE);

                // A fresh reader at full screen size for each tap; RGBA_8888 matches the ARGB_8888
                // bitmap the bytes are copied into below.
                mImageReader = ImageReader.newInstance(mwidth, mheigth, PixelFormat.RGBA_8888, 2);
                // The auto-mirror virtual display copies the screen into the reader's surface.
                m_virtualDisplay = mediaProjection.createVirtualDisplay("capingress", mwidth, mheigth, m_displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);

                // The thread only posts to the handler; the 200 ms delay gives the display time to
                // deliver a frame, and the posted code runs on the handler's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                // Returns the newest frame and drops older ones, or null when no
                                // frame has come yet.
                                Image image = mImageReader.acquireLatestImage();
                                if (image == null) {
                                    // No frame has come yet: the button is back for another tap.
                                    m_virtualDisplay.release();
                                    mImageReader.close();
                                    m_tohomView.setVisibility(View.VISIBLE);
                                    m_motherView.setVisibility(View.VISIBLE);
                                    return;
                                }
                                Image.Plane[] planes = image.getPlanes();
                                ByteBuffer buffer = planes[0].getBuffer();
                                int width = image.getWidth();
                                int height = image.getHeight();
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // Rows may be wider than the image. With width 1080, pixelStride 4
                                // and rowStride 4352, rowPadding is 4352 - 4320 = 32 bytes, that
                                // is 8 pixels.
                                int rowPadding = rowStride - pixelStride * width;

                                // Widening the bitmap by the padding (1080 + 8 = 1088 in the
                                // example) makes each bitmap row match one buffer row, so
                                // copyPixelsFromBuffer stays aligned.
                                Bitmap b = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                                b.copyPixelsFromBuffer(buffer);
                                // Back to the real image width, 1088 - 8 = 1080 in the example, so
                                // the padding columns are never scanned.
                                int capturedWidth = b.getWidth() - rowPadding / pixelStride;
                                int halfWidth = capturedWidth / 2;
                                // crop fully transparent columns on both sides, judged by the first row
                                int leadingTxCropWidth = 0;
                                // Any transparent pixel in the left half moves the crop to one
                                // past it, so transparent columns 0 to 9 give a crop of 10.
                                for (int i = 0; i < halfWidth; i++) {
                                    int pixel = b.getPixel(i, 0);
                                    if (((pixel & 0xff000000) >> 24) == 0) leadingTxCropWidth = i + 1;
                                }
                                // Walking leftwards from the right edge, the last assignment is
                                // the leftmost transparent column past the middle, so transparent
                                // columns 1070 to 1079 leave capturedWidth at 1070.
                                for (int i = capturedWidth - 1; i > halfWidth; i--) {
                                    int pixel2 = b.getPixel(i, 0);
                                    if (((pixel2 & 0xff000000) >> 24) == 0) capturedWidth = i;
                                }
                                // Keeps columns from leadingTxCropWidth up to capturedWidth over
                                // the full height; with the numbers above that is 1060 columns
                                // starting at 10.
                                Bitmap bitmap = Bitmap.createBitmap(b, leadingTxCropWidth, 0, capturedWidth - leadingTxCropWidth, b.getHeight());
                                // Stretched back to the frame size without filtering, so every
                                // capture matches the screen dimensions.
                                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                                b.recycle();
                                // Edit mode stores the capture under "_editoutraw" for
                                // EditStillLayer; starting an activity from a service needs
                                // FLAG_ACTIVITY_NEW_TASK, and onDestroy is then called directly to
                                // stop the projection and take down the overlays.
                                if (mSharedData.fgGetStringPref("pref_FBType", "FBEDITSTILL").equals("FBEDITSTILL")) {
                                    mSharedData.fgStoreImgToB64("_editoutraw", bitmap);
                                    Intent myintent = new Intent(getApplicationContext(), EditStillLayer.class);
                                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    myintent.putExtra("pref_ManualOrientation", "");
                                    myintent.putExtra("pref_CamGalImgDim", "");
                                    startActivity(myintent);
                                    onDestroy();
                                } else {
                                    Bitmap bitmapWithLogo = mSharedData.fgGetBitmapWithLogo(bitmap, width, height);
                                    // Saving runs on its own thread, so this handler's thread goes
                                    // straight on to bring back the button.
                                    Thread thread = new Thread(new SaveRunnable(bitmapWithLogo));
                                    thread.setPriority(Thread.MAX_PRIORITY);
                                    thread.start();
                                    image.close();
                                    // Each tap mirrors into a display and reader of its own.
                                    m_virtualDisplay.release();
                                    mImageReader.close();
                                    m_tohomView.setVisibility(View.VISIBLE);
                                    m_motherView.setVisibility(View.VISIBLE);
                                    // The new count shows on the button in large red text for 200
                                    // ms, then the text returns to black at size 12.
                                    m_count++;
                                    if (m_count > 0) {
                                        m_motherBtn.setText(String.valueOf(m_count));
                                        m_motherBtn.setTextColor(Color.rgb(191, 0, 0));
                                        m_motherBtn.setTextSize(32);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                m_motherBtn.setTextColor(Color.BLACK);
                                                m_motherBtn.setTextSize(12);
                                            }
                                        }, 200);
                                    }
                                }
                            }
                        }, 200);
                    }
                }).start();

            } // CLICK
        });

        // Handles drag, snapping and the remove circle; it runs before the click listener for
        // every event of the gesture.
        m_motherBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Left-top gravity makes x and y absolute offsets from the screen's top-left
                // corner.
                m_motherLParams.gravity = Gravity.LEFT | Gravity.TOP;
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_touchOffset[0] = event.getX();
                        m_touchOffset[1] = event.getY();
                        m_touchDown[0] = x;
                        m_touchDown[1] = y;
                        // Each touch shows the remove circle at its small size: a 50 dp circle
                        // with a 20 dp X pulled 35 dp to the left.
                        m_removeView.setVisibility(View.VISIBLE);
                        fnRefresh(m_removeView, m_removeLParams);

                        ImageView imgRemoveCirc = m_removeView.findViewById(R.id.remove_circ);
                        imgRemoveCirc.getLayoutParams().height = mSharedData.fgGetPxFromDP(50);
                        imgRemoveCirc.getLayoutParams().width = mSharedData.fgGetPxFromDP(50);
                        LinearLayout.LayoutParams paramsRemoveX = new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(20), mSharedData.fgGetPxFromDP(20));
                        paramsRemoveX.setMargins(mSharedData.fgGetPxFromDP(-35), 0, 0, 0);
                        paramsRemoveX.gravity = Gravity.CENTER;
                        ImageView imgRemoveX = m_removeView.findViewById(R.id.remove_x);
                        imgRemoveX.setLayoutParams(paramsRemoveX);

                        break;
                    case MotionEvent.ACTION_UP:
                        // Passes the circle's centre, the release point and 120 to
                        // fgIsWithinRemoveCirc; the centre height uses the last m_removeLParams.y,
                        // which is 65 dp, or 75 dp after a move over the circle.
                        if (mSharedData.fgIsWithinRemoveCirc(mwidth / 2, mheigth - m_removeLParams.y, x, y, 120)) {
                            removeView(); // dropped on the remove circle: exit
                            mSharedData.fgSetStringPref("pref_IadMode", "EXIT");
                            // When fgPassRndBy(6, 3, true) passes and an ad has loaded, the ad is
                            // shown and its listener finishes the exit; in every other case the
                            // exit happens at once.
                            if (mSharedData.fgPassRndBy(6, 3, true)) {
                                if (mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                } else {
                                    fnExitApp();
                                }
                            } else {
                                fnExitApp();
                            }
                        } else {
                            // A release within 20 px horizontally and 100 px vertically counts as
                            // a tap: down at (500, 800) and up at (510, 870) is a tap, while up at
                            // (530, 800) is a drag.
                            if ((Math.abs(x - m_touchDown[0]) < 20) && (Math.abs(y - m_touchDown[1]) < 100)) {
                                m_hasButtonMove = false;
                            } else {
                                m_hasButtonMove = true;
                            }
                            int xf = (int) (x - m_touchOffset[0]);
                            int yf = (int) (y - m_touchOffset[1]);
                            // Three placements run in turn, the second and third on later turns of
                            // the handler's looper: snapped to an edge, inset by refreshView3,
                            // then snapped again, which leaves the stored position at the edge.
                            refreshView2(xf, yf);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshView3(xf, yf);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshView2(xf, yf);
                                        }
                                    }, 0);
                                }
                            }, 0);

                            // Puts back the toolbar that the first move removed.
                            fnRefresh(m_tohomView, m_toobLParamsT1);
                            m_removeView.setVisibility(View.GONE);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // refreshView can exit or go home when y leaves its range, and both paths
                        // remove every overlay.
                        refreshView((int) (x - m_touchOffset[0]), (int) (y - m_touchOffset[1]));
                        // The drag went home or exited, and the overlays are gone.
                        if (m_motherView.getParent() == null) break;
                        // The toolbar stays hidden for the rest of the drag.
                        if (m_tohomView.getParent() != null) {
                            m_WindowManager.removeView(m_tohomView);
                        }
                        // The remove window sits 65 dp above the bottom edge while the finger is
                        // away from it.
                        m_removeLParams.y = mSharedData.fgGetPxFromDP(65);
                        m_removeView.setVisibility(View.VISIBLE);
                        // Over the circle it grows to 110 dp and drops to 55 dp, and the button is
                        // placed with the same bottom-centre params at 75 dp, so it sits on the
                        // circle.
                        if (mSharedData.fgIsWithinRemoveCirc(mwidth / 2, mheigth - m_removeLParams.y, x, y, 120)) {
                            m_removeLParams.y = mSharedData.fgGetPxFromDP(55);
                            ImageView imgCirc = m_removeView.findViewById(R.id.remove_circ);
                            imgCirc.getLayoutParams().height = mSharedData.fgGetPxFromDP(110);
                            imgCirc.getLayoutParams().width = mSharedData.fgGetPxFromDP(110);
                            LinearLayout.LayoutParams paramsX = new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(20), mSharedData.fgGetPxFromDP(20));
                            paramsX.setMargins(mSharedData.fgGetPxFromDP(-65), 0, 0, 0);
                            paramsX.gravity = Gravity.CENTER;
                            ImageView imgX = m_removeView.findViewById(R.id.remove_x);
                            imgX.setLayoutParams(paramsX);
                            fnRefresh(m_removeView, m_removeLParams);
                            m_removeLParams.y = m_removeLParams.y + mSharedData.fgGetPxFromDP(20);
                            fnRefresh(m_motherView, m_removeLParams);
                        } else {
                            ImageView imgCirc = m_removeView.findViewById(R.id.remove_circ);
                            imgCirc.getLayoutParams().height = mSharedData.fgGetPxFromDP(50);
                            imgCirc.getLayoutParams().width = mSharedData.fgGetPxFromDP(50);
                            LinearLayout.LayoutParams paramsX = new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(20), mSharedData.fgGetPxFromDP(20));
                            paramsX.setMargins(mSharedData.fgGetPxFromDP(-35), 0, 0, 0);
                            paramsX.gravity = Gravity.CENTER;
                            ImageView imgX = m_removeView.findViewById(R.id.remove_x);
                            imgX.setLayoutParams(paramsX);
                            fnRefresh(m_removeView, m_removeLParams);
                        }
                        break;
                }
                // Returning false leaves the event to the view, which is what lets a tap reach the
                // click listener.
                return false;
            }
        }); // touchlistener DRAG/DROP code

        m_motherLParams = new WindowManager.LayoutParams();
        // Not focusable, so keys and input go to the app underneath; from Android 8 only
        // TYPE_APPLICATION_OVERLAY is allowed, and older versions use TYPE_PHONE.
        m_motherLParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        m_motherLParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        m_motherLParams.gravity = Gravity.LEFT | Gravity.TOP;
        m_motherLParams.format = PixelFormat.TRANSPARENT;
        m_motherLParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        m_motherLParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        fnRefresh(m_motherView, m_motherLParams);
        m_motherView.setVisibility(View.VISIBLE);
        // The position is stored as screen percentages, default 50 for the centre; with mwidth
        // 1080 and a stored 25, w is 270.
        int w = mwidth*mSharedData.fgGetIntPref("prefFBposX", 50)/100;
        int h = mheigth*mSharedData.fgGetIntPref("prefFBposY", 50)/100;
        refreshView2( w, h);

        // HOME TOOLBAR
        m_toobLParamsT1 = new WindowManager.LayoutParams();
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
        m_toobLParamsT1.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        m_toobLParamsT1.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        m_toobLParamsT1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        m_toobLParamsT1.format = PixelFormat.TRANSPARENT;
        m_toobLParamsT1.width = WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsT1.height = WindowManager.LayoutParams.WRAP_CONTENT;
        fnRefresh(m_tohomView, m_toobLParamsT1);
        // REMOVE REGION

        m_removeLParams = new WindowManager.LayoutParams();
        m_removeLParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        m_removeLParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        m_removeLParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        m_removeLParams.format = PixelFormat.TRANSPARENT;
        m_removeLParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        m_removeLParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        fnRefresh(m_removeView, m_removeLParams);
        // Attached now but hidden until a drag starts.
        m_removeView.setVisibility(View.GONE);

        m_homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeView();
                mSharedData.fgSetStringPref("pref_IadMode", "HOME");
                // Same flow as exit, with its own fgPassRndBy arguments, and the listener goes to
                // the main screen afterwards.
                if (mSharedData.fgPassRndBy(27, 3, true)) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        fnGoToMain();
                    }
                } else {
                    fnGoToMain();
                }
            }
        });
        m_galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnGoToGallery();
            }
        });
        m_exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeView();
                mSharedData.fgSetStringPref("pref_IadMode", "EXIT");
                if (mSharedData.fgPassRndBy(6, 3, true)) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        fnExitApp();
                    }
                } else {
                    fnExitApp();
                }
            }
        });
    }

    /**
     * Applies the toolbar button size from prefTBSize (default 0) plus 25 dp. If the helper gives
     * 75 px, then 4 × 75 + 120 = 420, which is below a 1080 px width, so the size is applied; when
     * it does not fit, the layout's own sizes stay.
     */
    private void fgSetTbSize() {
        int tbSize = mSharedData.fgGetIntPref("prefTBSize", 0);
        tbSize = mSharedData.fgGetPxFromDP(tbSize + 25);

        if (tbSize*4+120 < m_displayMetrics.widthPixels) {
            m_homeBtn.setLayoutParams(new LinearLayout.LayoutParams(tbSize, tbSize));
            m_galleryBtn.setLayoutParams(new LinearLayout.LayoutParams(tbSize, tbSize));
            m_exitBtn.setLayoutParams(new LinearLayout.LayoutParams(tbSize, tbSize));
        }
    }

    /**
     * Carries one finished bitmap to the worker thread started by the capture handler.
     */
    private class SaveRunnable implements Runnable {
        Bitmap m_bitmap;

        public SaveRunnable(Bitmap bitmap) {
            m_bitmap = bitmap;
        }

        @Override
        public void run() {
            mSharedData.fgSaveRunnable(m_bitmap);
        }
    }

    private void fnStoreForEditOut(String prefKey, Bitmap bitmap) {
        ByteArrayOutputStream baostream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baostream);
        String dbstringImg = Base64.encodeToString(baostream.toByteArray(), Base64.DEFAULT);
        mSharedData.fgSetStringPref(prefKey, dbstringImg);
    }

    /**
     * When pref_MagnetToSide is on (default true), x snaps to 0 left of centre, otherwise to
     * mwidth. The window sits 50 px above y, and the percentages are clamped by fgGetPercentLimit
     * and stored. With mwidth 1080, x 700 snaps to 1080 and stores 100.
     */
    public void refreshView2(int x, int y) {
        if (mSharedData.fgGetBoolPref("pref_MagnetToSide", true))
            x = (x < (mwidth / 2)) ? 0 : mwidth;
        m_motherLParams.x = x;
        m_motherLParams.y = y - 50;
        fnRefresh(m_motherView, m_motherLParams);
        int _x = mSharedData.fgGetPercentLimit((x * 100) / mwidth);
        int _y = mSharedData.fgGetPercentLimit((y * 100) / mheigth);
        mSharedData.fgSetIntPref("prefFBposX", _x);
        mSharedData.fgSetIntPref("prefFBposY", _y);
    }public void refreshView3(int x, int y) {
        if (mSharedData.fgGetBoolPref("pref_MagnetToSide", true))
            x = (x < (mwidth / 2)) ? 50 : mwidth -150;
        m_motherLParams.x = x;
        m_motherLParams.y = y - 50;
        fnRefresh(m_motherView, m_motherLParams);
        int _x = mSharedData.fgGetPercentLimit((x * 100) / mwidth);
        int _y = mSharedData.fgGetPercentLimit((y * 100) / mheigth);
        mSharedData.fgSetIntPref("prefFBposX", _x);
        mSharedData.fgSetIntPref("prefFBposY", _y);
    }
    public void refreshView(int x, int y) {
        // A drag above the top edge exits, and one within 150 px of the bottom goes to the main
        // screen, even mid-drag; the button is then not put back.
        if (y < 0) { fnExitApp(); return; }
        if (y > (mheigth - 150)) { fnGoToMain(); return; }
        // A mid-drag move does no snapping and writes no preference; the position is stored only
        // at release.
        m_motherLParams.x = x;
        m_motherLParams.y = y - 50;
        fnRefresh(m_motherView, m_motherLParams);
    }

    /**
     * The window is added the first time and updated after that, so the same call both creates and
     * moves any of the three overlays.
     */
    private void fnRefresh(View view, WindowManager.LayoutParams layoutParams) {
        if (view.getParent() != null) {
            m_WindowManager.updateViewLayout(view, layoutParams);
        } else {
            m_WindowManager.addView(view, layoutParams);
        }
    }

    /**
     * Each window is checked before removal, so calling this more than once (ad opened, exit,
     * onDestroy) does no harm.
     */
    public void removeView() {
        if (m_motherView.getParent() != null) {
            m_WindowManager.removeView(m_motherView);
        }
        if (m_tohomView.getParent() != null) {
            m_WindowManager.removeView(m_tohomView);
        }
        if (m_removeView.getParent() != null) {
            m_WindowManager.removeView(m_removeView);
        }
    }

    /**
     * Called by the system and directly by fnExitApp, fnGoToMain and edit-mode captures; it stops
     * the projection, stops the service with its start intent, then releases capture objects,
     * overlays and the sensor listener.
     */
    @Override
    public void onDestroy() {
        mediaProjection.stop();
        stopService(m_data);
        super.onDestroy();
        if (m_virtualDisplay != null) { m_virtualDisplay.release(); }
        if (mImageReader != null) { mImageReader.setOnImageAvailableListener(null, null); }
        removeView();
        mObserverOrientation.disable();
    }

    /**
     * Opens MainActivity with pref_EXIT true; a service context needs FLAG_ACTIVITY_NEW_TASK to
     * start an activity.
     */
    private void fnExitApp() {
        mSharedData.fgSetStringPref("pref_IadMode", "");
        Intent intent = new Intent("intent.my.action");
        intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pref_EXIT", true);
        getApplicationContext().startActivity(intent);
        onDestroy();
    }

    /**
     * Same as fnExitApp, but with pref_EXIT false, so MainActivity is told not to exit.
     */
    private void fnGoToMain() {
        mSharedData.fgSetStringPref("pref_IadMode", "");
        Intent intent = new Intent("intent.my.action");
        intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pref_EXIT", false);
        getApplicationContext().startActivity(intent);
        onDestroy();
    }

    /**
     * Opens an image picker in a new task; the overlays stay on screen.
     */
    private void fnGoToGallery() {
        Intent myintent = new Intent();
        myintent.setAction(Intent.ACTION_PICK);
        myintent.setType("image/*");
        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myintent);
    }

    /**
     * Clears every button listener so that fnInitializeAll can attach fresh ones.
     */
    private void fnRemoveEventListener() {
        m_motherBtn.setOnClickListener(null);
        m_motherBtn.setOnTouchListener(null);
        m_homeBtn.setOnClickListener(null);
        m_galleryBtn.setOnClickListener(null);
        m_exitBtn.setOnClickListener(null);
    }
    private class OrientationObserver extends OrientationEventListener {

        public OrientationObserver(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
            // Listening starts only when onCreate enables it.
            disable();
        }

        public void onOrientationChanged(int orientation) {
            // Round the orientation to the nearest multiple of 90 degrees
            int previousOldOrientation = mSharedData.mOrientationDevice;
            // Snaps to 0, 90, 180 or 270: 100 gives 145 / 90 × 90 = 90, 350 gives 395 / 90 × 90 =
            // 360, which wraps to 0, and an unknown reading of -1 gives 0.
            orientation = (((orientation + 45) / 90 * 90) % 360);
            if (orientation != previousOldOrientation) {
                mSharedData.mOrientationDevice = orientation;
            }
            m_displayMetrics = new DisplayMetrics();
            m_WindowManager.getDefaultDisplay().getMetrics(m_displayMetrics);
            // A width change, as after rotation, rebuilds listeners and window params for the new
            // size; windows already attached are updated in place through fnRefresh.
            if(mwidth != m_displayMetrics.widthPixels) {
                fnRemoveEventListener(); // remove the listeners before re-initializing
                fnInitializeAll();
                handler.postDelayed(new Runnable() { @Override public void run() {
                }
                }, 1500);
            }
        }
    }
}
