/*
 * Shows a stored screenshot full-screen with a dashed crop frame the user can drag or resize, plus
 * a floating toolbar window added through the WindowManager. The frame starts from the intent
 * extra "pref_CamGalImgDim" ("x|y|w|h" in view pixels), and MyView's touch handlers move its edges
 * and corners by editing the outer class's mStart/mEnd crop fields. Each onDraw sorts the frame
 * and clamps it to that region before painting it. The check button cuts the frame out of the
 * bitmap, mapping to the raw bitmap when that one is wider than the region. For "Main" it stores
 * the result and opens EditStillLayer; otherwise it stores it under a Rect or Circ key and
 * finishes. The toolbar window is added in onCreate and onResume and removed in onPause, finish
 * and the navigation handlers.
 */
package rohi.easyscreenshot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The crop coordinates mStartCropX/Y and mEndCropX/Y are view pixels shared by the activity and
 * MyView: MyView's touch code writes them, onDraw normalizes them, and fnGetCropBitmap reads them.
 */
public class CropLayer extends CSGraphicsActivity {

    DisplayMetrics m_displayMetrics;
    private WindowManager m_WindowManager;
    /**
     * Layout params for the toolbar window, kept so onResume can re-add the same window after
     * onPause removed it.
     */
    WindowManager.LayoutParams m_toobLParamsB;
    private View m_iicropView;
    private Button m_exitBtn,m_homeBtn,m_cropextBtn,m_checkBtn;
    private static final String TAG = "ScreenGrabLog";
    private SGCommons mSharedData;

    //Drawing Variables
     private MyView myView;
    /**
     * mBitmap is drawn at the view origin, so its pixels line up with view coordinates; mBitmapRaw
     * is used for output only when it is wider than the region width from the intent.
     */
    private Bitmap mBitmap,mBitmapRaw;


    /**
     * Base64 history of mBitmap: touch_start appends to it only when m_isActiveCount is 1, and
     * m_iBitmapIndex then points at the last entry.
     */
    ArrayList<String> m_aBitmap = new ArrayList<String>();
    private Integer  m_iBitmapIndex = 0 ;

    /**
     * Radius of the handle circles; recomputed on every draw and also used by fnGetResizePat as
     * the touch tolerance once it reaches 50.
     */
    private int m_resizeRad = 20;
    /**
     * -200 marks a frame that has not been set; fnCropPerformClick replaces it with a centered
     * default when start X still holds it.
     */
    private float mStartCropX = -200, mStartCropY = -200, mEndCropX = -200, mEndCropY = -200;
    /**
     * Keys in the SGCommons Base64 store: the first two are read in MyView's constructor, and
     * m_imgR/m_imgC receive the result for Rect and Circ modes.
     */
    String m_fiImag = "_camgalraw";
    String m_fiImagraw = "_camgalrawraw";
    String m_imgR = "m_imgR";
    String m_imgC = "m_imgC";
    /**
     * Hit-test state: -1 makes fnGetResizePat return -1 without testing, 0 means idle and ready,
     * and 101 to 109 name the handle being dragged.
     */
    private int m_rezi = -1;
    /**
     * While this is "hand", onTouchEvent ignores every touch; fnCropPerformClick switches it to
     * "crop".
     */
    private String m_drawtype = "hand";
    private int m_Color = 0xFFA80002;
    private int m_stroW = 15;
    private String m_texten = "Please tap keyboard to enter text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before MyView is built, because MyView's constructor loads both bitmaps
        // through it.
        mSharedData = new SGCommons(this);

        // The window feature has to be requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        myView = new MyView(getApplicationContext());
        setContentView(myView);

        m_displayMetrics = new DisplayMetrics();
        // These metrics give the default frame, the fallback orientation, the width limit for
        // Rect/Circ output and the toolbar button size.
        getWindowManager().getDefaultDisplay().getMetrics(m_displayMetrics);

        m_WindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        m_iicropView = layoutInflater.inflate(R.layout.tb_crop, null);

        m_homeBtn = m_iicropView.findViewById(R.id.btn_home);
        m_exitBtn = m_iicropView.findViewById(R.id.btn_exit);
        m_cropextBtn = m_iicropView.findViewById(R.id.btn_cropextend);
        m_checkBtn = m_iicropView.findViewById(R.id.btn_check);


        m_toobLParamsB = new WindowManager.LayoutParams();
        // Not touch-modal and not focusable, so touches outside the small toolbar reach the crop
        // view underneath.
        m_toobLParamsB.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; earlier versions use
        // TYPE_PHONE.
        m_toobLParamsB.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        m_toobLParamsB.format = PixelFormat.TRANSPARENT;
        m_toobLParamsB.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        m_toobLParamsB.width = WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsB.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Adds the toolbar now; later calls through resumeView update it in place if it is still
        // attached.
        fnRefresh(m_iicropView,m_toobLParamsB);

        //IFRAMETOOLBAR
        //HOME Button
        m_homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fnGoToMain();

            }
        });

        //CLOSE Button
        m_exitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fnExitApp();
            }
        });

        //CHECK Button
        m_checkBtn.setOnClickListener(new View.OnClickListener() {
            // Cuts the frame out with fnGetCropBitmap and sends it on according to "pref_Type";
            // the activity finishes on every path.
            public void onClick(View v) {
                //Get crop bitmap
                Bitmap bitmaptogive = fnGetCropBitmap();

                //Screen height and width
                Integer screenWidth = m_displayMetrics.widthPixels;
                Integer screenHeight = m_displayMetrics.heightPixels;


                //Send to appropriate layer
                if (getIntent().getStringExtra("pref_Type").equals("Main")) {
                    //Pad bitmap again and open the edit layer
                    Bitmap paddedbm = mSharedData.fgGetPaddedBitmap(bitmaptogive, screenWidth, screenHeight);
                    // The padded image is stored under "_editoutraw", and its aspect picks the
                    // editor's orientation: a 1080x720 result gives "Landscape", and a square one
                    // gives "Portrait".
                    mSharedData.fgStoreImgToB64("_editoutraw", paddedbm);

                    int iImaW = paddedbm.getWidth();
                    int iImaH = paddedbm.getHeight();
                    Intent intent1 = new Intent(CropLayer.this, EditStillLayer.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (iImaW > iImaH) {
                        intent1.putExtra("pref_ManualOrientation", "Landscape");
                    } else {
                        intent1.putExtra("pref_ManualOrientation", "Portrait");
                    }

                    // The same region string this activity received is passed on unchanged.
                    intent1.putExtra("pref_CamGalImgDim", mSharedData.m_CamGalImgDim);
                    startActivity(intent1);
                } else {

                    // Rect/Circ output is limited to screen width with the aspect kept: a
                    // 2160x1200 crop on a 1080-wide screen gives ratio 2 and becomes 1080x600.
                    if (bitmaptogive.getWidth() > screenWidth) {
                        float ratio = (float) bitmaptogive.getWidth() / screenWidth;
                        bitmaptogive = Bitmap.createScaledBitmap(bitmaptogive, screenWidth, (int) (bitmaptogive.getHeight() / ratio), true);
                    }

                    // Any other type stores nothing but still finishes.
                    if (getIntent().getStringExtra("pref_Type").equals("Rect")) {
                        //Send bitmap
                        mSharedData.fgSetBoolPref("pref_ComingFromII", true);
                        mSharedData.fgStoreImgToB64(m_imgR, bitmaptogive);
                    } else if (getIntent().getStringExtra("pref_Type").equals("Circ")) {
                        //Send bitmap
                        mSharedData.fgSetBoolPref("pref_ComingFromII", true);
                        mSharedData.fgStoreImgToB64(m_imgC, bitmaptogive);
                    }
                }
                // The overridden finish also removes the toolbar window.
                finish();
            }
        });

        //CROP EXTPAND Button
        m_cropextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fnCropOut();
            }
        });

        // "pref_ManualOrientation" is compared directly, so the extra is expected to be present;
        // any value other than Landscape or Portrait falls back to the current width/height
        // comparison.
        if (getIntent().getStringExtra("pref_ManualOrientation").equals("Landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getIntent().getStringExtra("pref_ManualOrientation").equals("Portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (m_displayMetrics.widthPixels>m_displayMetrics.heightPixels) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Loads the frame from the intent and turns touch handling on.
        fnCropOut();

        fgSetTbSize();

        // Clears pref_IadMode in the shared preferences each time this screen opens.
        mSharedData.fgSetStringPref("pref_IadMode","");

    }

    /**
     * The toolbar is removed first; otherwise the overlay window would stay on top of
     * MainActivity, which is brought forward with CLEAR_TOP and told to exit through
     * pref_EXIT=true.
     */
    private void fnExitApp() {
        removeView();
        Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("pref_EXIT", true);
        startActivity(myIntent);

    }

    /**
     * Same as fnExitApp except pref_EXIT is false, so MainActivity is reached without being told
     * to exit.
     */
    private void fnGoToMain() {

        removeView();
        Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("pref_EXIT", false);
        startActivity(myIntent);

    }

    //----------------------------
    //----------------------------
    private void fnCropOut(){
        //From previous allocation
        String StartEndCoord =              getIntent().getStringExtra("pref_CamGalImgDim");

        // The extra is "x|y|w|h"; the end corner is start plus size, so "100|200|800|600" gives a
        // frame from (100,200) to (900,800).
        StringTokenizer stRaw = new StringTokenizer(StartEndCoord,"|");
        mStartCropX= Float.parseFloat(stRaw.nextToken());
        mStartCropY= Float.parseFloat(stRaw.nextToken());
        mEndCropX= Float.parseFloat(stRaw.nextToken()) + mStartCropX;
        mEndCropY= Float.parseFloat(stRaw.nextToken()) + mStartCropY;

        fnCropPerformClick();
    }

    /**
     * Taps once off-screen to arm the touch state: during onCreate m_rezi is still -1, so
     * touch_start neither hit-tests nor composites the bitmap, and touch_up then sets m_rezi to 0,
     * which enables hit testing.
     */
    private void fnCropPerformClick(){
          myView.touch_start(-200, -200);
          myView.invalidate();
          myView.touch_up();
          m_drawtype = "crop";

          // Only when the start X is still -200 is a 500x500 frame centered on the screen and
          // clamped to it: on a 1080x1920 screen it runs from (290,710) to (790,1210).
          if (mStartCropX==-200) {
              Integer screenWidth = m_displayMetrics.widthPixels;
              Integer screenHeight = m_displayMetrics.heightPixels;

              this.mStartCropX = (screenWidth / 2) - 250;
              if (this.mStartCropX < 0) {
                  this.mStartCropX = 0;
              }
              this.mEndCropX = (screenWidth / 2) + 250;
              if (this.mEndCropX > screenWidth) {
                  this.mEndCropX = (float) screenWidth;
              }
              this.mStartCropY = (screenHeight / 2) - 250;
              if (this.mStartCropY < 0) {
                  this.mStartCropY = 0;
              }
              this.mEndCropY = (screenHeight / 2) + 250;
              if (this.mEndCropY > screenHeight) {
                  this.mEndCropY = (float) screenHeight;
              }


              myView.invalidate();
              myView.touch_up();

          }
    }

    /**
     * Negative starts are clamped to 0; the frame was already clamped to the region by the last
     * onDraw, so the first cut uses view coordinates directly on mBitmap.
     */
    private Bitmap fnGetCropBitmap ()
    {
        float sStartCropX = mStartCropX;
        float sStartCropY= mStartCropY;
        float sEndCropX= mEndCropX;
        float sEndCropY= mEndCropY;

        if (sStartCropX< 0 ) {sStartCropX = 0;}
        if (sStartCropY< 0) {sStartCropY = 0;}
        // Width and height come from end minus the clamped start, truncated to whole pixels.
        int ciw = (int) (sEndCropX - sStartCropX),cih = (int) (sEndCropY - sStartCropY); //crop image width & height
        Bitmap cropBitmap = Bitmap.createBitmap(mBitmap, (int) sStartCropX,(int) sStartCropY, ciw,cih);

        // The region is read again only to map the frame into mBitmapRaw's pixels.
        String StartEndCoord = getIntent().getStringExtra("pref_CamGalImgDim");
        StringTokenizer stRaw = new StringTokenizer(StartEndCoord, "|");
        float physRoiX = Float.parseFloat(stRaw.nextToken());
        float physRoiY = Float.parseFloat(stRaw.nextToken());
        float physRoiW = Float.parseFloat(stRaw.nextToken());
        // The mapping subtracts the region origin and scales by raw width over region width: a
        // region "0|100|1080|…" with a 2160-wide raw image gives ratio 2, so view x 100..600 and y
        // 300..900 become raw x 200..1000 and y 400..1600.
        if (mBitmapRaw.getWidth() > physRoiW) {
            float rawRatio = mBitmapRaw.getWidth() / physRoiW;
            sStartCropX = (sStartCropX-physRoiX) * rawRatio;
            sEndCropX = (sEndCropX-physRoiX) * rawRatio;
            sStartCropY = (sStartCropY-physRoiY) * rawRatio;
            sEndCropY = (sEndCropY-physRoiY) * rawRatio;

            if (sStartCropX< 0 ) {sStartCropX = 0;}
            if (sStartCropY< 0) {sStartCropY = 0;}

            ciw = (int) (sEndCropX - sStartCropX);cih = (int) (sEndCropY - sStartCropY); //crop image width & height
            // The bottom is capped at the raw image height.
            if (mBitmapRaw.getHeight() < (int) sStartCropY + cih) {cih = mBitmapRaw.getHeight() - (int) sStartCropY;}

            // This raw cut replaces the display cut; when the raw image is not wider than the
            // region, the display cut is returned.
            cropBitmap = Bitmap.createBitmap(mBitmapRaw, (int) sStartCropX, (int) sStartCropY, ciw, cih);
        }
        return cropBitmap;
    }

    //----------------------------
    //----------------------------

    private void fnRefresh(View view, WindowManager.LayoutParams params) {
        // Updates the window when it is already attached and adds it otherwise, so repeated calls
        // never add the toolbar twice.
        if (view.getParent() != null) {
            m_WindowManager.updateViewLayout(view, params);
        } else {
            m_WindowManager.addView(view, params);
        }
    }

    private void fgSetTbSize(){

        // Each toolbar button is sized as a square of the size fnGetTbSize returns for four
        // buttons, and the separator is 2dp wide and the same height.
        int itBS= mSharedData.fnGetTbSize(4,m_displayMetrics);

        m_homeBtn.setLayoutParams(new LinearLayout.LayoutParams(itBS, itBS));
        m_exitBtn.setLayoutParams(new LinearLayout.LayoutParams(itBS, itBS));
        m_cropextBtn.setLayoutParams(new LinearLayout.LayoutParams(itBS, itBS));
        m_checkBtn.setLayoutParams(new LinearLayout.LayoutParams(itBS, itBS));
        ImageView ivS = m_iicropView.findViewById(R.id.bg_separator_button1);
        ivS.setLayoutParams(new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(2), itBS));

    }

    public void removeView() {
        // The parent check lets onPause, finish and the navigation handlers each call this without
        // removing an already detached window.
        if (m_iicropView.getParent()!=null) {
            m_WindowManager.removeView(m_iicropView);
        }
    }

    public void resumeView() {
        fnRefresh(m_iicropView,m_toobLParamsB);
    }

    /**
     * The toolbar lives in the WindowManager rather than in this activity's layout, so it has to
     * be removed before finishing.
     */
    public void finish() {
       removeView();
        super.finish();
    }

    /**
     * Re-adds the toolbar each time the activity returns to the foreground.
     */
    public void onResume(){
        super.onResume();
        resumeView();
    }

    /**
     * Takes the toolbar off screen whenever another activity covers this one.
     */
    public void onPause(){
        super.onPause();
        removeView();
    }

    /**
     * Holds a bitmap and passes it to mSharedData.fgSaveRunnable when run.
     */
    private class SaveRunnable implements Runnable {
        Bitmap m_bitmap;

        public SaveRunnable(Bitmap _bitmap){
            m_bitmap = _bitmap;
        }

        @Override
        public void run() {
            mSharedData.fgSaveRunnable(m_bitmap);
        }
    }

    /**
     * History entries in m_aBitmap are recorded only while this equals 1.
     */
    private int m_isActiveCount = 0;

    /**
     * Draws mBitmap with the crop frame and its eight handles, and turns touches into changes of
     * the outer class's crop fields.
     */
    public class MyView extends View {

        private Paint   mBitmapPaint;
        private Path mPath;
        private Path mArr1Path;
        private Path mArr2Path;
        /**
         * Position of the previous touch event, so each move applies only the step since the last
         * event.
         */
        private float mX, mY;

        private int mH,mW;

        //Initialization
        public MyView(Context c) {
            super(c);
            setDrawingCacheEnabled(true);
            mPath = new Path();
            // Starting at -1 blocks hit testing until the first touch_up sets m_rezi to 0.
            mBitmapPaint = new Paint(Paint.DITHER_FLAG); m_rezi = -1;
            mArr1Path =  new Path(); mArr2Path =  new Path();

            // Both images come from the Base64 store; mBitmap has to load, since onDraw and
            // touch_start use it without a check.
            mBitmap = mSharedData.fgRetriveImgFromB64(m_fiImag);
            mBitmapRaw = mSharedData.fgRetriveImgFromB64(m_fiImagraw);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // Fills with a fully transparent colour and draws the bitmap at (0,0), which keeps
            // view and bitmap coordinates identical.
            canvas.drawColor(0x00FFAAAA);

                canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            fnRenderCrop(canvas);
        }

        private void fnRenderCrop(Canvas canvas) {

            // The frame is orange in Main mode and cyan for Rect and Circ.
            int iCCircle;
            if (getIntent().getStringExtra("pref_Type").equals("Main")) {
                iCCircle = 0xFFFF7F00;
            }else{
                iCCircle = 0xFF00ffff;
            }


            int iCircSize = 10;
            // Dashes of 15 px on and 15 px off, started at phase 10.
            DashPathEffect dashEffect = new DashPathEffect(new float[] { 15, 15, 15, 15 },iCircSize);
            Paint  paint_Circ_Locs = new Paint();
            paint_Circ_Locs.setAntiAlias(true);paint_Circ_Locs.setDither(true);paint_Circ_Locs.setStyle(Paint.Style.STROKE);paint_Circ_Locs.setStrokeJoin(Paint.Join.ROUND);
            paint_Circ_Locs.setStrokeCap(Paint.Cap.ROUND); paint_Circ_Locs.setColor(iCCircle);paint_Circ_Locs.setStrokeWidth(iCircSize);


            // Sorts and clamps the shared fields themselves, so the frame the user sees is always
            // inside the region, and later touches start from the corrected values.
            fnCorrectEdgeBoundaries();
            float pvcSX = mStartCropX , pvcSY = mStartCropY;
            float pvcEX = mEndCropX , pvcEY = mEndCropY;
            if (mStartCropX>mEndCropX) {
                pvcSX = mEndCropX;
                pvcEX = mStartCropX;
            }
            if (mStartCropY>mEndCropY) {
                pvcSY = mEndCropY;
                pvcEY = mStartCropY;
            }

                paint_Circ_Locs.setPathEffect(dashEffect);

            // Circ draws an oval inscribed in the frame; Rect and every other type draw the
            // rectangle itself.
            if ( getIntent().getStringExtra("pref_Type").equals("Circ"))
            {
                canvas.drawOval(new RectF(pvcSX,pvcSY,pvcEX,pvcEY),paint_Circ_Locs);
                iCircSize = 3;
            } else {
                if (getIntent().getStringExtra("pref_Type").equals("Rect"))
                {
                    canvas.drawRect(pvcSX, pvcSY, pvcEX , pvcEY , paint_Circ_Locs);iCircSize = 3;
                }
                else
                {
                    canvas.drawRect(pvcSX, pvcSY, pvcEX , pvcEY , paint_Circ_Locs);
                }
            }

            paint_Circ_Locs.setStrokeWidth(iCircSize);

            // Handle radius comes from the frame's view-pixel extents; Main mode recomputes it
            // below from raw-pixel extents.
            m_resizeRad = mSharedData.fgGetResizeRadius(pvcEX,pvcSX,pvcEY,pvcSY,100);

            // Main mode labels the frame with its output size, mapped the same way as in
            // fnGetCropBitmap: a 540-pixel-wide view frame with raw ratio 2 shows "1080 x".
            if (getIntent().getStringExtra("pref_Type").equals("Main")) {

                //Draw Width -------
                float rawLeft = pvcSX;
                float rawTop = pvcSY;
                float rawBottom = pvcEY;
                if (rawLeft<0) {rawLeft = 0;}
                if (rawTop<0) {rawTop = 0;}
                float rawRight = pvcEX;

                String StartEndCoord = getIntent().getStringExtra("pref_CamGalImgDim");
                StringTokenizer stRaw = new StringTokenizer(StartEndCoord, "|");
                float physRoiX = Float.parseFloat(stRaw.nextToken());
                float physRoiY = Float.parseFloat(stRaw.nextToken());
                float physRoiW = Float.parseFloat(stRaw.nextToken());
                if (mBitmapRaw.getWidth() > physRoiW) {
                    float rawRatio = mBitmapRaw.getWidth() / physRoiW;
                    rawLeft = (rawLeft-physRoiX) * rawRatio;
                    rawTop = (rawTop-physRoiY) * rawRatio;
                    rawBottom = (rawBottom-physRoiY) * rawRatio;
                    rawRight = (rawRight-physRoiX) * rawRatio;
                    if (rawLeft<0) {rawLeft = 0;}
                    if (rawTop<0) {rawTop = 0;}
                }


                String w = String.valueOf((int)(rawRight-rawLeft));
                String h = String.valueOf((int)(rawBottom-rawTop));

                Paint p = new Paint();
                p.setColor(Color.BLACK);
                // Black 180x105 box behind the label, centered on the frame.
                canvas.drawRect((pvcSX + pvcEX)/2 - (90), (pvcSY + pvcEY)/2 - (45), (pvcSX + pvcEX)/2 + (90), (pvcSY + pvcEY)/2 + (45)+15, p);

                p.setTextSize(50);
                p.setColor(iCCircle);
                p.setTextAlign(Paint.Align.CENTER);
                // Width with " x" on one line and height 50 px lower, both centered horizontally
                // in the frame.
                canvas.drawText(w + " x" , (pvcEX - pvcSX)/2 + pvcSX , (pvcEY - pvcSY)/2 + pvcSY, p);
                canvas.drawText(h , (pvcEX - pvcSX)/2 + pvcSX , (pvcEY - pvcSY)/2 + pvcSY + 50, p);
                m_resizeRad = mSharedData.fgGetResizeRadius(rawRight,rawLeft,rawBottom,rawTop,300);

            }
        // Eight handle circles, one at each corner and one at each edge midpoint, drawn with a 5
        // px dashed stroke.
        paint_Circ_Locs.setStrokeWidth(5);

         //Resize Pattern
            canvas.drawCircle(pvcSX, pvcSY, m_resizeRad, paint_Circ_Locs);
            canvas.drawCircle(pvcEX, pvcSY, m_resizeRad, paint_Circ_Locs);
            canvas.drawCircle(pvcSX, pvcEY, m_resizeRad, paint_Circ_Locs);
            canvas.drawCircle(pvcEX, pvcEY, m_resizeRad, paint_Circ_Locs);
            canvas.drawCircle((pvcSX+pvcEX)/2 , pvcSY, m_resizeRad, paint_Circ_Locs);
            canvas.drawCircle((pvcSX+pvcEX)/2 , pvcEY, m_resizeRad, paint_Circ_Locs);
            canvas.drawCircle(pvcSX , (pvcSY+pvcEY)/2, m_resizeRad, paint_Circ_Locs);
            canvas.drawCircle(pvcEX , (pvcSY+pvcEY)/2, m_resizeRad, paint_Circ_Locs);

        }

        //Looks for the boundaries and adjusts them if needed
        private void fnCorrectEdgeBoundaries() {
            // Sorts the frame so start is never past end, then clamps it into the region [x, x+w]
            // by [y, y+h]: with region "0|100|1080|1500", a start y of 50 becomes 100 and an end y
            // of 1700 becomes 1600.
            String StartEndCoord = getIntent().getStringExtra("pref_CamGalImgDim");
            StringTokenizer stRaw = new StringTokenizer(StartEndCoord, "|");
            float physRoiX = Float.parseFloat(stRaw.nextToken());
            float physRoiY = Float.parseFloat(stRaw.nextToken());
            float physRoiR = Float.parseFloat(stRaw.nextToken()) + physRoiX;
            float physRoiB = Float.parseFloat(stRaw.nextToken()) + physRoiY;

            //First sort the coordinates
            float sc;
            if (mStartCropX > mEndCropX) {
                sc = mEndCropX;
                mEndCropX = mStartCropX;
                mStartCropX = sc;
            }
            if (mStartCropY > mEndCropY) {
                sc = mEndCropY;
                mEndCropY = mStartCropY;
                mStartCropY = sc;
            }

            //Then compare with Image edges and readjust
            if (physRoiX > mStartCropX) {
                mStartCropX = physRoiX;
            }
            if (physRoiY > mStartCropY) {
                mStartCropY = physRoiY;
            }
            if (physRoiR < mEndCropX) {
                    mEndCropX = physRoiR;
            }
            if (physRoiB < mEndCropY) {
                    mEndCropY = physRoiB;
            }
        }

        /**
         * Returns -1 while hit testing is disabled, 109 for a touch well inside the frame, 101 to
         * 108 for the handles clockwise from top-left, and 0 for no hit.
         */
        private int fnGetResizePat(float ttX, float ttY){

            if (m_rezi==-1) { return m_rezi;}

            // Touch tolerance is at least 50 px, or the drawn handle radius when that is larger.
            int resiR = 50;

            if (m_resizeRad >= resiR) {
                resiR = m_resizeRad;
            }

            // The interior test runs first, shrunk by half the tolerance: for a frame 100..600
            // square and tolerance 50, (350,350) gives 109 (move), while (110,105) misses the
            // inner box 125..575 and matches the top-left handle, giving 101.
            if (fnIsTouchWithinBo(ttX, ttY, mStartCropX, mStartCropY, mEndCropX, mEndCropY, resiR/2)) {
                    return 109;
            } else if (fnIsTouchWithinPt(ttX, ttY, mStartCropX, mStartCropY , resiR)) {
                    return 101;
            } else if (fnIsTouchWithinPt(ttX, ttY, ((mStartCropX+ mEndCropX)/2) , mStartCropY , resiR)) {
                    return 102;
            } else if (fnIsTouchWithinPt(ttX, ttY, mEndCropX , mStartCropY , resiR)) {
                    return 103;
            } else if (fnIsTouchWithinPt(ttX, ttY, mEndCropX , ((mStartCropY+ mEndCropY)/2) , resiR)) {
                    return 104;
            } else if (fnIsTouchWithinPt(ttX, ttY, mEndCropX , mEndCropY , resiR)) {
                    return 105;
            } else if (fnIsTouchWithinPt(ttX, ttY, ((mStartCropX + mEndCropX)/2), mEndCropY , resiR)) {
                    return 106;
            } else if (fnIsTouchWithinPt(ttX, ttY, mStartCropX, mEndCropY , resiR)) {
                    return 107;
            } else if (fnIsTouchWithinPt(ttX, ttY, mStartCropX,  ((mStartCropY + mEndCropY)/2) , resiR)) {
                    return 108;
            } else {return 0;}

        }

        /**
         * Square test: both axis distances must be under iR, so a radius of 0 never matches.
         */
        private boolean fnIsTouchWithinPt(float ttX, float ttY, float ppX, float ppY, int iR) {

            // The free-hand draw types switch handle hits off; "crop" does not match them.
            if (fnIsTextIncluded("freeh|freehr|freehl|freehb",m_drawtype)) {iR = 0;}

            if ( (Math.abs(ttX - ppX) < iR) && (Math.abs(ttY - ppY) < iR) ){
                return true;
            } else {
                return false;
            }
        }

        /**
         * Substring test on the whole list string, not an exact match on one of its items.
         */
        private boolean fnIsTextIncluded(String pListOfTypes, String pCurrType) {
            if (pListOfTypes.contains(pCurrType)) {return true;}else{return false;}
        }

        private void touch_start(float x, float y) {
            //Resize Pattern determination
            m_rezi = fnGetResizePat(x,y);
            // A touch that hits nothing redraws mBitmap into a new bitmap of the same size and
            // sets m_rezi to -1, so moves do nothing until touch_up resets it to 0.
            if (m_rezi==0) {
                Bitmap TemBitmap = Bitmap.createBitmap(mBitmap.getWidth(),mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                m_rezi = -1;
                mBitmap = createSingleImageFromMultipleImages(TemBitmap,mBitmap);
                // Records a snapshot only if the same string is not already stored; entries after
                // the current index are dropped first, and then the index moves to the new last
                // entry.
                if (m_isActiveCount==1) {
                    String ImageString = mSharedData.fgBitmapToB64(mBitmap);
                    if (!m_aBitmap.contains(ImageString)) {

                        int ix;
                        ix = m_aBitmap.size()-1;
                        while (ix > m_iBitmapIndex) {
                            m_aBitmap.remove(ix);
                            ix = ix -1;
                        }

                        m_aBitmap.add(ImageString);
                        m_iBitmapIndex = m_aBitmap.size()-1;
                    }
                }
            }
            mX = x; mY = y;
        }

        /**
         * Each handle changes only its own edges; 109 shifts all four by the same step, so a drag
         * from (300,300) to (320,290) moves the frame 20 right and 10 up.
         */
        private void touch_move(float x, float y) {
            float dx = x - mX;
            float dy = y - mY;

            if (m_rezi == 101) {
                mStartCropX = mStartCropX + dx;
                mStartCropY = mStartCropY + dy;
            }
            if (m_rezi == 102) {
                mStartCropY = mStartCropY + dy;
            }
            if (m_rezi == 103) {
                mStartCropY = mStartCropY + dy;
                mEndCropX = mEndCropX + dx;
            }
            if (m_rezi == 104) {
                mEndCropX = mEndCropX + dx;
            }
            if (m_rezi == 105) {
                mEndCropX = mEndCropX + dx;
                mEndCropY = mEndCropY + dy;
            }
            if (m_rezi == 106) {
                mEndCropY = mEndCropY + dy;
            }
            if (m_rezi == 107) {
                mStartCropX = mStartCropX + dx;
                mEndCropY = mEndCropY + dy;
            }
            if (m_rezi == 108) {
                mStartCropX = mStartCropX + dx;
            }
            if (m_rezi == 109) {
                mStartCropX = mStartCropX + dx;
                mStartCropY = mStartCropY + dy;
                mEndCropX = mEndCropX + dx;
                mEndCropY = mEndCropY + dy;
            }
                // Dragging one edge past the opposite one is allowed here; the next draw re-sorts
                // the frame.
                mX = x; mY = y;
        }

        /**
         * Zero re-enables hit testing for the next press.
         */
        private void touch_up() {
            m_rezi = 0;
        }

        /**
         * The result takes its size and config from the first image; the second image is drawn
         * first and the first is drawn over it.
         */
        private Bitmap createSingleImageFromMultipleImages(Bitmap firstImage, Bitmap secondImage) {

            Bitmap result = Bitmap.createBitmap(firstImage.getWidth()  , firstImage.getHeight() , firstImage.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(secondImage, 0f, 0f, null);
            canvas.drawBitmap(firstImage, 0f, 0f, null);

            return result;
        }

        /**
         * False on any size mismatch or at the first differing pixel; otherwise it compares every
         * pixel.
         */
        private boolean fnAreImagesEqual(Bitmap bitmap1 , Bitmap bitmap2) {
            if (bitmap1.getHeight() != bitmap2.getHeight()) {
                return false;
            }
            if (bitmap1.getWidth() != bitmap2.getWidth()) {
                return false;
            }
            for (int y = 0; y < bitmap1.getHeight(); y++) {
                for (int x = 0; x < bitmap1.getWidth(); x++) {
                    if (bitmap1.getPixel(x, y) != bitmap2.getPixel(x, y)) {
                        return false;
                    }
                }
            }
            return true;
        }


        /**
         * Returning true for every event keeps the rest of the gesture coming to this view after
         * ACTION_DOWN; nothing changes while the mode is "hand".
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    if (m_drawtype != "hand"){
                    touch_start(x,y);
                    invalidate();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                        if (m_drawtype != "hand") {
                    touch_move(x, y);
                    invalidate();
                        }
                    break;
                case MotionEvent.ACTION_UP:
                    if (m_drawtype != "hand") {
                touch_up();
                    }
                    break;
            }
            return true;
        }

        /**
         * Orders each pair of bounds so the corners may be given in any order before testing.
         */
        private boolean fnIsTouchWithinBo(float ttX, float ttY, float bx0, float by0, float bx1, float by1, int iR) {

            //making sure that b0 is the lower value than b1
            if (bx0>bx1) {
                float tm = bx1;
                bx1=bx0;
                bx0=tm;
            }
            if (by0>by1) {
                float tm = by0;
                by0=by1;
                by1=tm;
            }

            // Strictly inside the box after moving every side iR inward; a box narrower than 2*iR
            // can never match.
            if ( ((bx0+iR) < ttX) && (ttX < (bx1-iR)) && ((by0+iR) < ttY) && (ttY < (by1-iR))) {
                return true;
            } else {
                return false;
            }
        }

    }
}
