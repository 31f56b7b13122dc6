/*
 * Runs a full-screen image editor over a stored bitmap, with every tool bar added as a separate
 * overlay window through the WindowManager instead of as part of the activity layout. The inner
 * MyView draws the base bitmap, then one pending shape (a straight line or arrow, a freehand path,
 * a rectangle, an oval, a text box or an inserted picture), then a crop box. A touch outside the
 * pending shape merges that shape into the base bitmap and, when a shape was actually rendered,
 * appends a base64 snapshot to the undo list. Tool choices, colours, pen sizes and rotations are
 * kept as preferences through SGCommons and read back on every draw. Save and share export the
 * cropped bitmap, and leaving may first show an interstitial ad whose close or load failure
 * finishes the action recorded in the pref_IadMode preference.
 */
package rohi.easyscreenshot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Activity holding all editor state in fields that the click listeners, the seek-bar observers and
 * MyView share. MyView is an inner class, so its drawing and touch code reads and writes these
 * fields directly instead of receiving them as parameters.
 */
public class EditStillLayer extends CSGraphicsActivity
{

        // Updates the alpha component and refreshes the color buttons and the drawing view
        private class SBObserver_Alpha implements SeekBar.OnSeekBarChangeListener{

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The new alpha is joined with the colour-bar position: fnSetColorSeekerValue
                // turns the position back into "R|G|B", and fnGetColorFromString parses the full
                // string, which also snaps m_seekercolor to the palette entry's odd position. For
                // example alpha 128 with position 8 gives "128|255|0|0", a half-transparent red,
                // and m_seekercolor becomes 7; fgSetButtonColor then shows and stores that colour
                // for the current owner.
                m_seekeralpha = progress;

                int color = fnGetColorFromString(m_seekeralpha+"|"+fnSetColorSeekerValue(m_seekercolor));
                fgSetButtonColor(color);
                myView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        }

        /**
         * Request codes for the camera and gallery. onActivityResult also uses CAMERA_REQUEST + 1
         * and PICK_IMAGE + 1 (1889 and 2889) for the return from the overlay-permission screen, so
         * no other request may use those values.
         */
        private static final int CAMERA_REQUEST = 1888;
        private static final int MY_CAMERA_PERMISSION_CODE = 100;
        public static final int PICK_IMAGE = 2888;
        private static final String TAG = "ScreenGrabLog";
        /**
         * Last successful camera or gallery result, kept so the picture can still be processed
         * after the user comes back from the overlay-permission screen.
         */
        static Intent mIntentData;
        /**
         * Shared by all instances; it only posts the delayed crop setup at the end of onCreate.
         */
        private static Handler handler = new Handler();
        /**
         * Base image the editor draws on. Committed shapes are merged into it, undo and redo
         * replace it with a decoded snapshot, and save, share and the crop preview are all cut
         * from it.
         */
        private Bitmap mBitmap;
        private MaskFilter mBlur;
        private MaskFilter mEmboss;
	private float mStartX;//absolute start and end co-ordinates including resizing
	private float mStartY;
	private float mEndX;
	private float mEndY;
        /**
         * Interstitial ad loaded once in onCreate. Any action that may show it first records what
         * to do afterwards in pref_IadMode, because the listener runs that action only when the ad
         * closes or fails to load.
         */
        private InterstitialAd mInterstitialAd;
        /**
         * Stroke paint for freehand paths; its colour and width are overwritten from the freehand
         * preferences each time a freehand shape is rendered.
         */
        private Paint mPaint;
        /**
         * Preference, bitmap-storage and helper object; it has to exist before MyView is built
         * because MyView's constructor loads the base image through it.
         */
        private SGCommons mSharedData;
        private WindowManager m_WindowManager;
        /**
         * The text-entry or crop-preview dialog shown last; onResume and onPause leave the tool
         * bars alone while it is showing.
         */
        AlertDialog m_alertDialog;
        private Button m_circBtn;
        private Button m_circfillBtn;
        private Button m_circfillIBtn;
        private Button m_ciroutlineBtn;
        private Button m_cirpencolorBtn;
        private Button m_cirpensizeBtn;
        private Button m_cropBorderBtn;
        private Button m_cropBtn;
        private Button m_cropclearBtn;
        private Button m_cropextBtn;
        private Button m_cropfitBtn;
        private Button m_cropviewBtn;
        /**
         * Screen size read once in onCreate and used for the default crop box, clamping, tool bar
         * sizing and the fill-outside rectangle.
         */
        DisplayMetrics m_displayMetrics;
        private Button m_exitBtn;
        private Button m_fliarrowbBtn;
        private Button m_fliarrowlBtn;
        private Button m_fliarrownilBtn;
        private Button m_fliarrowrBtn;
        private Button m_flipencolorBtn;
        private Button m_flipensizeBtn;
        private Button m_freehanBtn;
        private Button m_galleryBtn;
        private Button m_handBtn;
        private Button m_homeBtn;
        private Uri m_imageUri;
        private Button m_imgrotBtn;
        private Button m_liarrowbBtn;
        private Button m_liarrowlBtn;
        private Button m_liarrownilBtn;
        private Button m_liarrowrBtn;
        private Button m_lipencolorBtn;
        private Button m_lipensizeBtn;
        private Button m_recfillBtn;
        private Button m_recfillIBtn;
        private Button m_recfillOBtn;
        private Button m_recoutlineBtn;
        private Button m_recpencolorBtn;
        private Button m_recpensizeBtn;
        private Button m_rectBtn;
        private Button m_redoBtn;
        private Button m_refreshhomeBtn;
        private Button m_reloadBtn;
        private Button m_saveBtn;
    private int m_seekeralpha;
    private int m_seekercolor;
        private Button m_shareBtn;
        private Button m_slineBtn;
        private View m_tbSizerView;
        private Button m_tbimgAddBtn;
        private View m_tbimgView;
        private View m_tbrefreshView;
        private Button m_tbsizeBtn;
        private Button m_tbsizerBtn;
        private Button m_texKBBtn;
        private Button m_texcolorBtn;
        private Button m_textBtn;
        private Button m_textfillcolorBtn;
        private Button m_textrotBtn;
        private View m_tobotView;
        private View m_tocirView;
        private View m_tocolorView;
        private View m_tocropView;
        private View m_toflinView;
        private View m_tohom2View;
        private View m_tolinView;
        /**
         * Window parameters for the overlay bars: BotV for the bottom tool bar, HeadV for the top
         * bar with save and share, Com for every pop-out bar at the top centre, and C for the
         * centred tool bar size bar. One Com object serves many views, so a change to it moves all
         * of them on the next fnRefresh.
         */
        WindowManager.LayoutParams m_toobLParamsBotV;
        WindowManager.LayoutParams m_toobLParamsC;
        WindowManager.LayoutParams m_toobLParamsCom;
        WindowManager.LayoutParams m_toobLParamsHeadV;
        private Button m_topensizeBtn;
        private View m_topensizeView;
        private View m_torecView;
        private View m_totexView;
        private Button m_undoBtn;
        ContentValues m_values;
        MyView myDraw;
        private MyView myView;
        SeekBar skbColor;
        SeekBar skbColorAlpha;
        SeekBar skbPenSize;
        SeekBar skbTbSizer;
        /**
         * Undo history as base64 snapshots of mBitmap, oldest first. fnDoit starts it with the
         * reloaded image; touch_start appends a snapshot after a commit, first dropping every
         * entry above m_iBitmapIndex so that a new edit discards the redo tail.
         */
        ArrayList<String> m_aBitmap = new ArrayList<>();
        /**
         * Position in m_aBitmap of the snapshot now shown; undo and redo step it by one, and
         * fnUnReDoit pulls it back into the list's range.
         */
        private Integer m_iBitmapIndex = 0;
        private SBObserver_Color m_SBObserver_Color = new SBObserver_Color();
        private SBObserver_Alpha m_SBObserver_Alpha = new SBObserver_Alpha();
        private SBObserver_PenSize m_SBObserver_PenSize = new SBObserver_PenSize();
        private SBObserver_TbSize m_SBObserver_TbSize = new SBObserver_TbSize();
    /**
     * Besides the two codes noted on this line, 10, 20, 3 and 4 pick the rectangle, oval, freehand
     * and straight-line colour; fgSetButtonColor maps each code to its button and preference key.
     */
    private int m_colorpickerowner = 0;//0 - text, 1 - fill
	/**
	 * Code 5 selects the text outline width in SBObserver_PenSize.
	 */
	private int m_pensizeowner = 1;//1-rect, 2-circle , 3-f-line, 4-s-line, 6 - crop
	private int m_imginsertowner = 1;//1 - rect, 2-circle    
    /**
     * Scratch value shared by the size bars and the renderer; each tool reloads it from its own
     * preference before use, so nothing relies on what it held before.
     */
    private int m_pensize = 100;
    /**
     * Crop box corners in screen pixels. -200 in mStartCropX marks that no crop exists, which the
     * crop button, crop extend and fnGetCropBitmap test for. The corners need not be ordered,
     * since readers sort them with min and max or by swapping.
     */
    private float mStartCropX = -200;
    private float mStartCropY = -200;
    private float mEndCropX = -200;
    private float mEndCropY = -200;
        /**
         * Bounds, with a 20-pixel margin, of every shape committed through fnSetCropEx since the
         * last reload. 100000 and 0 are the empty values; crop fit and crop extend return at once
         * while mStartCrExX is still 100000.
         */
        private float mStartCrExX = 100000.0F;
        private float mStartCrExY = 100000.0F;
        private float mEndCrExX = 0.0F;
        private float mEndCrExY = 0.0F;
        /**
         * Bounding box of the freehand path being drawn, widened at each touch point; touch_up
         * copies it into mStartX to mEndY so the selection box and the move test use the path's
         * extents.
         */
        private float m_xSpath = 100000.0F;
        private float m_xEpath = 0.0F;
        private float m_ySpath = 100000.0F;
        private float m_yEpath = 0.0F;
    /**
     * 0 is unsaved, 1 saved or shared, 2 saved or shared from the crop preview. Home, gallery and
     * exit skip the confirm dialog only at 1, and each onDraw turns 2 into 1 and any other value
     * into 0.
     */
    private int mIsSaved = 0;
	private int m_resizeRad = 20; //radius to recognize touch events when resizing
        /**
         * Preference keys for base64 images: the base image, then the pictures inserted into
         * rectangles and into ovals.
         */
        String m_fiImag = "_editoutraw";
        String m_imgR = "m_imgR";
        String m_imgC = "m_imgC";
        /**
         * Touch mode set by fnGetResizePat: -1 while a new shape is being drawn, 0 idle, 1 to 8 a
         * handle of the shape, 9 moving the whole shape, and 101 to 109 the same for the crop box.
         */
        private int m_rezi = -1;
        /**
         * Current tool: hand, font, rect, circ or crop; freeh, freehr, freehl and freehb for
         * freehand with no, right, left or both arrowheads; arrow_nil, arrow_r, arrow_l and
         * arrow_b for straight lines. Checks compare it with literals or by substring.
         */
        private String m_drawtype = "hand";
        private int m_Color = -5767166;
        /**
         * Base width for arrow geometry: arrowheads are 4 times this long (60 pixels), and
         * freehand heads are anchored 6 times this (90 pixels) along the path from each end.
         */
        private int m_stroW = 15;
        private String m_texten = "Please tap keyboard to enter text";
	private int m_isActiveCount=0; //undo history is only recorded while this is 1
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {        
        // mSharedData is created before MyView, whose constructor loads mBitmap through it, and
        // the no-title feature is requested before setContentView adds any content, which the
        // platform requires.
        super.onCreate(savedInstanceState);  
        mSharedData = new SGCommons(getApplicationContext());        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN ); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);        
    	getSupportActionBar().hide();
        // The drawing view is the whole content of the activity; every tool bar below lives in its
        // own overlay window instead.
        myView = new MyView(this.getApplicationContext());
        setContentView(myView);
		// Ad setup; the listener below finishes whichever action was held back while the ad
		// showed.
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(mSharedData.fgGetAdUnitId_Interstitial("ca-app-pub-0000000000000000/0000000000"));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded(){				
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// When no ad can be shown the held-back action runs at once, just as after a
				// close; the mode is then cleared so a later ad event cannot repeat it.
				if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("EXIT"))
				{fnExitApp();}
				if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("HOME"))
				{fnGoToMain();}
				if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("GALLERY"))
				{fnGoToGallery();}
				if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("SHARE"))
				{fnShare();}				
				mSharedData.fgSetStringPref("pref_IadMode","");
			}
			@Override public void onAdOpened(){}
			@Override public void onAdLeftApplication(){}
			@Override
			public void onAdClosed() {
				// Closing the ad resumes the action recorded before show(): exit, home, gallery or
				// share. An empty mode runs nothing, which is the case after a save.
				if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("EXIT"))
				{fnExitApp();}
				if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("HOME"))
				{fnGoToMain();}
				if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("GALLERY"))
				{fnGoToGallery();}
				if (mSharedData.fgGetStringPref("pref_IadMode", "").equals("SHARE"))
				{fnShare();}				
				mSharedData.fgSetStringPref("pref_IadMode","");
			}
		});		        
        // Round joins and caps keep freehand strokes smooth; colour and width set here are
        // replaced before each freehand render.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(m_stroW);
        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
        mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        
        m_displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m_displayMetrics);
        
		// Tool bars are attached to the window manager directly, so they float above the drawing
		// view and must be removed by hand in fnRemoveView.
		m_WindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);        

        // Each bar is inflated without a parent and added later by fnRefresh. The straight-line
        // and freehand bars are two separate instances of the same layout, so their buttons are
        // looked up separately below.
        m_tobotView = inflater.inflate(R.layout.tb_edst, null);
        m_tohom2View = inflater.inflate(R.layout.tb_ho2, null);
        m_tolinView = inflater.inflate(R.layout.tb_edst_tbline, null);
        m_toflinView = inflater.inflate(R.layout.tb_edst_tbline, null);
        m_torecView = inflater.inflate(R.layout.tb_edst_tbrect, null);
        m_tocirView = inflater.inflate(R.layout.tb_edst_tbcirc, null);
        m_totexView = inflater.inflate(R.layout.tb_edst_tbtext, null);
        m_topensizeView = inflater.inflate(R.layout.tb_edst_tb_pensize, null);
        m_tocolorView = inflater.inflate(R.layout.tb_edst_tb_color, null);
        m_tocropView = inflater.inflate(R.layout.tb_edst_crop, null);
        m_tbSizerView = inflater.inflate(R.layout.tb_ho2_tbsize, null);
        m_tbrefreshView = inflater.inflate(R.layout.tb_edst_refresh, null);
        m_tbimgView = inflater.inflate(R.layout.tb_edst_tb_img, null);

	    m_undoBtn = m_tbrefreshView.findViewById(R.id.btn_undo);
	    m_redoBtn = m_tbrefreshView.findViewById(R.id.btn_redo);
	    m_reloadBtn = m_tbrefreshView.findViewById(R.id.btn_reload);
        m_refreshhomeBtn = m_tobotView.findViewById(R.id.btn_refresh_home);
        m_handBtn = m_tobotView.findViewById(R.id.btn_hand);
        m_textBtn = m_tobotView.findViewById(R.id.btn_text);
        m_rectBtn = m_tobotView.findViewById(R.id.btn_rect);
        m_circBtn = m_tobotView.findViewById(R.id.btn_circ);
        m_freehanBtn = m_tobotView.findViewById(R.id.btn_freehan);
        m_slineBtn = m_tobotView.findViewById(R.id.btn_sline);
        m_cropBtn = m_tobotView.findViewById(R.id.btn_crop);

        m_saveBtn = m_tohom2View.findViewById(R.id.btn_save);
        m_shareBtn = m_tohom2View.findViewById(R.id.btn_share);
        m_homeBtn = m_tohom2View.findViewById(R.id.btn_home);
        m_exitBtn = m_tohom2View.findViewById(R.id.btn_exit);
        m_galleryBtn = m_tohom2View.findViewById(R.id.btn_gallery);
		m_tbsizerBtn = m_tohom2View.findViewById(R.id.btn_tbsizer);
	    
	    m_lipensizeBtn = m_tolinView.findViewById(R.id.btn_pensize);
	    m_lipencolorBtn = m_tolinView.findViewById(R.id.btn_pencolor);
	    m_liarrowrBtn = m_tolinView.findViewById(R.id.btn_arrowr);
	    m_liarrowlBtn = m_tolinView.findViewById(R.id.btn_arrowl);
	    m_liarrowbBtn = m_tolinView.findViewById(R.id.btn_arrowb);
	    m_liarrownilBtn = m_tolinView.findViewById(R.id.btn_arrownil);

	    m_cropclearBtn = m_tocropView.findViewById(R.id.btn_clear);
	    m_cropfitBtn = m_tocropView.findViewById(R.id.btn_cropfit);
	    m_cropextBtn = m_tocropView.findViewById(R.id.btn_cropextend);
	    m_cropviewBtn = m_tocropView.findViewById(R.id.btn_view);
	    // The crop bar's border-size button shares the btn_pensize id with the shape bars; each
	    // lookup is scoped to its own bar view, so the ids do not clash.
	    m_cropBorderBtn = m_tocropView.findViewById(R.id.btn_pensize);

	    m_flipensizeBtn = m_toflinView.findViewById(R.id.btn_pensize);
	    m_flipencolorBtn = m_toflinView.findViewById(R.id.btn_pencolor);
	    m_fliarrowrBtn = m_toflinView.findViewById(R.id.btn_arrowr);
	    m_fliarrowlBtn = m_toflinView.findViewById(R.id.btn_arrowl);
	    m_fliarrowbBtn = m_toflinView.findViewById(R.id.btn_arrowb);
	    m_fliarrownilBtn = m_toflinView.findViewById(R.id.btn_arrownil);            
	    
	    m_recpensizeBtn = m_torecView.findViewById(R.id.btn_pensize);
	    m_recpencolorBtn = m_torecView.findViewById(R.id.btn_pencolor);
	    m_recoutlineBtn = m_torecView.findViewById(R.id.btn_outline);
	    m_recfillBtn = m_torecView.findViewById(R.id.btn_fill);
	    m_recfillOBtn = m_torecView.findViewById(R.id.btn_fillO);
	    m_recfillIBtn = m_torecView.findViewById(R.id.btn_fillI);	    
	    
	    m_cirpensizeBtn = m_tocirView.findViewById(R.id.btn_pensize);
	    m_cirpencolorBtn = m_tocirView.findViewById(R.id.btn_pencolor);
	    m_ciroutlineBtn = m_tocirView.findViewById(R.id.btn_outline);
	    m_circfillBtn = m_tocirView.findViewById(R.id.btn_fill);
	    m_circfillIBtn = m_tocirView.findViewById(R.id.btn_fillI);    	 
	    
	    m_texKBBtn = m_totexView.findViewById(R.id.btn_keyboard);
	    m_texcolorBtn = m_totexView.findViewById(R.id.btn_textcolor);
	    m_textfillcolorBtn = m_totexView.findViewById(R.id.btn_fillcolor);
	    m_textrotBtn = m_totexView.findViewById(R.id.btn_textrot);
	    
	    m_topensizeBtn = m_topensizeView.findViewById(R.id.btn_pensize);
        // Listeners are attached here, so any later setProgress call on these bars also fires the
        // observers and saves the value.
        skbPenSize = m_topensizeView.findViewById(R.id.seekbar_pensize);
        skbPenSize.setOnSeekBarChangeListener(m_SBObserver_PenSize);
        skbColor = m_tocolorView.findViewById(R.id.skb_color);
        skbColor.setOnSeekBarChangeListener(m_SBObserver_Color);
        skbColorAlpha = m_tocolorView.findViewById(R.id.skb_alpha);
        skbColorAlpha.setOnSeekBarChangeListener(m_SBObserver_Alpha);
	    
	    m_tbsizeBtn = m_tbSizerView.findViewById(R.id.btn_tbsize);
        skbTbSizer = m_tbSizerView.findViewById(R.id.seekbar_tbsize);
        skbTbSizer.setOnSeekBarChangeListener(m_SBObserver_TbSize);	    

	    m_tbimgAddBtn = m_tbimgView.findViewById(R.id.btn_imgadd);
	    m_imgrotBtn = m_tbimgView.findViewById(R.id.btn_imgrot);
                
        // These flags keep the bars from taking focus and let touches outside a bar reach the
        // editor below. Android O and later require TYPE_APPLICATION_OVERLAY for such windows;
        // earlier versions use TYPE_PHONE.
        int mFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; m_toobLParamsC=new WindowManager.LayoutParams();m_toobLParamsC.flags=mFlags;
        m_toobLParamsC.type = WindowManager.LayoutParams.TYPE_PHONE;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) m_toobLParamsC.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY; 
        m_toobLParamsC.format=PixelFormat.TRANSPARENT;
        m_toobLParamsC.gravity=Gravity.CENTER;
        m_toobLParamsC.width= WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsC.height= WindowManager.LayoutParams.WRAP_CONTENT;
        // Every bar is added once now and hidden, except the top and bottom bars; after this the
        // code only toggles visibility, removes bars, or re-adds them in fnResumeView.
        fnRefresh(m_tbSizerView,m_toobLParamsC);m_tbSizerView.setVisibility(View.GONE);       

        m_toobLParamsHeadV=new WindowManager.LayoutParams();m_toobLParamsHeadV.flags=mFlags;
        m_toobLParamsHeadV.type = WindowManager.LayoutParams.TYPE_PHONE;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) m_toobLParamsHeadV.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;   	
        m_toobLParamsHeadV.format=PixelFormat.TRANSPARENT;
        m_toobLParamsHeadV.gravity=Gravity.TOP|Gravity.CENTER;
        m_toobLParamsHeadV.width= WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsHeadV.height= WindowManager.LayoutParams.WRAP_CONTENT;        
        fnRefresh(m_tohom2View,m_toobLParamsHeadV);

        m_toobLParamsCom=new WindowManager.LayoutParams();m_toobLParamsCom.flags=mFlags;
        m_toobLParamsCom.type = WindowManager.LayoutParams.TYPE_PHONE;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) m_toobLParamsCom.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        m_toobLParamsCom.format=PixelFormat.TRANSPARENT;
        m_toobLParamsCom.gravity=Gravity.TOP|Gravity.CENTER;
        m_toobLParamsCom.width= WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsCom.height= WindowManager.LayoutParams.WRAP_CONTENT;

        fnRefresh(m_tbimgView,m_toobLParamsCom);m_tbimgView.setVisibility(View.GONE);
        fnRefresh(m_topensizeView,m_toobLParamsCom);m_topensizeView.setVisibility(View.GONE);        
	    fnRefresh(m_tocolorView,m_toobLParamsCom);m_tocolorView.setVisibility(View.GONE);
	    fnRefresh(m_tolinView,m_toobLParamsCom);m_tolinView.setVisibility(View.GONE);
	    fnRefresh(m_toflinView,m_toobLParamsCom);m_toflinView.setVisibility(View.GONE);
	    fnRefresh(m_torecView,m_toobLParamsCom);m_torecView.setVisibility(View.GONE);	    
	    fnRefresh(m_tocirView,m_toobLParamsCom);m_tocirView.setVisibility(View.GONE);	    
	    fnRefresh(m_totexView,m_toobLParamsCom);m_totexView.setVisibility(View.GONE);
	    fnRefresh(m_tocropView,m_toobLParamsCom);m_tocropView.setVisibility(View.GONE);
	    fnRefresh(m_tbrefreshView,m_toobLParamsCom);m_tbrefreshView.setVisibility(View.GONE);
        
        // The bottom bar's width is overwritten in fgSetTbSize from the button size before any
        // later fnRefresh applies it.
        m_toobLParamsBotV=new WindowManager.LayoutParams();m_toobLParamsBotV.flags=mFlags;
        m_toobLParamsBotV.type = WindowManager.LayoutParams.TYPE_PHONE;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) m_toobLParamsBotV.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        m_toobLParamsBotV.format=PixelFormat.TRANSPARENT;
        m_toobLParamsBotV.gravity=Gravity.BOTTOM|Gravity.CENTER;
        m_toobLParamsBotV.width= WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsBotV.height= WindowManager.LayoutParams.WRAP_CONTENT;        
        fnRefresh(m_tobotView,m_toobLParamsBotV);	    

	    // Undo first commits any pending shape through a touch at -200,-200, which may append a
	    // snapshot and move m_iBitmapIndex to the end; stepping back one then shows the state
	    // before that shape. fnUnReDoit keeps the index at 0 or above, so undoing past the first
	    // snapshot stays on it.
	    m_undoBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
            // The touch at -200,-200 lies off screen; when a shape is pending it is rendered into
            // mBitmap and cleared, and touch_up then returns m_rezi from -1 to 0 so the next real
            // touch is hit-tested again.
            myView.touch_start(-200,-200);
            myView.invalidate();
            myView.touch_up();
            m_iBitmapIndex = m_iBitmapIndex - 1;                            
                    myView.fnUnReDoit();	    	    	
	    	}
	    });
	    // Redo steps forward after the same commit. If that commit appended a snapshot, the redo
	    // tail was already dropped, so the index lands past the end and fnUnReDoit pulls it back
	    // to the last entry without reloading.
	    m_redoBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
                myView.touch_start(-200,-200);
                myView.invalidate();
                myView.touch_up();                
                m_iBitmapIndex = m_iBitmapIndex + 1;
                myView.fnUnReDoit();	    		                    	    	
	    	}
	    });
	    // Reload discards every edit: the shape, the crop box and the committed-shape extents go
	    // back to their empty values, the pending shape is flushed, and fnDoit reloads the base
	    // image and restarts the undo list with it.
	    m_reloadBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
                mStartX=-200;mStartY=-200;mEndX=-200;mEndY=-200;
                mStartCropX=-200;mStartCropY=-200;mEndCropX=-200;mEndCropY=-200;
                mStartCrExX = 100000;mStartCrExY = 100000;
                mEndCrExX = 0;mEndCrExY = 0;                             	    		
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
                myView.fnDoit();                                        	
	    	}
	    });
	    // Shows the undo, redo and reload bar in place of the other bars, after committing any
	    // pending shape.
	    m_refreshhomeBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_refreshhomeBtn);
	    		fnDeHilitVis(m_tobotView,m_tbrefreshView);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
	    	}
	    });	    
	    // Hand mode makes MyView ignore touches, so the image can be looked at without drawing;
	    // the pending shape is committed first.
	    m_handBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_handBtn);
	    		fnDeHilitVis(m_tobotView,m_tohom2View);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
            	m_drawtype="hand";
                m_rezi = 0;
	    	}
	    });
	    // The text tool resets the text bar tints and draws its box on the next drag; the text
	    // itself comes from the prEntryText preference.
	    m_textBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_textBtn);
	    		fnDeHilitVis(m_tobotView,m_totexView);
	    		fnDeHilitBtns(m_totexView,null);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
	    		
            	m_drawtype="font";
	    	}
	    });
	    // The highlighted fill button is the one stored in preRectFillType: fill, fillO or fillI,
	    // and anything else falls back to outline.
	    m_rectBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_rectBtn);
	    		fnDeHilitVis(m_tobotView,m_torecView);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();

            	m_drawtype="rect";
	    		String aStrFill = mSharedData.fgGetStringPref("preRectFillType", "outline");
	    		Button aButtonD = m_recoutlineBtn;
	    		if (aStrFill.equals("fill")) {aButtonD = m_recfillBtn;}
	    		if (aStrFill.equals("fillO")){aButtonD = m_recfillOBtn;}
	    		if (aStrFill.equals("fillI")){aButtonD = m_recfillIBtn;}
	    		fnDeHilitBtns(m_torecView,aButtonD);              
	    	}
	    });
	    // Only fill is recognised for the highlight; outline and any other stored value, including
	    // fillI, highlight the outline button.
	    m_circBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_circBtn);
	    		fnDeHilitVis(m_tobotView,m_tocirView);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();

            	m_drawtype="circ";
	    		String aStrFill = mSharedData.fgGetStringPref("preCircFillType", "outline");
	    		Button aButtonD = m_ciroutlineBtn;
	    		if (aStrFill.equals("fill")) {aButtonD = m_circfillBtn;}
	    		fnDeHilitBtns(m_tocirView,aButtonD);
	    	}
	    });
	    // The stored arrow choice picks both the highlighted button and the draw type: right (the
	    // default) gives freehr, left freehl, both freehb, nil freeh.
	    m_freehanBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_freehanBtn);
	    		fnDeHilitVis(m_tobotView,m_toflinView);
	    		
 	    		String aStrFL = mSharedData.fgGetStringPref("preFlinArrowColor", "right");
 	    		Button buttonD = m_fliarrowrBtn;
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
            	m_drawtype="freehr";
            	if (aStrFL.equals("left")){buttonD=m_fliarrowlBtn;m_drawtype="freehl";}
    	    	if (aStrFL.equals("both")){buttonD=m_fliarrowbBtn;m_drawtype="freehb";}
    	    	if (aStrFL.equals("nil")){buttonD=m_fliarrownilBtn;m_drawtype="freeh";}    	    	
	    		fnDeHilitBtns(m_toflinView,buttonD);
	    		
	    	}
	    });
	    // Same choice for straight lines: right (the default) gives arrow_r, left arrow_l, both
	    // arrow_b, nil arrow_nil.
	    m_slineBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_slineBtn);
	    		fnDeHilitVis(m_tobotView,m_tolinView);
	    		
 	    		String aStrSL = mSharedData.fgGetStringPref("preSlinArrowColor", "right");
 	    		Button buttonD = m_liarrowrBtn;
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
            	m_drawtype="arrow_r";
            	if (aStrSL.equals("left")){buttonD=m_liarrowlBtn;m_drawtype="arrow_l";}
    	    	if (aStrSL.equals("both")){buttonD=m_liarrowbBtn;m_drawtype="arrow_b";}
    	    	if (aStrSL.equals("nil")){buttonD=m_liarrownilBtn;m_drawtype="arrow_nil";}            	
	    		fnDeHilitBtns(m_tolinView,buttonD);
	    		
	    	}
	    });
	    m_cropBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_cropBtn);
	    		fnDeHilitVis(m_tobotView,m_tocropView);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();

            	m_drawtype="crop";
                // Start with a 500x500 crop area centred on the screen
                if (mStartCropX==-200)
                {
                	// For a 1080 x 1920 screen this gives x 290 to 790 and y 710 to 1210; on a
                	// side shorter than 500 the box is clipped to the screen edges. A crop box
                	// that already exists is kept as it is.
                	Integer w = m_displayMetrics.widthPixels;
                	Integer h = m_displayMetrics.heightPixels;
                	mStartCropX=w/2-250;
                	if (mStartCropX<0)mStartCropX=0;
                	mEndCropX=w/2+250;
                	if (mEndCropX>w)mEndCropX=w;
                	mStartCropY=h/2-250;
                	if (mStartCropY<0)mStartCropY=0;
                	mEndCropY=h/2+250;
                	if (mEndCropY>h)mEndCropY=h;
                	myView.invalidate();
                	myView.touch_up();
                }              	
	    	}
	    });
	    
	    // pref_IadMode is not set here, so if the ad is shown its close handler has nothing
	    // recorded to run.
	    m_saveBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnSave();
				if ((mSharedData.fgPassRndBy(6, 3, true))&&(mInterstitialAd.isLoaded())) {mInterstitialAd.show();}	    		
	    	}
	    });
	    
	    
        // Bars are removed before the ad or the chooser appears; with an ad loaded, fnShare runs
        // from the ad's close handler instead.
        m_shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	fnRemoveView();
    			mSharedData.fgSetStringPref("pref_IadMode","SHARE");        	
	    		if (mInterstitialAd.isLoaded()){mInterstitialAd.show();}
	    		else {fnShare();}
            }
        });
	    // The size bar starts at the stored prefTBSize; m_pensize is only used as scratch here.
	    m_tbsizerBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tbSizerView);
	    		m_tbsizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
	    		m_pensize = mSharedData.fgGetIntPref("prefTBSize", 0);
	    		skbTbSizer.setProgress(m_pensize);
	    	}
	    });	    
	    
	    // Opens the size bar for rectangles with the preview button tinted in the rectangle
	    // colour. m_pensizeowner is set before setProgress because the change listener stores the
	    // new value under that owner's key.
	    m_recpensizeBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_pensizeowner = 1;
	    		fnDeHilitVis2(m_topensizeView);
	    		String aStr = mSharedData.fgGetStringPref("prefRectColor", "255|255|0|0");
	    		int aI = fnGetColorFromString2(aStr);     
	    		m_topensizeBtn.setBackgroundTintList(ColorStateList.valueOf(aI));
	    		m_pensize = mSharedData.fgGetIntPref("prefRectPenSize", 10);
	    		skbPenSize.setProgress(m_pensize);
	    	}
	    });
	    // fnGetColorFromString is called for its side effects: it loads m_seekercolor and
	    // m_seekeralpha from the stored colour, which then position both bars. The owner code is
	    // set first because moving the bars fires the observers, which save under that owner.
	    m_recpencolorBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tocolorView);
	    		m_colorpickerowner = 10;
	    		String aStr = mSharedData.fgGetStringPref("prefRectColor", "255|255|0|0");
	    		fnGetColorFromString(aStr);
	    		skbColor.setProgress(m_seekercolor);
	    		skbColorAlpha.setProgress(m_seekeralpha);	    		
	    	}
	    });
	    
	    // Same as the rectangle size button, for ovals (owner 2).
	    m_cirpensizeBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_pensizeowner = 2;
	    		fnDeHilitVis2(m_topensizeView);
	    		String aStr = mSharedData.fgGetStringPref("prefCircColor", "255|255|0|0");
	    		int aI = fnGetColorFromString2(aStr);     
	    		m_topensizeBtn.setBackgroundTintList(ColorStateList.valueOf(aI));
	    		m_pensize = mSharedData.fgGetIntPref("prefCircPenSize", 10);
	    		skbPenSize.setProgress(m_pensize);
	    	}
	    });
	    // Same as the rectangle colour button, for ovals (owner 20).
	    m_cirpencolorBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tocolorView);
	    		m_colorpickerowner = 20;
	    		String aStr = mSharedData.fgGetStringPref("prefCircColor", "255|255|0|0");
	    		fnGetColorFromString(aStr);
	    		skbColor.setProgress(m_seekercolor);
	    		skbColorAlpha.setProgress(m_seekeralpha);	    		
	    	}
	    });	    	    
	    
	    // Same as the rectangle size button, for straight lines (owner 4).
	    m_lipensizeBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_pensizeowner = 4;
	    		fnDeHilitVis2(m_topensizeView);
	    		String aStr = mSharedData.fgGetStringPref("prefSLinColor", "255|255|0|0");
	    		int aI = fnGetColorFromString2(aStr);     
	    		m_topensizeBtn.setBackgroundTintList(ColorStateList.valueOf(aI));
	    		m_pensize = mSharedData.fgGetIntPref("prefSLinPenSize", 10);
	    		skbPenSize.setProgress(m_pensize);
	    	}
	    });
	    // Same as the rectangle colour button, for straight lines (owner 4).
	    m_lipencolorBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tocolorView);
	    		m_colorpickerowner = 4;
	    		String aStr = mSharedData.fgGetStringPref("prefSLinColor", "255|255|0|0");
	    		fnGetColorFromString(aStr);
	    		skbColor.setProgress(m_seekercolor);
	    		skbColorAlpha.setProgress(m_seekeralpha);	    		
	    	}
	    });

	    // Same as the rectangle size button, for freehand paths (owner 3).
	    m_flipensizeBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_pensizeowner = 3;
	    		fnDeHilitVis2(m_topensizeView);
	    		String aStr = mSharedData.fgGetStringPref("prefFLinColor", "255|255|0|0");
	    		int aI = fnGetColorFromString2(aStr);     
	    		m_topensizeBtn.setBackgroundTintList(ColorStateList.valueOf(aI));
	    		m_pensize = mSharedData.fgGetIntPref("prefFLinPenSize", 10);
	    		skbPenSize.setProgress(m_pensize);
	    	}
	    });
	    // Same as the rectangle colour button, for freehand paths (owner 3).
	    m_flipencolorBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tocolorView);
	    		m_colorpickerowner = 3;
	    		String aStr = mSharedData.fgGetStringPref("prefFLinColor", "255|255|0|0");
	    		fnGetColorFromString(aStr);
	    		skbColor.setProgress(m_seekercolor);
	    		skbColorAlpha.setProgress(m_seekeralpha);	    		
	    	}
	    });
	    
	    m_texKBBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnRemoveView();	    		
	    		// The last entered text is offered again, and the dialog replaces the toolbars
	    		// until Close, OK, Back or a tap outside it.
	    		String aStr=mSharedData.fgGetStringPref("prEntryText", "Please tap keyboard\nto enter text");    		
	            // The text layout is inflated fresh each time, so no edit survives a Close except
	            // through the stored preference.
	            View mView = getLayoutInflater().inflate(R.layout.text_entry, null, true);
	            final EditText edt = mView.findViewById(R.id.edit1);            
	            edt.setText(aStr);
			       AlertDialog.Builder builder = new AlertDialog.Builder(EditStillLayer.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			       builder.setView(mView);
			       builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {	     	
			    	       public void onClick(DialogInterface dialog, int which) {
			    	    	   dialog.dismiss();
			    	    	   fnResumeView();
			    	       }
			       });
			       builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
				    		// MyView reads prEntryText on every draw of a text box, so
				    		// invalidating after storing shows the new text at once.
				    		mSharedData.fgSetStringPref("prEntryText",edt.getText().toString());						
				    		myView.invalidate();
				    		fnResumeView();
						}
			    	   });
			       builder.setNeutralButton("Clear", null);				       
			       // Back or a tap outside ends the dialog as Close does.
			       builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    	       public void onCancel(DialogInterface dialog) {
			    	    	   fnResumeView();
			    	       }
			       });
				    m_alertDialog = builder.create();
			        m_alertDialog.show();
				    // Clear's listener is attached after show(), because a listener given to the
				    // builder would dismiss the dialog; this one empties the field and the stored
				    // text and leaves the dialog open.
				    m_alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
				    @Override				        
				    public void onClick(View view){
					    edt.setText("");
					    mSharedData.fgSetStringPref("prEntryText",edt.getText().toString());
				    }					        
				    });
	    	}
	    });
	    
	    // Colour bar for the text colour (owner 0), loaded from prefTextColor.
	    m_texcolorBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tocolorView);
	    		m_colorpickerowner = 0;
	    		String aStr = mSharedData.fgGetStringPref("prefTextColor", "255|255|0|0");
	    		fnGetColorFromString(aStr);
	    		skbColor.setProgress(m_seekercolor);
	    		skbColorAlpha.setProgress(m_seekeralpha);
	    	}
	    });
	    // Colour bar for the text box fill (owner 1); its default "0|0|0|255" is opaque black.
	    m_textfillcolorBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tocolorView);
	    		m_colorpickerowner = 1;
	    		String aStr = mSharedData.fgGetStringPref("prefTextFillColor", "0|0|0|255");
	    		fnGetColorFromString(aStr);
	    		skbColor.setProgress(m_seekercolor);
	    		skbColorAlpha.setProgress(m_seekeralpha);	    		
	    	}
	    });
	    
        // The rotate button's icon starts at the stored text angle.
        int aRot = mSharedData.fgGetIntPref("prefTextRotate", 0);
        m_textrotBtn.setBackground(fnGetDrawableRotate(aRot,0));
	    m_textrotBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
		        int aRot = mSharedData.fgGetIntPref("prefTextRotate", 0);
		        int aNewRot;
		        // Cycles 0, 90, 180, 270 and back to 0; a stored value outside these becomes 0.
		        if(aRot==0){aNewRot=90;}else {aNewRot=0;}if(aRot==90){aNewRot=180;}
		        if(aRot==180){aNewRot=270;}if(aRot==270){aNewRot=0;}                
                mSharedData.fgSetIntPref("prefTextRotate", aNewRot);
                m_textrotBtn.setBackground(fnGetDrawableRotate(aNewRot,0));
                myView.invalidate();                                    
            }
	    });
	    // Each arrow button stores its choice and switches the draw type, so the pending path
	    // redraws with the new heads at once.
	    m_fliarrowrBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_toflinView,m_fliarrowrBtn);
                mSharedData.fgSetStringPref("preFlinArrowColor", "right");
                myView.invalidate();      		
               	m_drawtype="freehr";
	    	}
	    });
	    m_fliarrowlBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_toflinView,m_fliarrowlBtn);
                mSharedData.fgSetStringPref("preFlinArrowColor", "left");
                myView.invalidate(); 
               	m_drawtype="freehl";
	    	}
	    });
	    m_fliarrowbBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_toflinView,m_fliarrowbBtn);
                mSharedData.fgSetStringPref("preFlinArrowColor", "both");
                myView.invalidate(); 
                m_drawtype="freehb";
	    	}
	    });
	    m_fliarrownilBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_toflinView,m_fliarrownilBtn);
                mSharedData.fgSetStringPref("preFlinArrowColor", "nil");
                myView.invalidate();
               	m_drawtype="freeh";
	    	}
	    });

	    // Straight-line arrow buttons, the same pattern for the arrow_ draw types.
	    m_liarrowrBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tolinView,m_liarrowrBtn);
                mSharedData.fgSetStringPref("preSlinArrowColor", "right");
                myView.invalidate();      		
               	m_drawtype="arrow_r";
	    	}
	    });
	    m_liarrowlBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tolinView,m_liarrowlBtn);
                mSharedData.fgSetStringPref("preSlinArrowColor", "left");
                myView.invalidate(); 
               	m_drawtype="arrow_l";
	    	}
	    });
	    m_liarrowbBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tolinView,m_liarrowbBtn);
                mSharedData.fgSetStringPref("preSlinArrowColor", "both");
                myView.invalidate(); 
                m_drawtype="arrow_b";
	    	}
	    });
	    m_liarrownilBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tolinView,m_liarrownilBtn);
                mSharedData.fgSetStringPref("preSlinArrowColor", "nil");
                myView.invalidate();
               	m_drawtype="arrow_nil";
	    	}
	    });
                
	    // Clearing sets the crop back to -200, so fnGetCropBitmap again exports the whole image
	    // and the crop box is drawn off screen.
	    m_cropclearBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	            mStartCropX=-200;mStartCropY=-200;mEndCropX=-200;mEndCropY=-200;	    		
	    		myView.invalidate();
	    		myView.touch_up();        		
	    	}
	    });
	    
	    // Fit sets the crop to the extents of all committed shapes, grown by the crop border size
	    // and clamped to the screen. Example: extents x 100 to 400 with border 10 give x 90 to
	    // 410. A shape still pending is left out until it is committed.
	    m_cropfitBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if(mStartCrExX==100000){return;}
	    	    m_pensize = mSharedData.fgGetIntPref("prefCropBorPenSize", 0);	    		               
				float aSX = mStartCrExX-m_pensize;
				float aSY = mStartCrExY-m_pensize;
				float aEX = mEndCrExX+m_pensize;
				float aEY = mEndCrExY+m_pensize;
				Integer w = m_displayMetrics.widthPixels;
				Integer h = m_displayMetrics.heightPixels;
				if (aSX<0){aSX=0;}
                if (aSY<0){aSY=0;}
                if (aEX>w){aEX=w;}
                if (aEY>h){aEY=h;}
				mStartCropX=aSX;
                mStartCropY=aSY;
                mEndCropX=aEX;
            	mEndCropY=aEY;
	    		myView.invalidate();
	    		myView.touch_up();       		            	
	    	}	    	
	    });
	    
	    // Extend only grows an existing crop box so it also covers the shape extents; with no crop
	    // it acts like fit. Example: crop x 200 to 600 and extents 90 to 410 give 90 to 600.
	    m_cropextBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if(mStartCrExX==100000){return;}
	    	    m_pensize = mSharedData.fgGetIntPref("prefCropBorPenSize", 0);	    		               
				float aSX = mStartCrExX-m_pensize;
				float aSY = mStartCrExY-m_pensize;
				float aEX = mEndCrExX+m_pensize;
				float aEY = mEndCrExY+m_pensize;
				Integer w = m_displayMetrics.widthPixels;
				Integer h = m_displayMetrics.heightPixels;
				if (aSX<0){aSX=0;}
                if (aSY<0){aSY=0;}
                if (aEX>w){aEX=w;}
                if (aEY>h){aEY=h;}
				if (mStartCropX!=-200){
                	if (mStartCropX>aSX){mStartCropX=aSX;}
                	if (mStartCropY>aSY){mStartCropY=aSY;}
                	if (mEndCropX<aEX){mEndCropX=aEX;}
                	if (mEndCropY<aEY){mEndCropY=aEY;}
				}else{				
                	mStartCropX=aSX;
                	mStartCropY=aSY;
                	mEndCropX=aEX;
                	mEndCropY=aEY;
				}
	    		myView.invalidate();
	    		myView.touch_up();       		            	
	    	}	    	
	    });
	    
	    m_cropviewBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
                // Any exception while building the preview ends the click without a dialog.
                try{
	    		View mView = getLayoutInflater().inflate(R.layout.imgcrop, null);
	    		ImageView mImg = mView.findViewById(R.id.img_cropfinal);
                float w = m_displayMetrics.widthPixels;
                float h = m_displayMetrics.heightPixels;
                Bitmap mBitmapC = fnGetCropBitmap();
                float iW = mBitmapC.getWidth();
                float iH = mBitmapC.getHeight();
                // Example: a 1080 x 1920 screen (ratio 0.5625) and an 800 x 400 crop (ratio 2)
                // give a preview of 1080 x 540.
                float rS = (w/h) ;
                float rI = iW/iH;
                // Fit the cropped image into the screen keeping its aspect ratio
                if (rS<rI) {iH = (w/rI);iW = w;}
                else {iW = (h*rI);iH = h;}
	    		mImg.setImageBitmap(Bitmap.createScaledBitmap(mBitmapC,(int)iW,(int)iH,false));

			       AlertDialog.Builder builder = new AlertDialog.Builder(EditStillLayer.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);		       
			       builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			    	       public void onClick(DialogInterface dialog, int which) {
			    	    	   dialog.dismiss();
			    	    	   fnResumeView();
			    	       }
			       });
				 	// Sharing from the preview sets mIsSaved to 2 only when no ad is loaded;
				 	// onDraw later turns 2 into 1.
				 	builder.setPositiveButton(getString(R.string.rru_share), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
			            	fnRemoveView();
			    			mSharedData.fgSetStringPref("pref_IadMode","SHARE");        	
				    		if (mInterstitialAd.isLoaded())
				    		{mInterstitialAd.show();}
				    		else
				    		{
				    			fnShare();
	                            mIsSaved = 2;
				    		}							
						}
					});
				       builder.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {	     	
								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									// Saving from the preview marks mIsSaved 2, which the next
									// draw turns into 1.
									fnSave();			    	    	   
							    	mIsSaved = 2;
									if ((mSharedData.fgPassRndBy(6, 3, true))&&(mInterstitialAd.isLoaded())) 
									{mInterstitialAd.show();}
								 }
						   });				       
				       builder.setView(mView);
					    m_alertDialog = builder.create();
					    m_alertDialog.show();
					    // Bars are removed once the dialog is up; the dialog cannot be cancelled
					    // by Back or an outside tap, and its width is set to the preview width.
					    fnRemoveView();
					    m_alertDialog.setCancelable(false);
			            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			            lp.copyFrom(m_alertDialog.getWindow().getAttributes());
			            lp.width = (int)iW;	    			
					    m_alertDialog.getWindow().setAttributes(lp);
				}catch (Exception err1){}
	    	}
	    });
	    
	    // Opens the size bar for the crop border (owner 6), the value crop fit and extend add
	    // around the shape extents; the preview takes the crop border colour.
	    m_cropBorderBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_pensizeowner = 6;
	    		fnDeHilitVis2(m_topensizeView);
	    		m_topensizeBtn.setBackgroundTintList(ColorStateList.valueOf(0xFFFF7F00));
	    		m_pensize = mSharedData.fgGetIntPref("prefCropBorPenSize", 0);
	    		skbPenSize.setProgress(m_pensize);
	    	}
	    });
	    
	    
	    // The renderer reads the fill type on every draw, so the pending rectangle changes style
	    // at once.
	    m_recoutlineBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_torecView,m_recoutlineBtn);
                mSharedData.fgSetStringPref("preRectFillType", "outline");
                myView.invalidate();
	    	}
	    });	    
	    m_recfillBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_torecView,m_recfillBtn);
                mSharedData.fgSetStringPref("preRectFillType", "fill");
                myView.invalidate();
	    	}
	    });
	    m_recfillOBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_torecView,m_recfillOBtn);
                mSharedData.fgSetStringPref("preRectFillType", "fillO");
                myView.invalidate();
	    	}
	    });
	    // Makes the rectangle the target for image insertion and opens the image bar. The rotate
	    // icon shows the angle after the stored one: 0 to 90, 90 to 180, 180 to 270, anything else
	    // 0.
	    m_recfillIBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_imginsertowner = 1;
	    		fnDeHilitBtns(m_torecView,m_recfillIBtn);
	    		fnDeHilitVis2(m_tbimgView);
                mSharedData.fgSetStringPref("preRectFillType", "fillI");
                Integer aRot = mSharedData.fgGetIntPref("prefImgRRotate", 0);
                int aNewRot = 0;
                if (aRot==180) {aNewRot=270;}
                if (aRot==90) {aNewRot=180;}if (aRot==0) {aNewRot=90;}                
                m_imgrotBtn.setBackground(fnGetDrawableRotate(aNewRot,1));
                myView.invalidate();
	    	}
	    });
	    
	    // Same as the rectangle fill buttons, stored under preCircFillType.
	    m_ciroutlineBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tocirView,m_ciroutlineBtn);
                mSharedData.fgSetStringPref("preCircFillType", "outline");
                myView.invalidate();
	    	}
	    });	    
	    m_circfillBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tocirView,m_circfillBtn);
                mSharedData.fgSetStringPref("preCircFillType", "fill");
                myView.invalidate();
	    	}
	    });
	    // Same as the rectangle image button, for ovals (target 2, prefImgCRotate).
	    m_circfillIBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_imginsertowner = 2;
	    		fnDeHilitBtns(m_tocirView,m_circfillIBtn);
	    		fnDeHilitVis2(m_tbimgView);
                mSharedData.fgSetStringPref("preCircFillType", "fillI");
                Integer aRot = mSharedData.fgGetIntPref("prefImgCRotate", 0);
                int aNewRot = 0;
                if (aRot==180) {aNewRot=270;}
                if (aRot==90) {aNewRot=180;}if (aRot==0) {aNewRot=90;}                
                m_imgrotBtn.setBackground(fnGetDrawableRotate(aNewRot,2));
                myView.invalidate();
	    	}
	    });
	    
	    m_tbimgAddBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Lets the user pick a camera or gallery picture for the current insert target.
	    		fnEditCamGalImg();
	    	}
	    });

	    // Advances the stored angle of the current target, rectangle or oval, by a quarter turn,
	    // with 270 wrapping to 0; the icon is picked from the angle read before the step.
	    m_imgrotBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
        	    Integer aRot = mSharedData.fgGetIntPref("prefImgRRotate", 0);
        	    if (m_imginsertowner == 2) {aRot = mSharedData.fgGetIntPref("prefImgCRotate", 0);}
                int aNewRot = 0;
                if (aRot==0) {aNewRot=90;}if (aRot==90) {aNewRot=180;}
                if (aRot==180) {aNewRot=270;}
                if (m_imginsertowner == 1) {mSharedData.fgSetIntPref("prefImgRRotate", aNewRot);}
                if (m_imginsertowner == 2) {mSharedData.fgSetIntPref("prefImgCRotate", aNewRot);}    	    
                m_imgrotBtn.setBackground(fnGetDrawableRotate(aRot,1));
                myView.invalidate();
	    	}
	    });	    

	    m_homeBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Switching to hand mode first commits the pending shape; the confirm dialog
	    		// appears unless mIsSaved is 1.
	    		m_handBtn.performClick();
	    		if (mIsSaved == 1) {fnClickHome();} else {
		    		fnShowConfirmMessage("Leave Edit Image", "Your image is not saved or shared. Do you want to continue?", "fnClickHome");	    			
	    		}
	    	}
	    });
	    m_galleryBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Same as home, ending in the gallery picker.
	    		m_handBtn.performClick();
	    		if (mIsSaved == 1) {fnClickGallery();} else {
		    		fnShowConfirmMessage("Leave Edit Image", "Your image is not saved or shared. Do you want to continue?", "fnClickGallery");	    			
	    		}
	    	}
	    });	    
	    m_exitBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Same as home, ending with an exit request to MainActivity.
	    		m_handBtn.performClick();	    		
	    		if (mIsSaved == 1) {fnClickExit();} else {
		    		fnShowConfirmMessage("Leave Edit Image", "Your image is not saved or shared. Do you want to continue?", "fnClickExit");	    			
	    		}
	    	}
	    });	    
	    // Button sizes must be set before the bars are next refreshed, so the widths computed
	    // there are the ones applied.
	    fgSetTbSize();
	    // With a manual orientation the crop area is taken from the image dimensions in the intent
	    boolean isEdit=true;
	    if (getIntent().getStringExtra("pref_ManualOrientation").equals("Landscape"))
	    {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
		else if(getIntent().getStringExtra("pref_ManualOrientation").equals("Portrait"))
		{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
		else
		{
		    // Without a manual orientation the orientation follows the current aspect ratio and no
		    // crop is preset.
		    if (m_displayMetrics.widthPixels>m_displayMetrics.heightPixels)
		    {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
		    else
		    {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}		    
			isEdit = false; 
		}
	    if (isEdit) {
	    // The crop box is set from a delayed task rather than here: the reload click at the end of
	    // onCreate resets the crop fields to -200, so setting them directly would be undone.
	    handler.postDelayed(new Runnable() {	    	
	        @Override
	        public void run() {
		    		fnDeHilitBtns(m_tobotView,m_cropBtn);
		    		fnDeHilitVis(m_tobotView,m_tocropView);
                	m_drawtype="crop";
	    			// pref_CamGalImgDim holds x|y|width|height, and the end corner is start plus
	    			// size. Example "0|120|1080|1440" gives a crop from (0,120) to (1080,1560).
	    			String aStr =getIntent().getStringExtra("pref_CamGalImgDim");
	    			StringTokenizer aTokenizer = new StringTokenizer(aStr, "|");
	                mStartCropX = Float.parseFloat(aTokenizer.nextToken());
	                mStartCropY = Float.parseFloat(aTokenizer.nextToken());
	                mEndCropX = Float.parseFloat(aTokenizer.nextToken()) + mStartCropX;
	                mEndCropY = Float.parseFloat(aTokenizer.nextToken()) + mStartCropY;
	                myView.invalidate();
	                myView.touch_up();
	                // Back in hand mode the crop box stays in place, but touches no longer move
	                // it.
	                m_handBtn.performClick();
	        }
	    }, 10);
	    }	    
	    if (mSharedData.fgGetBoolPref("pref_ComingFromII", true) == true)
	    {
	    myView.invalidate();
	    }	    
		// Starts with no held-back action, so an ad event from an earlier screen runs nothing
		// here.
		mSharedData.fgSetStringPref("pref_IadMode","");
	    // The reload click loads the base image and seeds the undo list; until it runs m_aBitmap
	    // is empty.
	    m_reloadBtn.performClick();
    }

    /**
     * Carries the bitmap to the saving thread; the write itself is done by fgSaveRunnable.
     */
    private class SaveRunnable implements Runnable
    {
        Bitmap  m_bitmap;

        public SaveRunnable( Bitmap bitmap )
        {
            m_bitmap = bitmap;
        }

        public void run()
        {
            mSharedData.fgSaveRunnable( m_bitmap );
        }
    }

    /**
     * Yes runs the action named by methodName; an unknown name does nothing, and No only closes.
     * Any exception while building the dialog is ignored and no dialog appears.
     */
    private void fnShowConfirmMessage ( String title, String message, String methodName )
    {
        try
        {
            AlertDialog.Builder confirmAlertDialog = new AlertDialog.Builder ( this, AlertDialog.THEME_HOLO_LIGHT );
            confirmAlertDialog.setMessage ( message );
            confirmAlertDialog.setTitle ( title );
            confirmAlertDialog.setNegativeButton ( getString( R.string.no ), new DialogInterface.OnClickListener ()
            {
                public void onClick ( DialogInterface dialog, int which )
                {
                    dialog.dismiss ();
                }
            } );
            confirmAlertDialog.setPositiveButton ( getString( R.string.yes ), new DialogInterface.OnClickListener ()
            {
                public void onClick ( DialogInterface dialog, int which )
                {
                    switch ( methodName )
                    {
                        case "fnClickHome":
                            fnClickHome ( );
                            break;
                        case "fnClickGallery":
                            fnClickGallery ( );
                            break;
                        case "fnClickExit":
                            fnClickExit ( );
                            break;
                    }
                }
            } );
            confirmAlertDialog.show ();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Removes the bars and records HOME so that an ad close can finish the move; when
     * fgPassRndBy(27, 3, true) fails or no ad is loaded it goes to MainActivity at once.
     */
    private void fnClickHome ()
    {
        fnRemoveView( );
        mSharedData.fgSetStringPref ( "pref_IadMode", "HOME");
        if ( mSharedData.fgPassRndBy( 27, 3, true ) == true )
        {
            if ( mInterstitialAd.isLoaded () )
                mInterstitialAd.show ();
            else
            {
                fnGoToMain();
            }
        }
        else
            fnGoToMain();

    }

    /**
     * Same as fnClickHome with GALLERY and fnGoToGallery.
     */
    private void fnClickGallery ()
    {
        fnRemoveView( );
        mSharedData.fgSetStringPref ( "pref_IadMode", "GALLERY");
        if ( mSharedData.fgPassRndBy( 27, 3, true ) == true )
        {
            if ( mInterstitialAd.isLoaded () )
                mInterstitialAd.show ();
            else
                fnGoToGallery();
        }
        else
            fnGoToGallery();
    }

    /**
     * Same as fnClickHome with EXIT, but using fgPassRndBy(6, 3, true).
     */
    private void fnClickExit ()
    {
        fnRemoveView( );
        mSharedData.fgSetStringPref ( "pref_IadMode", "EXIT");
        if ( mSharedData.fgPassRndBy( 6, 3, true ) == true )
        {
            if ( mInterstitialAd.isLoaded () )
                mInterstitialAd.show ();
            else
                fnExitApp ();
        }
        else
            fnExitApp ();
    }

    private void fnExitApp( )
    {
        mSharedData.fgSetStringPref("pref_IadMode","");
        // CLEAR_TOP brings MainActivity back over this task's stack with pref_EXIT true;
        // fnGoToMain sends the same intent with false.
        Intent intent = new Intent ( getApplicationContext (), MainActivity.class );
        intent.setFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( "pref_EXIT", true );
        startActivity ( intent );
        finish();
    }

    private void fnGoToMain( )
    {
        mSharedData.fgSetStringPref("pref_IadMode","");
        Intent intent = new Intent ( getApplicationContext (), MainActivity.class );
        intent.setFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( "pref_EXIT", false );
        startActivity ( intent );
        finish();
    }

    private void fnGoToGallery( )
    {
        mSharedData.fgSetStringPref("pref_IadMode","");
        // Opens an image picker in a new task; this activity is not finished, so returning lands
        // back in the editor.
        Intent intent = new Intent(  );
        intent.setAction( Intent.ACTION_PICK );
        intent.setType( "image/*" );
        intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity ( intent );
    }

    private void fnSave ()
    {
        // The crop bitmap is built on the UI thread and written by SaveRunnable on a new thread at
        // maximum priority. Bars return and mIsSaved becomes 1 at once, without waiting for the
        // write to finish.
        mSharedData.mImageProgress= ProgressDialog.show ( this, null, getString( R.string.saving) );
        Bitmap bitmap = fnGetCropBitmap();
        SaveRunnable run = new SaveRunnable (bitmap);
        Thread thread = new Thread (run);
        thread.setPriority ( Thread.MAX_PRIORITY );
        thread.start ();
        fnResumeView();
        mIsSaved= 1;
    }

    private void fnShare ()
    {
        // The share is done, so no later ad event may repeat it.
        mSharedData.fgSetStringPref("pref_IadMode","");
        Intent intent = new Intent ( Intent.ACTION_SEND );
        Bitmap bitmap = fnGetCropBitmap();
        // Sharing first inserts the image into MediaStore with an empty title, leaving a gallery
        // entry behind. A failed insert gives no path: the tool bars come back and nothing is
        // shared.
        String imgPath = MediaStore.Images.Media.insertImage ( getContentResolver (), bitmap, "", null );
        if ( imgPath == null )
        {
            mSharedData.fgShowToastMessage( getString( R.string.share_failed ) );
            fnResumeView();
            return;
        }
        Uri imgUri = Uri.parse ( imgPath );
        intent.putExtra ( Intent.EXTRA_STREAM, imgUri );
        intent.setType ( "image/*" );
        // mIsSaved is set before the chooser opens, so leaving afterwards skips the confirm dialog
        // until the next draw resets it.
        mIsSaved= 1;
        startActivity ( Intent.createChooser ( intent, "Share image via..." ) );
    }

    private void fnEditCamGalImg ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder ( this, AlertDialog.THEME_HOLO_LIGHT );
        builder.setTitle ( getString( R.string.dlg_imgsel ) )
                .setItems ( R.array.imgsel, new DialogInterface.OnClickListener ()
                {
                    public void onClick ( DialogInterface dialog, int which )
                    {

                        // Item 0 takes a photo, asking for camera permission first when needed, in
                        // which case the grant callback starts the camera. Item 1 opens a content
                        // chooser for images.
                        if ( which == 0 ) // New Photo
                        {
                            if (ActivityCompat.checkSelfPermission(getApplication(),
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // permission not granted, ask user.
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSION_CODE);
                            } else {
                                fnCameraRequest(CAMERA_REQUEST);
                            }

                        }
                        if ( which == 1 ) // Choose Gallery
                        {
                            Intent intent = new Intent ();
                            intent.setType ( "image/*" );
                            intent.setAction ( Intent.ACTION_GET_CONTENT );
                            startActivityForResult ( Intent.createChooser ( intent, "Select Picture" ),
                                    PICK_IMAGE );
                        }
                    }
                } );
        builder.setNegativeButton ( R.string.close, new DialogInterface.OnClickListener ()
        {
            public void onClick ( DialogInterface dialog, int id )
            {
                dialog.dismiss ();
            }
        } );
        AlertDialog alertDialog = builder.create ();
        alertDialog.show ();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the camera request is handled; on a grant the camera starts right away, otherwise
        // the user only sees a toast.
        if (requestCode == MY_CAMERA_PERMISSION_CODE)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                mSharedData.fgShowToastMessage( "Camera permission granted" );
                fnCameraRequest(CAMERA_REQUEST);
            }
            else
                mSharedData.fgShowToastMessage( "Camera permission denied" );
    }


        private void fnCameraRequest(int requestcode)
        {
            // Inserts an empty MediaStore row to get a content Uri and asks the camera to write
            // there. The Uri is kept in m_imageUri because fnGetCamGalResult reads the picture
            // from it, not from the returned intent.
            m_values = new ContentValues ();
            m_values.put ( MediaStore.Images.Media.TITLE, "My Picture" );
            m_values.put ( MediaStore.Images.Media.DESCRIPTION, "From Camera" );
            m_imageUri = getContentResolver ().insert (
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, m_values );

            Intent intent = new Intent ( MediaStore.ACTION_IMAGE_CAPTURE );
            intent.putExtra ( MediaStore.EXTRA_OUTPUT, m_imageUri );
            startActivityForResult ( intent, requestcode );

        }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult ( requestCode, resultCode, intent );
        // On success with the overlay permission missing on Android M and later, the permission
        // settings open with code + 1 and the intent waits in mIntentData; otherwise the picture
        // is processed now. Code 1 passes this test but matches no branch, so it only shows the
        // toast on a failed result.
        if ( requestCode == CAMERA_REQUEST || requestCode == PICK_IMAGE || requestCode == 1 )
        {
            if ( resultCode == RESULT_OK )
            {
                mIntentData = intent;
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    if (!Settings.canDrawOverlays(this)) {
                        Intent myIntent= new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        if (requestCode == CAMERA_REQUEST ) // New Photo
                            startActivityForResult(myIntent, CAMERA_REQUEST + 1);
                        if (requestCode == PICK_IMAGE ) // Choose Gallery
                            startActivityForResult(myIntent, PICK_IMAGE + 1);
                    }
                    else {
                        if ( requestCode == CAMERA_REQUEST ) // New Photo
                            fnGetCameraSrc( intent );
                        if ( requestCode == PICK_IMAGE ) // Choose Gallery
                            fnGetGallerySrc( intent );
                    }
                }
                else
                {
                    if ( requestCode == CAMERA_REQUEST ) // New Photo
                        fnGetCameraSrc( intent );
                    if ( requestCode == PICK_IMAGE ) // Choose Gallery
                        fnGetGallerySrc( intent );
                }
            }
            else
            {
                mSharedData.fgShowToastMessage ( getString( R.string.user_cancelled ) );
            }
        }
        // Returning from the overlay permission screen
        if ( requestCode == CAMERA_REQUEST + 1 || requestCode == PICK_IMAGE + 1 )
        {
            // On return the picture is processed whether or not the permission was granted, after
            // an alert asking the user to try again.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                if (requestCode == CAMERA_REQUEST + 1)
                {
                    fnShowAlertMessage("Retry upon Permission","Please try again after permission granted");
                    fnGetCameraSrc(mIntentData);
                }
                if (requestCode == PICK_IMAGE + 1)
                {
                    fnShowAlertMessage("Retry upon Permission","Please try again after permission granted");
                    fnGetGallerySrc(mIntentData);
                }
            }
        }
    }

    private void fnShowAlertMessage ( String title, String message )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder ( this, AlertDialog.THEME_HOLO_LIGHT );
        builder.setMessage ( message );
        builder.setTitle ( title );
        builder.setNegativeButton ( R.string.close, new DialogInterface.OnClickListener ()
        {
            public void onClick ( DialogInterface dialog, int which )
            {
                dialog.dismiss ();
            }
        } );
        AlertDialog alertDialog = builder.create ();
        alertDialog.show ();
    }

    private void fnGetCameraSrc ( Intent intent )
    {
        // Exceptions are swallowed here; fnGetCamGalResult already catches its own.
        try
        {
            fnGetCamGalResult( intent );

        }
        catch ( Exception e )
        {
            e.getMessage ();
        }
    }

    private void fnGetGallerySrc ( Intent intent )
    {
        try
        {
            // A gallery pick carries its Uri in the intent, unlike the camera, whose Uri was
            // stored when the capture started.
            m_imageUri = intent.getData();
            fnGetCamGalResult( intent );

        }
        catch ( Exception e )
        {
            e.getMessage ();
        }
    }

    private void fnGetCamGalResult( Intent intent )
    {
        // Resolves m_imageUri to a file path through the DATA column, decodes the file and turns
        // it upright from its EXIF orientation. The upright image is stored raw and again padded
        // to the screen, and CropLayer starts with Landscape when wider than tall, the dims string
        // from mSharedData, and Rect or Circ for the insert target.
        try
        {
            Integer screenwidth= m_displayMetrics.widthPixels;
            Integer screenheight= m_displayMetrics.heightPixels;

            Bitmap currentMap = null;
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(m_imageUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            String imgDecodableString = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            cursor.close();
            ExifInterface ei = null;
            try
            {
                ei = new ExifInterface( imgDecodableString );
            }
            catch ( IOException e )
            {
            }
            // If the EXIF reader could not be built, ei is still null here and this call throws
            // into the outer handler.
            int orientation = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED );
            currentMap = BitmapFactory.decodeFile ( imgDecodableString );
            Bitmap rotatedBitmap= mSharedData.fgRotateBitmap( currentMap, orientation );
            int origw= rotatedBitmap.getWidth();
            int origh= rotatedBitmap.getHeight();
            mSharedData.fgStoreImgToB64( "_camgalrawraw", rotatedBitmap);

            Bitmap orgbitmap= mSharedData.fgGetPaddedBitmap( rotatedBitmap, screenwidth, screenheight );
            mSharedData.fgStoreImgToB64( "_camgalraw", orgbitmap);
            Intent cropIntent = new Intent ( EditStillLayer.this, CropLayer.class );
            cropIntent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
            if ( origw > origh )
                cropIntent.putExtra ( "pref_ManualOrientation", "Landscape");
            else
                cropIntent.putExtra ( "pref_ManualOrientation", "Portrait");
            cropIntent.putExtra ( "pref_CamGalImgDim", mSharedData.m_CamGalImgDim );
            if ( m_imginsertowner == 2 )
                cropIntent.putExtra ( "pref_Type", "Circ" );
            else
                cropIntent.putExtra ( "pref_Type", "Rect" );
            startActivity ( cropIntent );
            // pref_ComingFromII false is read by onCreate when this editor starts again.
            mSharedData.fgSetBoolPref ( "pref_ComingFromII", false );
        }
        catch ( Exception e )
        {
            // Only the missing-path case gets a message; other failures end without one.
            if ( e.getMessage().contains ( "filename cannot be null" ) )
                fnShowAlertMessage ( getString( R.string.dlg_glperr_title ), getString( R.string.dlg_glperr_message ) );
        }

    }

    private Drawable fnGetDrawableRotate ( int angle, int shape )
    {
        // Maps a quarter-turn angle to an icon: shape 0 uses the text icons, 1 or 2 the image
        // icons. Any other angle or shape returns the text icon for 0.
        Drawable drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_0 );
        // Text element
        if ( shape == 0 )
        {
            if ( angle == 0 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_0 );
                return ( drawRotate );
            }
            if ( angle == 90 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_90 );
                return ( drawRotate );
            }
            if ( angle == 180 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_180 );
                return ( drawRotate );
            }
            if ( angle == 270 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_textrot_270 );
                return ( drawRotate );
            }
        }
        // Image elements
        if ( shape == 1||shape == 2 )
        {
            if ( angle == 0 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_imgrot_0 );
                return ( drawRotate );
            }
            if ( angle == 90 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_imgrot_90 );
                return ( drawRotate );
            }
            if ( angle == 180 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_imgrot_180 );
                return ( drawRotate );
            }
            if ( angle == 270 )
            {
                drawRotate= getResources ().getDrawable( R.drawable.btn_imgrot_270 );
                return ( drawRotate );
            }
        }
        return ( drawRotate );
    }

    private Bitmap fnGetCropBitmap ()
    {
        // Without a crop the whole base image goes to fgGetBitmapWithLogo at screen size; with
        // one, the sorted and clamped box is cut from mBitmap first and passed at its own size.
        Integer screenwidth = m_displayMetrics.widthPixels;
        Integer screenheight = m_displayMetrics.heightPixels;
        Bitmap orgbitmap;
        int w,h;
        float fex,fey;
        float fsx;
        float fsy;

        if ( mStartCropX== -200 )
        {
            orgbitmap = mSharedData.fgGetBitmapWithLogo( mBitmap, screenwidth, screenheight );
            return ( orgbitmap );
        }
        fsx= Math.min(mStartCropX, mEndCropX);
        fsy= Math.min(mStartCropY, mEndCropY);
        fex= Math.max(mStartCropX, mEndCropX);
        fey= Math.max(mStartCropY, mEndCropY);

        // The box is clamped to the bitmap, and width and height come from the clamped end minus
        // the clamped start. For example, start -15 and end 300 gives fsx 0 and w 300. The int
        // casts truncate, so 10.7 becomes 10.
        if ( fsx < 0 )
            fsx = 0;
        if ( fsy < 0 )
            fsy = 0;
        if ( fex > mBitmap.getWidth() )
            fex = mBitmap.getWidth();
        if ( fey > mBitmap.getHeight() )
            fey = mBitmap.getHeight();

        w=(int) (fex-fsx);
        h=(int) (fey-fsy);

        Bitmap cropBitmap= Bitmap.createBitmap ( mBitmap,(int) fsx,(int) fsy, w,h);
        orgbitmap = mSharedData.fgGetBitmapWithLogo( cropBitmap, w, h );

        return ( orgbitmap );
    }

    private void fnSetCropEx()
    {
        // Grows the committed-shape extents by the pending shape's corners plus 20 pixels; start
        // values are skipped at -200 and end values unless positive. Example: empty extents and a
        // shape from (100,150) to (300,400) give x 80 to 320 and y 130 to 420.
        if ( mStartX != -200 )
        {
            if ( mStartCrExX > mStartX )
                mStartCrExX= mStartX-20;
        }
        if ( mStartX != -200 )
        {
            if ( mEndCrExX < mStartX )
                mEndCrExX= mStartX+20;
        }
        if ( mEndX > 0 )
        {
            if ( mStartCrExX > mEndX )
                mStartCrExX= mEndX-20;
        }
        if ( mEndX > 0 )
        {
            if ( mEndCrExX < mEndX )
                mEndCrExX= mEndX+20;
        }
        if ( mStartY != -200 )
        {
            if ( mStartCrExY > mStartY )
                mStartCrExY= mStartY-20;
        }
        if ( mStartY != -200 )
        {
            if ( mEndCrExY < mStartY )
                mEndCrExY= mStartY+20;
        }
        if ( mEndY > 0 )
        {
            if ( mStartCrExY > mEndY )
                mStartCrExY= mEndY-20;
        }
        if ( mEndY > 0 )
        {
            if ( mEndCrExY < mEndY )
                mEndCrExY= mEndY+20;
        }
    }

    private void fnDeHilitVis2( View viewtoshow )
    {
        // Hides the four pop-out bars (pen size, colour, tool bar size, image) and shows
        // viewtoshow; with null it only hides them, as every touch_start does.
        m_topensizeView.setVisibility( View.GONE );
        m_tocolorView.setVisibility( View.GONE );
        m_tbSizerView.setVisibility( View.GONE );
        m_tbimgView.setVisibility( View.GONE );
        if ( viewtoshow != null )
            viewtoshow.setVisibility( View.VISIBLE );
    }

    private void fnDeHilitVis( View fromview, View viewtoshow )
    {
        // From the bottom bar every other bar is hidden first; from any other bar viewtoshow is
        // only shown. The bottom bar itself always stays.
        if ( fromview ==  m_tobotView )
        {
            m_tbrefreshView.setVisibility( View.GONE );
            m_tohom2View.setVisibility( View.GONE );
            m_tolinView.setVisibility( View.GONE );
            m_toflinView.setVisibility( View.GONE );
            m_torecView.setVisibility( View.GONE );
            m_tocirView.setVisibility( View.GONE );
            m_totexView.setVisibility( View.GONE );
            m_tocolorView.setVisibility( View.GONE );
            m_topensizeView.setVisibility( View.GONE );
            m_tocropView.setVisibility( View.GONE );
            m_tbSizerView.setVisibility( View.GONE );
            m_tbimgView.setVisibility( View.GONE );
        }
        if ( viewtoshow != null )
            viewtoshow.setVisibility( View.VISIBLE );
    }

// Button tint colours, colour parsing and saving, and the sizing of toolbar buttons.
    private void fnDeHilitBtns(View viewID, Button BtnID) {
        // Resets one bar's buttons, or every bar except the bottom one when viewID is null, to the
        // cyan idle tint, while colour buttons show their stored colour instead. BtnID, if given,
        // is then tinted 0xffd4ff00 as the selection.
        String LclColorPref;
        if (viewID == m_tobotView) {
            m_refreshhomeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_handBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_textBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_rectBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_circBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_freehanBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_slineBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_cropBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_torecView) || (viewID == null)) {
            m_recpensizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            LclColorPref = mSharedData.fgGetStringPref("prefRectColor", "255|255|0|0");
            int color = fnGetColorFromString2(LclColorPref);
            m_recpencolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            m_recoutlineBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_recfillBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_recfillOBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_recfillIBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_tocirView) || (viewID == null)) {
            m_cirpensizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            LclColorPref = mSharedData.fgGetStringPref("prefCircColor", "255|255|0|0");
            int color = fnGetColorFromString2(LclColorPref);
            m_cirpencolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            m_ciroutlineBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_circfillBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_circfillIBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_tolinView) || (viewID == null)) {
        	LclColorPref = mSharedData.fgGetStringPref("prefSLinColor", "255|255|0|0");
        	int color = fnGetColorFromString2(LclColorPref);
            m_lipensizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_lipencolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            m_liarrowrBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_liarrowlBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_liarrowbBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_liarrownilBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_toflinView) || (viewID == null)) {
        	LclColorPref = mSharedData.fgGetStringPref("prefFLinColor", "255|255|0|0");
        	int color = fnGetColorFromString2(LclColorPref);
            m_flipensizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_flipencolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            m_fliarrowrBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_fliarrowlBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_fliarrowbBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_fliarrownilBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_totexView) || (viewID == null)) {
            m_texKBBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            LclColorPref = mSharedData.fgGetStringPref("prefTextColor", "255|255|0|0");
            int color = fnGetColorFromString2(LclColorPref);
            m_texcolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            LclColorPref = mSharedData.fgGetStringPref("prefTextFillColor", "0|0|0|255");
            int color2 = fnGetColorFromString2(LclColorPref);
            m_textfillcolorBtn.setBackgroundTintList(ColorStateList.valueOf(color2));
            m_textrotBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_topensizeView) || (viewID == null)) {
            m_topensizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_tocropView) || (viewID == null)) {
            m_cropclearBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_cropextBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_cropfitBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_cropviewBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_cropBorderBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if (BtnID!=null) {
            BtnID.setBackgroundTintList(ColorStateList.valueOf(0xffd4ff00));
        }
    }

    private int fnGetColorFromString(String szForColor) {
        // Parses "A|R|G|B" and, as side effects, sets m_seekeralpha and m_seekercolor for the
        // colour bars. Example: "255|255|0|0" gives alpha 255, position 7 and opaque red. Fewer
        // than four numeric tokens throw.
        StringTokenizer stok = new StringTokenizer(szForColor, "|");
        m_seekeralpha = Integer.parseInt(stok.nextToken());
        int LclRTData = Integer.parseInt(stok.nextToken());
        int LclGTData = Integer.parseInt(stok.nextToken());
        int LclBTData = Integer.parseInt(stok.nextToken());
        szForColor = LclRTData + "|" + LclGTData + "|" + LclBTData;
        int LclSeekPos = fnGetColorSeekerValue(szForColor);
        m_seekercolor = LclSeekPos;
        int LclNwColor = Color.argb(m_seekeralpha, LclRTData, LclGTData, LclBTData);
        return LclNwColor;
    }

	private int fnGetColorFromString2(String szForColor) {
		// Same "A|R|G|B" parse without side effects; Java evaluates the arguments left to right,
		// so the tokens land as alpha, red, green, blue.
		StringTokenizer stok = new StringTokenizer(szForColor, "|");
		int LclNwColor = Color.argb(Integer.parseInt(stok.nextToken()), Integer.parseInt(stok.nextToken()),
				Integer.parseInt(stok.nextToken()), Integer.parseInt(stok.nextToken()));
		return LclNwColor;
	}

    // Maps an "R|G|B" string to its position on the colour seek bar; unknown colours map to red.
    private int fnGetColorSeekerValue(String szForColor) {
        // Each palette colour sits on an odd position from 1 to 33, two apart, matching the ranges
        // in fnSetColorSeekerValue, so a stored colour maps back to the same colour.
        if (szForColor.equals("0|0|0")) {
            return  1;
        }
        if (szForColor.equals("128|128|128")) {
            return  3;
        }
        if (szForColor.equals("255|255|255")) {
            return  5;
        }
        if (szForColor.equals("255|0|0")) {
            return  7;
        }
        if (szForColor.equals("255|192|0")) {
            return  9;
        }
        if (szForColor.equals("255|255|0")) {
            return  11;
        }
        if (szForColor.equals("127|255|0")) {
            return  13;
        }
        if (szForColor.equals("146|208|80")) {
            return  15;
        }
        if (szForColor.equals("0|176|80")) {
            return  17;
        }
        if (szForColor.equals("0|205|205")) {
            return  19;
        }
        if (szForColor.equals("0|176|240")) {
            return  21;
        }
        if (szForColor.equals("0|0|255")) {
            return  23;
        }
        if (szForColor.equals("0|32|96")) {
            return  25;
        }
        if (szForColor.equals("112|48|160")) {
            return  27;
        }
        if (szForColor.equals("178|0|255")) {
            return  29;
        }
        if (szForColor.equals("255|0|255")) {
            return  31;
        }
        if (szForColor.equals("255|0|127")) {
            return  33;
        }

        return 7;
    }

    private void fnRefresh(View pView, WindowManager.LayoutParams pLParams) {
        // A view with a parent is already in the window manager and only has its layout updated;
        // otherwise it is added. Calling it for every bar is how fnResumeView both brings back
        // removed bars and applies new sizes.
        if (pView.getParent()!=null) {
            m_WindowManager.updateViewLayout(pView, pLParams);
        } else {
            m_WindowManager.addView(pView,pLParams);
        }
    }

    public void colorChanged(int color) {
        // Sets the freehand paint colour; freehand rendering overwrites it from its preference.
        mPaint.setColor(color);
    }


    private void fgSetButtonColor(int pForColor) {
        // Tints the button of the current colour owner and saves alpha plus the palette colour
        // under its key. Example: alpha 200 at position 9 stores "200|255|192|0". An owner code
        // outside 0, 1, 3, 4, 10 and 20 changes nothing.
        if (m_colorpickerowner==0) {
            m_texcolorBtn.setBackgroundTintList(ColorStateList.valueOf(pForColor));
            mSharedData.fgSetStringPref("prefTextColor",m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));
        }
        if (m_colorpickerowner==1) {
            m_textfillcolorBtn.setBackgroundTintList(ColorStateList.valueOf(pForColor));
            mSharedData.fgSetStringPref("prefTextFillColor",m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));
        }
        if (m_colorpickerowner==10) {
            m_recpencolorBtn.setBackgroundTintList(ColorStateList.valueOf(pForColor));
            mSharedData.fgSetStringPref("prefRectColor",m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));
        }
        if (m_colorpickerowner==20) {
            m_cirpencolorBtn.setBackgroundTintList(ColorStateList.valueOf(pForColor));
            mSharedData.fgSetStringPref("prefCircColor",m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));
        }
        if (m_colorpickerowner==3) {
            m_flipencolorBtn.setBackgroundTintList(ColorStateList.valueOf(pForColor));
            mSharedData.fgSetStringPref("prefFLinColor",m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));
        }
        if (m_colorpickerowner==4) {
            m_lipencolorBtn.setBackgroundTintList(ColorStateList.valueOf(pForColor));
            mSharedData.fgSetStringPref("prefSLinColor",m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));
        }
    }

	private void fgSetTbSize() {
		int LclTbSize;
		// Each bar's buttons are squares whose side comes from fnGetTbSize for that bar's slot
		// count. The bottom and top bar windows are (side + 25) times their count wide, so a side
		// of 100 gives 1000 pixels for the 8-slot bottom bar.
		LclTbSize = mSharedData.fnGetTbSize(8, m_displayMetrics);
		m_refreshhomeBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_handBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_textBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_rectBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_circBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_freehanBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_slineBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_cropBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_toobLParamsBotV.width = (LclTbSize + 25) * 8;


		LclTbSize = mSharedData.fnGetTbSize(6, m_displayMetrics);
		m_saveBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_shareBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_homeBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_exitBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_galleryBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		ImageView LclimgsepBtn = m_tohom2View.findViewById(R.id.bg_separator_button1);
		// Separators are 2 dp wide and as tall as the buttons beside them.
		LclimgsepBtn.setLayoutParams(new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(2),LclTbSize));
		m_tbsizerBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_toobLParamsHeadV.width = (LclTbSize + 25) * 6;

		LclTbSize = mSharedData.fnGetTbSize(6, m_displayMetrics);
		m_lipensizeBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_lipencolorBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_liarrowrBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_liarrowlBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_liarrowbBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_liarrownilBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		LclimgsepBtn = m_tolinView.findViewById(R.id.bg_separator_button1);
		LclimgsepBtn.setLayoutParams(new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(2),LclTbSize));


		LclTbSize = mSharedData.fnGetTbSize(5, m_displayMetrics);
		m_cropclearBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_cropfitBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_cropextBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_cropviewBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_cropBorderBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		LclimgsepBtn = m_tocropView.findViewById(R.id.bg_separator_button1);
		LclimgsepBtn.setLayoutParams(new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(2),LclTbSize));


		LclTbSize = mSharedData.fnGetTbSize(6, m_displayMetrics);
		m_flipensizeBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_flipencolorBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_fliarrowrBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_fliarrowlBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_fliarrowbBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_fliarrownilBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		LclimgsepBtn = m_toflinView.findViewById(R.id.bg_separator_button1);
		LclimgsepBtn.setLayoutParams(new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(2),LclTbSize));


		LclTbSize = mSharedData.fnGetTbSize(5, m_displayMetrics);
		m_recpensizeBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_recpencolorBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_recoutlineBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_recfillBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_recfillOBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_recfillIBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		LclimgsepBtn = m_torecView.findViewById(R.id.bg_separator_button1);
		LclimgsepBtn.setLayoutParams(new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(2),LclTbSize));


		LclTbSize = mSharedData.fnGetTbSize(4, m_displayMetrics);
		m_cirpensizeBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_cirpencolorBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_ciroutlineBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_circfillBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_circfillIBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		LclimgsepBtn = m_tocirView.findViewById(R.id.bg_separator_button1);
		LclimgsepBtn.setLayoutParams(new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(2),LclTbSize));


		LclTbSize = mSharedData.fnGetTbSize(4, m_displayMetrics);
		m_texKBBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_texcolorBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_textfillcolorBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_textrotBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		// The pop-out bars open at the same place as their tool bar, so their controls start below
		// its buttons; 4 slots give the largest buttons of any tool bar they belong to.
		m_topensizeView.setPadding(0, LclTbSize, 0, 0);
		m_tocolorView.setPadding(0, LclTbSize, 0, 0);
		m_tbimgView.setPadding(0, LclTbSize, 0, 0);


		LclTbSize = mSharedData.fnGetTbSize(3, m_displayMetrics);
		// The undo bar's three buttons use a 3-slot size.
		m_undoBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_redoBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_reloadBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));

		LclTbSize = mSharedData.fnGetTbSize(2, m_displayMetrics);
		// The image bar's add and rotate buttons use a 2-slot size.
		m_tbimgAddBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_imgrotBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
	}
 	
    public void fnRemoveView() {
     	// Removes every bar that is still attached; the parent test stops removeView from being
     	// called for a bar already removed. Used before dialogs, navigation, pause and finish.
     	if (m_tobotView.getParent()!= null){
     		m_WindowManager.removeView(m_tobotView);
    	}
    	if (m_tohom2View.getParent()!= null){
    		m_WindowManager.removeView(m_tohom2View);
    	}
    	if (m_tolinView.getParent()!= null){
    		m_WindowManager.removeView(m_tolinView);
    	}
    	if (m_toflinView.getParent()!= null){
    		m_WindowManager.removeView(m_toflinView);
    	}
    	if(m_totexView.getParent()!= null)
    	{
    		m_WindowManager.removeView(m_totexView);

    	}
    	if(m_torecView.getParent()!= null)
    	{
    		m_WindowManager.removeView(m_torecView);
    	}
    	if(m_tocirView.getParent()!= null)
    	{
    		m_WindowManager.removeView(m_tocirView);
    	}  	
     	if (m_topensizeView.getParent()!= null){
    		m_WindowManager.removeView(m_topensizeView);
    	}      	
    	if (m_tocolorView.getParent()!= null){
    		m_WindowManager.removeView(m_tocolorView);
    	}  
    	if (m_tocropView.getParent()!= null) {
    		m_WindowManager.removeView(m_tocropView);
    	}
      	
       if (m_tbSizerView.getParent()!= null){
    		m_WindowManager.removeView(m_tbSizerView);
    	}	
    	if(m_tbimgView.getParent()!= null){
    		m_WindowManager.removeView(m_tbimgView);
    	}
    	
    }
    
    public void fnResumeView(){
    	 // Re-adds or updates every bar; visibility is kept, so a bar hidden earlier comes back
    	 // hidden.
    	 fnRefresh(m_tohom2View, m_toobLParamsHeadV);
    	 fnRefresh(m_topensizeView, m_toobLParamsCom);
    	 fnRefresh(m_tocolorView, m_toobLParamsCom);
    	 fnRefresh(m_tolinView, m_toobLParamsCom);
         fnRefresh(m_toflinView, m_toobLParamsCom);
         fnRefresh(m_torecView, m_toobLParamsCom);
         fnRefresh(m_tocirView, m_toobLParamsCom);
         fnRefresh(m_totexView, m_toobLParamsCom);
    	 fnRefresh(m_tobotView, m_toobLParamsBotV);
    	 fnRefresh(m_tocropView, m_toobLParamsCom);
    	 fnRefresh(m_tbSizerView, m_toobLParamsC);
    	 fnRefresh(m_tbimgView, m_toobLParamsCom);

    }

    @Override
    public void finish(){
   	 // The bars live in the window manager, not in the activity's content, so they are removed
   	 // before the activity finishes.
   	 fnRemoveView();
   	 super.finish();
    }
    
    @Override
    public void onResume() {
        super.onResume();	  

        // Bars come back unless a dialog is showing; that dialog's buttons restore them instead.
        if(m_alertDialog != null) {
         	if (m_alertDialog.isShowing()){
        	}
        	else
        	{
                fnResumeView();
        	}
        }
        else
        {
               fnResumeView();
        }
   }    
   
    @Override
    public void onPause() {

        super.onPause();
        // Bars are removed unless a dialog is showing, matching onResume, so a dialog can stay up
        // across a pause with the bars still hidden.
        if (m_alertDialog!= null){
        	if (m_alertDialog.isShowing()){
        		
        	}
        	else
        	{
                fnRemoveView();
            	
        	}
        }
        else
        {
        	fnRemoveView();
        }
   }  
   
   private String fnSetColorSeekerValue(int cLevel){
   	// Turns a bar position into "R|G|B": each palette colour owns two positions, so 7 and 8 give
   	// "255|0|0" and 9 and 10 give "255|192|0". 0 to 2 give black, and anything above 34 gives red.
   	String lRetValue= "0|0|0";
   	if (cLevel <= 0 + 2) {
   		lRetValue= "0|0|0";	
   	}
   	else if (cLevel <= 2 + 2) {
   		lRetValue= "128|128|128";	
   	}
   	else if (cLevel <= 4 + 2) {
   		lRetValue= "255|255|255";	
   	}
   	else if (cLevel <= 6 + 2) {
   		lRetValue= "255|0|0";	
   	}
   	else if (cLevel <= 8 + 2) {
   		lRetValue= "255|192|0";	
   	}
   	else if (cLevel <= 10 + 2) {
   		lRetValue= "255|255|0";	
   	}
   	else if (cLevel <= 12 + 2) {
   		lRetValue= "127|255|0";	
   	}
   	else if (cLevel <= 14 + 2) {
   		lRetValue= "146|208|80";	
   	} 
   	else if (cLevel <= 16 + 2) {
   		lRetValue= "0|176|80";	
   	} 
   	else if (cLevel <= 18 + 2) {
   		lRetValue= "0|205|205";	
   	} 
   	else if (cLevel <= 20 + 2) {
   		lRetValue= "0|176|240";	
   	} 
   	else if (cLevel <= 22 + 2) {
   		lRetValue= "0|0|255";	
   	} 
   	else if (cLevel <= 24 + 2) {
   		lRetValue= "0|32|96";	
   	} 
   	else if (cLevel <= 26 + 2) {
   		lRetValue= "112|48|160";	
   	} 
   	else if (cLevel <= 28 + 2) {
   		lRetValue= "178|0|255";	
   	} 
   	else if (cLevel <= 30 + 2) {
   		lRetValue= "255|0|255";	
   	} 
   	else if (cLevel <= 32 + 2) {
   		lRetValue= "255|0|127";	
   	}             	             	
   	else {
   		lRetValue= "255|0|0";	
   	}
   	return lRetValue;
   }
  
   
    private class SBObserver_TbSize implements SeekBar.OnSeekBarChangeListener {

        public void	onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        	// The preview side in dp is progress + 25, so progress 35 gives 60 dp. The value is
        	// stored as prefTBSize, every bar is resized through fgSetTbSize, and fnResumeView
        	// pushes the new window widths.
        	m_tbsizeBtn = m_tbSizerView.findViewById(R.id.btn_tbsize);
         	int newSize = mSharedData.fgGetPxFromDP(progress + 25);
         	android.widget.LinearLayout.LayoutParams  layoutParam = new android.widget.LinearLayout.LayoutParams(newSize, newSize);       

        	m_tbsizeBtn.setLayoutParams(layoutParam);
        	m_pensize = progress;

        	//store the chosen toolbar size as preference
        	mSharedData.fgSetIntPref("prefTBSize", m_pensize);    	
        	fgSetTbSize();
      	 	 fnResumeView();
       	
        }

        public void	onStartTrackingTouch (SeekBar seekBar){ }
        public void	onStopTrackingTouch (SeekBar seekBar){}
    
    }      
    
    private class SBObserver_PenSize implements SeekBar.OnSeekBarChangeListener {

        public void	onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        	
           	// The preview button's side in pixels equals the pen size. The value is saved under
           	// the key of m_pensizeowner and the canvas redraws with it.
           	m_topensizeBtn = m_topensizeView.findViewById(R.id.btn_pensize);
        	android.widget.LinearLayout.LayoutParams  layoutParam = new android.widget.LinearLayout.LayoutParams(progress, progress);
        	m_topensizeBtn.setLayoutParams(layoutParam);
        	m_pensize = progress;
        	if (m_pensizeowner == 1){
        		mSharedData.fgSetIntPref("prefRectPenSize", m_pensize);
        	}
        	if (m_pensizeowner == 2){
        		mSharedData.fgSetIntPref("prefCircPenSize", m_pensize);
        	}
        	if (m_pensizeowner == 3){
        		mSharedData.fgSetIntPref("prefFLinPenSize", m_pensize);
        	}
        	if (m_pensizeowner == 4){
        		mSharedData.fgSetIntPref("prefSLinPenSize", m_pensize);
        	}     
        	if (m_pensizeowner == 5){
        		mSharedData.fgSetIntPref("prefTextOPenSize", m_pensize);
        	}        
        	if (m_pensizeowner == 6){
        		mSharedData.fgSetIntPref("prefCropBorPenSize", m_pensize);
        	}        
        	myView.invalidate();

             	
        }

        public void	onStartTrackingTouch (SeekBar seekBar){ }
        public void	onStopTrackingTouch (SeekBar seekBar){}
    
    }        
	
    private class SBObserver_Color implements SeekBar.OnSeekBarChangeListener {

        public void	onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        	// Moving the colour bar rebuilds the colour with the current alpha, saves it for the
        	// owner, and repaints the alpha bar as a 250-pixel gradient of that colour.
        	m_seekercolor = progress;
			int pColor = fnGetColorFromString(m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));
			fgSetButtonColor(pColor);
			// gradient from the transparent to the opaque form of the selected color
		    int colorCode1 = fnGetColorFromString2("0|" + fnSetColorSeekerValue(m_seekercolor));
		    int colorCode2 = fnGetColorFromString2("255|" + fnSetColorSeekerValue(m_seekercolor));
		    //creating a rectangle shape
		    ShapeDrawable shape = new ShapeDrawable(new RectShape());
		    //setting the drawable
		    skbColorAlpha.setProgressDrawable(shape);

		    //defining a lineargradient
		    LinearGradient gradient = new LinearGradient(0, 0, 250, 0, new int[] {
		        colorCode1, colorCode2 }, null, Shader.TileMode.CLAMP);
		    //defining a paint object
		    Paint paint = shape.getPaint();
		    //setting the gradient to the paintobject
		    paint.setShader(gradient); 		
			myView.invalidate();
      
        }
        public void	onStartTrackingTouch (SeekBar seekBar){	}
        public void	onStopTrackingTouch (SeekBar seekBar){}
    }      
    

    
    /**
     * Draws the editor and turns touches into drawing, moving and resizing shapes. Pending-shape
     * state lives in the activity's fields (mStartX to mEndY, m_rezi, the crop fields); only the
     * paths and the last touch point belong to the view.
     */
    public class MyView extends View {

		private Paint   mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		private Path    mPath = new Path();
        private Path    mArr1Path;
        private Path    mArr2Path;
        /**
         * Last touch point; touch_move takes its deltas from it and uses it to smooth freehand
         * curves.
         */
        private float mX,mY;
        private int mW; 
        private int mH;
		public MyView(Context c) {
			
            super(c);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            // m_rezi starts at -1, so the first touch draws a new shape directly without
            // hit-testing or committing anything.
            m_rezi = -1;
         	mArr1Path = new Path();
            mArr2Path = new Path();
            mBitmap = mSharedData.fgRetriveImgFromB64(m_fiImag);
  	
		}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
       super.onSizeChanged(w, h, oldw, oldh);
    }
		
    @Override
    protected void onDraw(Canvas canvas) {
       	// Draws the base image, then the pending shape with its selection box, then the crop box;
       	// the last line updates mIsSaved as its field describes.
       	canvas.drawColor(0x00FFAAAA);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
    	fnRenderCanvas(canvas, true);
    	fnRenderCrop(canvas);
        mIsSaved = (mIsSaved == 2) ? 1 : 0;	
    }
    
	private void fnRenderCrop(Canvas canvas){
		int cropBorPenSize;
    	// The crop box is drawn in every mode, thicker in crop mode (10 against 5), and the width
    	// is also passed as the dash phase. With no crop the corners are -200 and the box lies off
    	// the view.
    	if (m_drawtype == "crop"){
    		cropBorPenSize = 10;
    	}
    	else{
    		cropBorPenSize = 5;
    	}    	
	     float[] interval = { 15, 15, 15, 15 };
	     DashPathEffect dpe = new DashPathEffect( interval, cropBorPenSize);		      
	     Paint mDConPaint = new Paint();
	     mDConPaint.setAntiAlias(true);
	     mDConPaint.setDither(true);
	     mDConPaint.setStyle(Paint.Style.STROKE);
	     mDConPaint.setStrokeJoin(Paint.Join.ROUND);
	     mDConPaint.setStrokeCap(Paint.Cap.ROUND);
	     mDConPaint.setColor(Color.rgb(255, 127, 0));
	     mDConPaint.setStrokeWidth(cropBorPenSize);
	     mDConPaint.setPathEffect(dpe);
 
	     float lSCX = mStartCropX;
	     float lSCY = mStartCropY;
	     float lECX = mEndCropX;
	     float lECY = mEndCropY;
	     if (mStartCropX > mEndCropX) {
	    	 lSCX = mEndCropX;
	    	 lECX = mStartCropX;
	     }
	     if (mStartCropY > mEndCropY) {
	    	 lSCY = mEndCropY;
	    	 lECY = mStartCropY;
	     }
	     canvas.drawRect(lSCX  , lSCY , lECX , lECY , mDConPaint);
	     if (m_drawtype == "crop") {
		     Integer lScreenWidth = m_displayMetrics.widthPixels;
		     Integer lScreenHeight = m_displayMetrics.heightPixels;
		     // A Landscape intent swaps the screen sizes used to clamp the size label.
		     if (getIntent().getStringExtra("pref_ManualOrientation").equals("Landscape")) {
		    	 lScreenWidth = m_displayMetrics.heightPixels;
		    	 lScreenHeight = m_displayMetrics.widthPixels;
		     }

		     // crop bounds clamped to the screen, used for the size label and handle radius
		     float lClSCX = lSCX;
		     float lClECX = lECX;
		     float lClSCY = lSCY;
		     float lClECY = lECY;
		     if (lClSCX < 0 ) lClSCX = 0;
		     if (lClECX > lScreenWidth) lClECX = lScreenWidth; 
		     if (lClSCY < 0 ) lClSCY = 0;
		     if (lClECY > lScreenHeight) lClECY = lScreenHeight; 
		     
		     // Example: a box from x 100 to 700 on a 1080-wide screen shows "600 x"; a box running
		     // past the edge shows only the part on screen.
		     String lFWidth = String.valueOf((int)(lClECX - lClSCX));		     
		     String lFHeight = String.valueOf((int)(lClECY - lClSCY));
		  
		     Paint dRectPaint;
		     dRectPaint = new Paint();
		     dRectPaint.setColor(Color.BLACK);
		     // Black label background 180 by 105 pixels around the box centre.
		     canvas.drawRect((((lSCX + lECX))/2) - 90, (((lSCY + lECY))/2) - 45, 
		     			(((lSCX + lECX))/2) + 90, (((lSCY + lECY))/2) + 45 + 15, dRectPaint);

		   
		     dRectPaint.setTextSize(50);
		     dRectPaint.setColor(Color.rgb(255, 127, 0));
		     dRectPaint.setTextAlign(Paint.Align.CENTER);
		    
		     canvas.drawText(lFWidth + " x" , ((lSCX + lECX)/2), ((lSCY + lECY)/2), dRectPaint);
		     canvas.drawText(lFHeight , ((lSCX + lECX)/2) , 50 + ((lSCY + lECY)/2), dRectPaint);
		  
		     // Crop handles use fgGetResizeRadius with 300; fnGetResizePat reads m_resizeRad, so
		     // the radius drawn last is the one hit-tested.
		     m_resizeRad = mSharedData.fgGetResizeRadius(lClECX, lClSCX, lClECY, lClSCY, 300);
		    
		     mDConPaint.setStrokeWidth(5);
		     canvas.drawCircle(lSCX, lSCY, m_resizeRad, mDConPaint);	
		     canvas.drawCircle(lECX, lSCY, m_resizeRad, mDConPaint);
		     canvas.drawCircle(lSCX, lECY, m_resizeRad, mDConPaint);
		     canvas.drawCircle(lECX, lECY, m_resizeRad, mDConPaint);
		     canvas.drawCircle(((lSCX + lECX))/2, lSCY, m_resizeRad, mDConPaint);	
		     canvas.drawCircle(((lSCX + lECX))/2, lECY, m_resizeRad, mDConPaint);
		     canvas.drawCircle(lSCX, ((lSCY + lECY))/2, m_resizeRad, mDConPaint);
		     canvas.drawCircle(lECX, ((lSCY + lECY))/2, m_resizeRad, mDConPaint);
	     }
	}	

		public  Bitmap textAsBitmap(String text, float textSize, int textColor) {
		    // Bitmap just big enough for one line of text: width is the measured advance rounded,
		    // height is ascent plus descent. Example: ascent -40 and descent 10 give height 50
		    // with the baseline at 40.
		    Paint paint = new Paint(Paint.DITHER_FLAG);
		    paint.setTextSize(textSize);
		    paint.setColor(textColor);
		    paint.setTextAlign(Paint.Align.LEFT);
		    float baseline = -paint.ascent(); // ascent() is negative
		    int width = (int) (paint.measureText(text) + 0.5f); // round
		    int height = (int) (baseline + paint.descent() + 0.5f);
		    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(image);
		    canvas.drawText(text, 0, baseline, paint);
		    return image;
		}
		private void fnRenderCanvas(Canvas canvas, boolean isActive) {
		    // isActive true is the on-screen draw, which adds the dashed box and handles; false is
		    // the commit draw from touch_start, which leaves m_isActiveCount at 1 so touch_start
		    // records an undo snapshot. The early returns skip the drawing and the counter when
		    // nothing is pending or the tool is hand or crop.
		    if (mStartX == -200 && mStartY == -200) {
		        return;
		    }
            // Substring test; hand and crop draw no shape here.
            if (fnIsTextIncluded("hand|crop", m_drawtype)) {
		        return;
		    }
		    Paint mP =new Paint();
		    mP.setAntiAlias(true);
		    mP.setDither(true);
		    mP.setColor(m_Color);
		    mP.setStyle(Paint.Style.STROKE);
		    mP.setStrokeJoin(Paint.Join.ROUND);
		    mP.setStrokeCap(Paint.Cap.ROUND);
		    mP.setStrokeWidth(m_stroW);

		    // Straight line from start to end; the head from fnDrawArrow(end, start) sits at the
		    // start and is drawn for arrow_l and arrow_b, the other sits at the end for arrow_r
		    // and arrow_b.
		    if (fnIsTextIncluded("arrow_nil|arrow_r|arrow_l|arrow_b", m_drawtype)) {
		        m_pensize = mSharedData.fgGetIntPref("prefSLinPenSize", 10);
		        mP.setColor(fnGetColorFromString2(mSharedData.fgGetStringPref("prefSLinColor","255|255|0|0")));
		        mP.setStrokeWidth(m_pensize);	            

		        mArr2Path = fnDrawArrow (mStartX, mStartY, mEndX, mEndY, m_stroW, 30);
		        mArr1Path = fnDrawArrow (mEndX, mEndY, mStartX, mStartY, m_stroW, 30);
		        canvas.drawLine(mStartX, mStartY, mEndX, mEndY, mP);
		        if (m_drawtype =="arrow_l" || m_drawtype =="arrow_b") {
		            canvas.drawPath(mArr1Path,mP);
		        }
		        if (m_drawtype =="arrow_r" || m_drawtype =="arrow_b") {
		            canvas.drawPath(mArr2Path,mP);
		        }
		    }
		    mP.setTextSize(20);
		    // Sorted copies of the shape box, so rectangles, ovals and text draw the same
		    // whichever way the user dragged.
		    float xSt = mStartX;
		    float ySt = mStartY;
		    float xEd = mEndX;
		    float yEd = mEndY;
		    if (mStartX > mEndX) {
		        xSt = mEndX;
		        xEd = mStartX;
		    }
		    if (mStartY > mEndY) {
		        ySt = mEndY;
		        yEd = mStartY;
		    }
		    //FREE hand
		    if (fnIsTextIncluded("freeh|freehr|freehl|freehb", m_drawtype)) {
		        m_pensize = mSharedData.fgGetIntPref("prefFLinPenSize", 10);
		        int tmpFreeColor    = fnGetColorFromString2(mSharedData.fgGetStringPref("prefFLinColor", "255|255|0|0"));
		        mPaint.setColor(tmpFreeColor);
		        mPaint.setStrokeWidth(m_pensize);
		        mP.setColor(tmpFreeColor);
		        mP.setStrokeWidth(m_pensize);
		        // While drawing, the box is the path's extents and the heads are rebuilt from the
		        // path's ends.
		        if (m_rezi == -1) {
		            xSt = m_xSpath;
		            xEd = m_xEpath; 
		            ySt = m_ySpath;
		            yEd = m_yEpath;
		            PathMeasure pathMeasure = new PathMeasure(mPath, false);
		            float[] pos1 = new float[] {0f, 0f};
		            // Each head points from the path point 90 pixels in from an end towards that
		            // end. Heads are rebuilt only while drawing; a moved path carries them with
		            // offset.
		            pathMeasure.getPosTan(m_stroW*6, pos1, null);
		            float [] pos2 = new float[] {0f,0f};
		            pathMeasure.getPosTan(pathMeasure.getLength() - (m_stroW * 6), pos2, null);
		            mArr1Path = fnDrawArrow(pos1[0], pos1[1], mStartX, mStartY, m_stroW, 45);
		            mArr2Path = fnDrawArrow (pos2[0], pos2[1], mEndX, mEndY, m_stroW, 45);
		        }
		        canvas.drawPath(mPath, mPaint);
                if (m_drawtype =="freehl" || m_drawtype =="freehb") {
		            canvas.drawPath(mArr1Path,mPaint);
		        }
		        if (m_drawtype =="freehr" || m_drawtype =="freehb") {
		            canvas.drawPath(mArr2Path,mPaint);
		        }
		    } 

		    // Text box: a rectangle in the fill colour with the stored text fitted inside, then
		    // rotated and drawn at the box's top-left corner.
		    if (m_drawtype == "font") {
		        m_pensize = mSharedData.fgGetIntPref("prefTextOPenSize", 10);
		        mP.setStrokeWidth(m_pensize);
		        int tmpColor = fnGetColorFromString2(mSharedData.fgGetStringPref("prefTextFillColor", "0|0|0|255"));
		        mP.setStyle(Paint.Style.FILL_AND_STROKE);
		        mP.setColor(tmpColor);
		        mP.setTextAlign(Paint.Align.CENTER);						        

		        // The bitmap is at least 5 pixels each way, so a tap without a drag still gives a
		        // valid bitmap.
		        int     rWidth = (int) (Math.abs(xEd - xSt) < 5 ? 5: Math.abs(xEd - xSt)),
		                rHeight = (int) (Math.abs(yEd - ySt)<5?5:Math.abs(yEd - ySt));
		        Bitmap tmpBit = Bitmap.createBitmap(rWidth, rHeight, Bitmap.Config.ARGB_8888);
		        Canvas tmpCanva = new Canvas(tmpBit);
		        tmpCanva.drawRect(0, 0, Math.abs(xEd - xSt), Math.abs(yEd - ySt), mP);		                

		        int tmpFontColor    =  fnGetColorFromString2(mSharedData.fgGetStringPref("prefTextColor", "255|255|0|0"));
		        String tXt =  mSharedData.fgGetStringPref("prEntryText", "Please tap keyboard\nto enter text");
		        mP.setStyle(Paint.Style.FILL);
		        mP.setColor(tmpFontColor);


		        String[] tXtS = tXt.split("\n");
		        int tXtLinesCount  = 0;
		        for (String tXtLn: tXtS) {
		            tXtLinesCount += 1;
		        }
		        //get text boundary
		        Rect br0 = new Rect();
		        // Font size: measure all text at size 100, scale so one line fills the box height
		        // divided by the line count, then use 85 % of it. Example: box 300 tall, 2 lines,
		        // measured height 75 give line height 150, size 200, set 170.
		        mP.setTextSize(100);
		        mP.getTextBounds(tXt, 0, tXt.length(), br0);
		        int lnHeight0 = (br0.bottom - br0.top);
		        float lnHeight1 = ((yEd - ySt) / (float) tXtLinesCount);
		        float tSize0 = (lnHeight1 / lnHeight0) * 100;
		        mP.setTextSize(tSize0 * 0.85f);


		        tXtS = tXt.split("\n");
		        float tXtCenterX = (xEd - xSt) / 2f;
		        Rect tmpTextBndRect;
		        int tXtMaxLineWidth = 0;
		        for (String tXtLn: tXtS) {
		            tmpTextBndRect = new Rect();
		            mP.getTextBounds(tXtLn, 0, tXtLn.length(), tmpTextBndRect);					                
		            if (tXtMaxLineWidth < tmpTextBndRect.right - tmpTextBndRect.left) {
		                tXtMaxLineWidth = (tmpTextBndRect.right - tmpTextBndRect.left);
		            }
		        }
		        // The horizontal scale stretches or squeezes the text so the widest line spans 85
		        // % of the box width less padding.
		        mP.setTextScaleX((((xEd - xSt)-(float)getPaddingLeft()-getPaddingRight()) / (float)tXtMaxLineWidth)*0.85f);
		        int iTp=1;
		        for (String tXtLn: tXtS) {
		            // Baselines fall at 0.85, 1.7 and so on line heights; centre alignment uses
		            // half the box width.
		            tmpCanva.drawText(tXtLn, tXtCenterX, (iTp++)*lnHeight1*0.85f, mP);
		        }

		        //Bitmap draw on bitmap
		        int tmpRot = mSharedData.fgGetIntPref("prefTextRotate", 0);
		        Matrix rotMat = new Matrix();
		        rotMat.postRotate(tmpRot);
		        // For 90 and 270 the bitmap is scaled to height by width before rotating, so the
		        // rotated result again matches the box.
		        Bitmap scalBmap  = Bitmap.createScaledBitmap(tmpBit, rWidth, rHeight, true);
		        if (tmpRot == 90 || tmpRot == 270) {
		            scalBmap  = Bitmap.createScaledBitmap(tmpBit, rHeight, rWidth, true);
		        }                           
		        Bitmap rotBmap = Bitmap.createBitmap(scalBmap, 0, 0, scalBmap.getWidth(), scalBmap.getHeight(), rotMat, true);	                        
		        canvas.drawBitmap(rotBmap, xSt, ySt, mBitmapPaint);
		    }
	
		    if (m_drawtype == "rect") {
		        m_pensize = mSharedData.fgGetIntPref("prefRectPenSize", 10);
		        int tmpShapeColor    =  fnGetColorFromString2(mSharedData.fgGetStringPref("prefRectColor","255|255|0|0"));
		        String tmpFOpt =  mSharedData.fgGetStringPref("preRectFillType", "outline");
		        mP.setColor(tmpShapeColor);

		        // fillO paints everything outside the box in the shape colour as four bands:
		        // full-width strips above and below, and side strips at the box's height.
		        if (tmpFOpt.equals("fillO")) {
		            int tmpWor  = m_displayMetrics.widthPixels;
		            int tmpHor = m_displayMetrics.heightPixels;

		            mP.setStyle(Paint.Style.FILL);
		            canvas.drawRect(0,0                                 , tmpWor, ySt   , mP);  // top
		            canvas.drawRect(0,ySt    , xSt                    , yEd   , mP);  // left
		            canvas.drawRect(xEd ,ySt    , tmpWor                , yEd   , mP);  // right
		            canvas.drawRect(0,yEd, tmpWor, tmpHor     , mP);  // bottom
		        } else  {
		            if (tmpFOpt.equals("fill")) {
		                mP.setStyle(Paint.Style.FILL);						                
		            } else {
		                // An empty stored picture falls back to a random asset image, which is
		                // scaled and stored so the same picture is reused on later draws.
		                if (tmpFOpt.equals("fillI")) {
		                    int     rWidth = (int) (Math.abs(xEd - xSt) < 5 ? 5: Math.abs(xEd - xSt)),
		                            rHeight = (int) (Math.abs(yEd - ySt) < 5?5:Math.abs(yEd - ySt));
		                    Bitmap tmpInBit;
		                    tmpInBit =  mSharedData.fgRetriveImgFromB64(m_imgR);
		                    if (mSharedData.fgGetStringPref(m_imgR,"").equals("")) {
		                        tmpInBit = Bitmap.createScaledBitmap(mSharedData.fgGetRdmAssetImg(), rWidth, rHeight, true);
		                        mSharedData.fgStoreImgToB64(m_imgR,tmpInBit);
		                    } else {
		                        tmpInBit = Bitmap.createScaledBitmap(tmpInBit, rWidth, rHeight, true);
		                    }
		                    int tmpRot = mSharedData.fgGetIntPref("prefImgRRotate", 0);
		                    Matrix rotMat = new Matrix();
		                    rotMat.postRotate(tmpRot);
		                    Bitmap scalBmap   = Bitmap.createScaledBitmap(tmpInBit, rWidth, rHeight, true);
		                    if (tmpRot == 90 || tmpRot == 270) {
		                        scalBmap   = Bitmap.createScaledBitmap(tmpInBit, rHeight, rWidth, true);
		                    }
		                    Bitmap rotBmap    = Bitmap.createBitmap(scalBmap, 0, 0, scalBmap.getWidth(), scalBmap.getHeight(), rotMat, true);
		                    canvas.drawBitmap(rotBmap, xSt, ySt, mBitmapPaint);
		                }						                	
		            }
		            // The outline is stroked over the picture; in fill mode the same call paints a
		            // filled rectangle.
		            mP.setStrokeWidth(m_pensize);
		            canvas.drawRect(xSt, ySt, xEd, yEd, mP);
		        }
		    }
		    if (m_drawtype == "circ") {
		        m_pensize = mSharedData.fgGetIntPref("prefCircPenSize", 10);
		        int tmpShapeColor    =  fnGetColorFromString2(mSharedData.fgGetStringPref("prefCircColor","255|255|0|0"));
		        String tmpFOpt =  mSharedData.fgGetStringPref("preCircFillType", "outline");

		        if (tmpFOpt.equals("fill")) {
		            mP.setStyle(Paint.Style.FILL);						                
		        } else {
		            // The picture is cut to an oval by drawing an oval filled with a BitmapShader
		            // of it into a transparent bitmap of the same size.
		            if (tmpFOpt.equals("fillI")) {
		                int     rWidth = (int) (Math.abs(xEd - xSt) < 5 ? 5: Math.abs(xEd - xSt)), rHeight = (int) (Math.abs(yEd - ySt) < 5?5:Math.abs(yEd - ySt));
		                Bitmap tmpInBit = mSharedData.fgRetriveImgFromB64(m_imgC);
		                if (mSharedData.fgGetStringPref(m_imgC,"").equals("")) {
		                    tmpInBit = Bitmap.createScaledBitmap(mSharedData.fgGetRdmAssetImg(), rWidth, rHeight,true);
		                    mSharedData.fgStoreImgToB64(m_imgC,tmpInBit);	
		                } else {
		                    tmpInBit   = Bitmap.createScaledBitmap(tmpInBit, rWidth, rHeight, true);										                    
		                }										                   
		                Bitmap output = Bitmap.createBitmap(tmpInBit.getWidth(), tmpInBit.getHeight(), Bitmap.Config.ARGB_8888);
		                BitmapShader shader = new BitmapShader (tmpInBit,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		                Paint paint = new Paint(); 
		                paint.setShader(shader); 
		                paint.setAntiAlias(true); 
		                Canvas c = new Canvas(output); 
		                c.drawOval(new RectF(0, 0, tmpInBit.getWidth(), tmpInBit.getHeight()), paint);
		                int tmpRot = mSharedData.fgGetIntPref("prefImgCRotate", 0);
		                Matrix rotMat = new Matrix();
		                rotMat.postRotate(tmpRot);
		                Bitmap scalBmap  = Bitmap.createScaledBitmap(output, rWidth, rHeight, true);
		                if (tmpRot == 90 || tmpRot == 270) {
		                    scalBmap  = Bitmap.createScaledBitmap(output, rHeight, rWidth, true);
		                }										                    
		                Bitmap rotBmap = Bitmap.createBitmap(scalBmap, 0, 0, scalBmap.getWidth(), scalBmap.getHeight(), rotMat, true);										                    

		                canvas.drawBitmap(rotBmap, xSt, ySt, mBitmapPaint);
		            }						                	
		        }
		        // The colour is set only now, so in fill mode the oval is filled in the shape
		        // colour drawn over any picture.
		        mP.setColor(tmpShapeColor);
		        mP.setStrokeWidth(m_pensize);
		        canvas.drawOval(new RectF(xSt, ySt, xEd, yEd), mP);
		    }

		    float[] arr = {15, 15, 15, 15};
		    float lnR = 5f;
		    DashPathEffect dPathEffect = new DashPathEffect(arr,lnR);
		    Paint	rPaint = new Paint();
		    //set paint attribute
		    rPaint.setAntiAlias(true);
		    rPaint.setDither(true);
		    rPaint.setColor(0xFFA0A0A0);
		    rPaint.setStyle(Paint.Style.STROKE);
		    rPaint.setPathEffect(dPathEffect);
		    rPaint.setStrokeWidth(5);						    							    
		    // After a commit draw the count is 1; any on-screen draw sets it back to 0 below.
		    m_isActiveCount += 1;
		    if (isActive) {
		        m_isActiveCount = 0;
		        // Rectangles get no dashed box; freehand shapes get the box but no handles,
		        // matching fnIsTouchWithinPt, which gives them radius 0.
		        if(m_drawtype != "rect") {
		            canvas.drawRect(xSt, ySt, xEd, yEd, rPaint);
		        }
		        
		        if(fnIsTextIncluded("freeh|freehr|freehl|freehb", m_drawtype)) {
		            return;
		        }
		        // Handle radius from fgGetResizeRadius with 100, stored for later hit tests.
		        m_resizeRad  = mSharedData.fgGetResizeRadius(xEd, xSt, yEd, ySt, 100);
		        canvas.drawCircle(xSt, ySt, m_resizeRad, rPaint);
		        canvas.drawCircle(xEd, ySt, m_resizeRad, rPaint);
		        canvas.drawCircle(xSt, yEd, m_resizeRad, rPaint);
		        canvas.drawCircle(xEd, yEd, m_resizeRad, rPaint);

		        canvas.drawCircle((xSt + xEd)/2, ySt, m_resizeRad, rPaint);
		        canvas.drawCircle((xSt + xEd)/2, yEd, m_resizeRad, rPaint);

		        canvas.drawCircle(xSt, (ySt + yEd)/2, m_resizeRad, rPaint);
		        canvas.drawCircle(xEd, (ySt + yEd)/2, m_resizeRad, rPaint);
		    }		    							      
		}

		private Path fnDrawArrow (float Startx, float Starty, float posx, float posy, int strW, int angle) {
		    // Builds an open arrowhead at (posx, posy) pointing along the line from the start
		    // point: two strokes of length strW times 4, each angle/2 off the line. Example: start
		    // (0,0), end (100,0), strW 15 and angle 30 give strokes to about (42.0, 15.5) and
		    // (42.0, -15.5).
		    float arrRad = (float) Math.atan2 (posy - Starty, posx - Startx);
		    double arrCap = strW * 4f;
		    float radians = (float) ((angle * Math.PI)/180.0);

		    Path arrwPath = new Path();
		    arrwPath.setFillType(Path.FillType.EVEN_ODD);
		    arrwPath.moveTo(posx, posy);
		    arrwPath.lineTo((float) (posx - (Math.cos (arrRad - radians / 2.0) * arrCap)), 
		            (float) (posy - (Math.sin(arrRad - radians / 2.0) * arrCap)));
		    arrwPath.moveTo(posx, posy);
		    arrwPath.lineTo((float) (posx - (Math.cos (arrRad + radians / 2.0) * arrCap)),
		            (float) (posy - (Math.sin (arrRad + radians / 2.0) *arrCap)));
		    return arrwPath;

		}
		public void fnUnReDoit () {
		    //Unredo it
		    invalidate();
		    // Pulls the index into range and decodes that snapshot into mBitmap; past the end it
		    // is set to the last entry and mBitmap is left as it is. invalidate only schedules the
		    // redraw, so calling it before the bitmap changes still shows the new one.
		    if (m_iBitmapIndex < 0 ) {
		        m_iBitmapIndex = 0;
		    }	                
		    if (m_iBitmapIndex > m_aBitmap.size()-1) {
		        m_iBitmapIndex  = m_aBitmap.size()-1;
		    } else {
		        mBitmap = mSharedData.fgB64ToBitmap(m_aBitmap.get(m_iBitmapIndex ));
		    }
		}
		public void fnDoit() {
		    // Starts a fresh undo list whose only entry is the reloaded base image, so the index 0
		    // kept by earlier steps points at it.
		    m_aBitmap   = new ArrayList<String>();
		    mBitmapPaint = new Paint (Paint.DITHER_FLAG);
		    Bitmap tmpBk = mSharedData.fgRetriveImgFromB64(m_fiImag);
		    mBitmap = tmpBk;
		    String a  = mSharedData.fgBitmapToB64(mBitmap);
		    m_aBitmap.add(a);
		    invalidate();
		}
		private int fnGetResizePat(float pX, float pY){
			// Tests the pending shape first, then the crop box in crop mode. Inside wins over
			// handles, tested in order 1 (startX,startY), 2 (middle,startY), 3 (endX,startY), 4
			// (endX,middle), 5 (endX,endY), 6 (middle,endY), 7 (startX,endY), 8 (startX,middle).
			// Nothing hit returns 0, which touch_start treats as a new shape.
			int returnVal=0;
			if(m_rezi==-1){return m_rezi;}//drawing in progress, no need to evaluate anything
			int tReSRad;
			if (m_resizeRad < 50) {//enforce a minimum detection radius
				tReSRad = 50;
			} else {
				tReSRad = m_resizeRad;
			}
			//local copy of the current shape bounds
			float lmStartX=mStartX;
			float lmStartY=mStartY;
			float lmEndX=mEndX;
			float lmEndY=mEndY;
			// Example: a shape from 100 to 300 both ways with radius 50: a touch at (200,200) lies
			// inside the box shrunk by 25 and gives 9; one at (105,105) lies outside that box but
			// within 50 of the start corner, so 1.
			if(fnIsTouchWithinBo(
					pX, pY, lmStartX, lmStartY, lmEndX, lmEndY,
					tReSRad / 2)) {
				returnVal = 9;										// inside the shape - move
			} else if(fnIsTouchWithinPt(pX, pY, mStartX, mStartY, tReSRad)){
				returnVal = 1;
			} else if(fnIsTouchWithinPt(pX, pY, (mStartX+mEndX)/2, mStartY, tReSRad)){
				returnVal = 2;
			} else if(fnIsTouchWithinPt(pX, pY, mEndX, mStartY, tReSRad)){
				returnVal = 3;
			} else if(fnIsTouchWithinPt(pX, pY, mEndX, (mStartY+mEndY)/2, tReSRad)){
				returnVal = 4;
			} else if(fnIsTouchWithinPt(pX, pY, mEndX, mEndY, tReSRad)){
				returnVal = 5;
			} else if(fnIsTouchWithinPt(pX, pY, (mStartX+mEndX)/2, mEndY, tReSRad)){
				returnVal = 6;
			} else if(fnIsTouchWithinPt(pX, pY, mStartX, mEndY, tReSRad)){
				returnVal = 7;
			} else if(fnIsTouchWithinPt(pX, pY, mStartX, (mStartY+mEndY)/2, tReSRad)){
				returnVal = 8;
			}else if(m_drawtype=="crop") {
				if (fnIsTouchWithinBo(
						pX, pY, mStartCropX, mStartCropY, mEndCropX, mEndCropY,
						tReSRad / 2)) { //inside the crop area - move
					returnVal = 109;
				} else if (fnIsTouchWithinPt(pX, pY, mStartCropX, mStartCropY, tReSRad)) {
					returnVal = 101;
				} else if (fnIsTouchWithinPt(pX, pY, (mStartCropX + mEndCropX) / 2, mStartCropY, tReSRad)) {
					returnVal = 102;
				} else if (fnIsTouchWithinPt(pX, pY, mEndCropX, mStartCropY, tReSRad)) {
					returnVal = 103;
				} else if (fnIsTouchWithinPt(pX, pY, mEndCropX, (mStartCropY + mEndCropY) / 2, tReSRad)) {
					returnVal = 104;
				} else if (fnIsTouchWithinPt(pX, pY, mEndCropX, mEndCropY, tReSRad)) {
					returnVal = 105;
				} else if (fnIsTouchWithinPt(pX, pY, (mStartCropX + mEndCropX) / 2, mEndCropY, tReSRad)) {
					returnVal = 106;
				} else if (fnIsTouchWithinPt(pX, pY, mStartCropX, mEndCropY, tReSRad)) {
					returnVal = 107;
				} else if (fnIsTouchWithinPt(pX, pY, mStartCropX, (mStartCropY + mEndCropY) / 2, tReSRad)) {
					returnVal = 108;
				}
			}

			return returnVal;
		}
		private boolean fnIsTouchWithinBo(
				float pX, float pY,
				float pStartX, float pStartY, float pEndX, float pEndY,
				int pRad
		){
			// Strict test against the box shrunk by pRad on every side, after the corners are
			// ordered; a box narrower than 2 times pRad never contains a touch.
			boolean returnVal=false;
			if(pStartX>pEndX){
				float temp=pEndX;
				pEndX=pStartX;
				pStartX=temp;
			}
			if(pStartY>pEndY) {
				float temp=pEndY;
				pEndY=pStartY;
				pStartY=temp;
			}
			if(      pStartX+pRad < pX	&& pX < pEndX-pRad
					&&pStartY+pRad < pY	&& pY < pEndY-pRad
					){
				returnVal=true;
			}
			return returnVal;
		}
		private boolean fnIsTouchWithinPt(
				float pX, float pY,
				float pStartX, float pStartY,
				int pRad
		){
			// Square test: both offsets must be under pRad. Freehand shapes get radius 0, so their
			// handles never hit and they can only be moved.
			boolean returnVal=false;
			if(fnIsTextIncluded("freeh|freehr|freehl|freehb",m_drawtype)){pRad=0;}
			if(      Math.abs(pX - pStartX) < pRad
				   &&Math.abs(pY - pStartY) < pRad){
				returnVal=true;
			}
			return returnVal;
		}
		private boolean fnIsTextIncluded(String pListOfTypes, String pCurrType){
			// Substring test on the whole list, not a split on "|": "freehr" matches
			// "freeh|freehr|freehl|freehb", and "crop" matches "hand|crop".
			boolean retVal=false;
			if (pListOfTypes.contains(pCurrType)) {
				retVal = true;
			}
			return retVal;
		}
		private void touch_start(float x, float y) {
			// The result decides the touch. 0 means a new shape: the pending one is rendered into
			// a scratch bitmap and merged over mBitmap, and if that render ran an undo snapshot is
			// appended, unless an identical one is already stored. For a new shape (-1 afterwards)
			// the start point and paths reset; pop-out bars close on every touch.
			m_rezi=fnGetResizePat(x,y);
			if(m_rezi==0){
				fnSetCropEx();
				// The scratch bitmap has mBitmap's size; createSingleImageFromMultipleImages takes
				// the result's size from it.
				Bitmap lmTempBitmap=Bitmap.createBitmap(mBitmap.getWidth(),mBitmap.getHeight(),Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(lmTempBitmap);
				fnRenderCanvas(canvas, false);
				mStartX=x;
				mStartY=y;
				mEndX=x;
				mEndY=y;
				m_xSpath = 100000;
				m_xEpath=0;
				m_ySpath = 100000;
				m_yEpath=0;
				m_rezi=-1;
				//Save permanently the previously painted bitmap;
				mBitmap=createSingleImageFromMultipleImages(lmTempBitmap, mBitmap);
				if(m_isActiveCount==1) {
					m_isActiveCount = 0;
					String curr_b64Bitmap = mSharedData.fgBitmapToB64(mBitmap);
					if (!m_aBitmap.contains(curr_b64Bitmap)) {
						// Entries above the current index are the redo tail, dropped by a new
						// edit. Example: 5 snapshots at index 2 lose 3 and 4, and the new one
						// lands at index 3.
						for (int i = m_aBitmap.size() - 1; i > m_iBitmapIndex; i--) {
							m_aBitmap.remove(i);
						}
						m_aBitmap.add(curr_b64Bitmap);

						m_iBitmapIndex = m_aBitmap.size()-1;
					}
				}
			}
			mX = x;
			mY = y;
			if(m_rezi==-1){
				mStartX = x;//startX of line to be added in future
				mStartY = y;
				mPath.reset();
				mArr1Path.reset();
				mArr2Path.reset();
				mPath.moveTo(x, y);
				if(fnIsTextIncluded("freeh|freehr|freehl|freehb",m_drawtype)){
					if(m_xSpath>x){m_xSpath=x;}
					if(m_ySpath>y){m_ySpath=y;}
					if(m_xEpath<x){m_xEpath=x;}
					if(m_yEpath<y){m_yEpath=y;}
				}
			}
			fnDeHilitVis2(null);
		}
		
		private void touch_move(float x, float y) {
			// dx and dy are the movement since the last event; each handle code shifts only the
			// edges it owns, so 3 moves mStartY and mEndX. Freehand and crop types skip codes 1 to
			// 8.
			float dx = x - mX;
			float dy = y - mY;
			if(m_rezi==-1){//drawing using pencil
				mEndX = x;// endX of line to be added in future
				mEndY = y;

				// quadTo through the previous point to the midpoint smooths the stroke; the last
				// half segment to the final point is never added.
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				if(fnIsTextIncluded("freeh|freehr|freehl|freehb",m_drawtype)){
					if(m_xSpath>x){m_xSpath=x;}
					if(m_ySpath>y){m_ySpath=y;}
					if(m_xEpath<x){m_xEpath=x;}
					if(m_yEpath<y){m_yEpath=y;}
				}
			}
			if(!fnIsTextIncluded("freeh|freehr|freehl|freehb|crop",m_drawtype)){
				if (m_rezi == 1) {
					mStartX = mStartX + dx;
					mStartY = mStartY + dy;
				}
				if (m_rezi == 2) {
					mStartY = mStartY + dy;
				}
				if (m_rezi == 3) {
					mStartY = mStartY + dy;
					mEndX = mEndX + dx;
				}
				if (m_rezi == 4) {
					mEndX = mEndX + dx;
				}
				if (m_rezi == 5) {
					mEndX = mEndX + dx;
					mEndY = mEndY + dy;
				}
				if (m_rezi == 6) {
					mEndY = mEndY + dy;
				}
				if (m_rezi == 7) {
					mStartX = mStartX + dx;
					mEndY = mEndY + dy;
				}
				if (m_rezi == 8) {
					mStartX = mStartX + dx;
				}
			}
			if(m_rezi==9){//move all points
                mStartX = mStartX + dx;
                mStartY = mStartY + dy;
                mEndX = mEndX + dx;
                mEndY = mEndY + dy;
                if(fnIsTextIncluded("freeh|freehr|freehl|freehb",m_drawtype)){
                    mPath.offset(dx, dy);
                    mArr1Path.offset(dx, dy);
                    mArr2Path.offset(dx, dy);
                }
            }
            // Crop codes apply only while the crop tool is active, and 109 moves all four crop
            // corners by the same delta.
            if(fnIsTextIncluded("crop",m_drawtype)){//only crop exclusive resizing events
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
			}
			
			mX = x;
			mY = y;
		}
		
		private void touch_up() {
			// Lifting after drawing a freehand path makes its extents the shape box; returning
			// m_rezi to 0 makes the next touch hit-test the shape.
			if(fnIsTextIncluded("freeh|freehr|freehl|freehb",m_drawtype)){
				if(m_rezi==-1){
					mStartX = m_xSpath;
					mStartY = m_ySpath;
					mEndX = m_xEpath;
					mEndY = m_yEpath;
				}
			}
			m_rezi=0;
		}
		private Bitmap createSingleImageFromMultipleImages(Bitmap firstImage, Bitmap secondImage){
			//draws firstImage on top of secondImage
			Bitmap result = Bitmap.createBitmap(firstImage.getWidth(), firstImage.getHeight(), firstImage.getConfig());
			
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(secondImage, 0f, 0f, null);
			canvas.drawBitmap(firstImage, 0f, 0f, null);
			
			
			return result;
		}
		private boolean fnAreImagesEqual(Bitmap img1, Bitmap img2) {
			// Compares sizes, then pixels one by one until the first difference; the cost grows
			// with width times height calls to getPixel.
			if (img1.getHeight() != img2.getHeight()) return false;
			
			if (img1.getWidth() != img2.getWidth()) return false;
			
			for (int y=0; y<img1.getHeight(); ++y) {
				for (int x = 0; x < img1.getWidth(); ++x) {
					if (img1.getPixel(x,y) != img2.getPixel(x,y)) return false;
				}
			}
			
			return true;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Hand mode ignores touches, yet every event is still consumed. Lifting does not
			// invalidate, since the last move already redrew.
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(m_drawtype!="hand"){
						touch_start(x, y);
						invalidate();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if(m_drawtype!="hand") {
						touch_move(x, y);
						invalidate();
					}
					break;
				case MotionEvent.ACTION_UP:
					if(m_drawtype!="hand") {
						touch_up();
					}
					break;
			}
			return true;
		}
}

				
}
