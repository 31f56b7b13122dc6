package rohi.easyscreenshot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import java.util.StringTokenizer;

/**
 * Full-screen editor for a still image. The drawing surface is the content view, and every toolbar
 * is a separate overlay added through the window manager and shown or hidden by visibility.
 */
public class EditStillLayer extends CSGraphicsActivity
{
    /**
     * Shared by every instance; here it is used only to post the delayed crop setup at the end of
     * onCreate.
     */
    private static Handler handler = new Handler();
    private MyView myView;
    private SGCommons mSharedData;
    private MaskFilter mEmboss;
    private MaskFilter mBlur;
    private Integer m_iBitmapIndex = 0;
    private SBObserver_Color m_SBObserver_Color = new SBObserver_Color();
    private SBObserver_Alpha m_SBObserver_Alpha = new SBObserver_Alpha();
    private SBObserver_PenSize m_SBObserver_PenSize = new SBObserver_PenSize();
    private SBObserver_TbSize m_SBObserver_TbSize = new SBObserver_TbSize();
    /**
     * Besides 0 and 1, the pen colour buttons set 3 (freehand line), 4 (straight line), 10
     * (rectangle) and 20 (circle). For rectangle and circle these differ from the pen size owner
     * codes.
     */
    private int m_colorpickerowner = 0;//0 - text, 1 - fill
	private int m_pensizeowner = 1;//1-rect, 2-circle , 3-f-line, 4-s-line, 6 - crop
	private int m_imginsertowner = 1;//1 - rect, 2-circle    
    /**
     * Scratch value shared by the pen size, toolbar size and crop border pickers. Each button
     * reloads it from its own preference before setting a seek bar.
     */
    private int m_pensize = 100;
    private int m_seekercolor;
    private int m_seekeralpha;
    private float mStartX;
    private float mStartY;
    private float mEndX;
    private float mEndY;
    /**
     * A value of -200 in mStartCropX means there is no crop area. The crop button, crop extend and
     * crop clear all test or set that value.
     */
    private float mStartCropX = -200;
    private float mStartCropY = -200;
    private float mEndCropX = -200;
    private float mEndCropY = -200;
    /**
     * Empty min/max box of what has been drawn: the start begins high and the end at 0, so the
     * first point sets both. While mStartCrExX is still 100000, crop fit and crop extend return at
     * once.
     */
    private float mStartCrExX = 100000;
    private float mStartCrExY = 100000;
    private float mEndCrExX = 0;
    private float mEndCrExY = 0;        
    private Paint mPaint;
    /**
     * Only the value 1 lets home, gallery and exit leave without the confirmation prompt. The crop
     * preview sets 2 after saving or sharing, which still asks.
     */
    private int mIsSaved = 0;
    private int m_rezi = -1;
    private String m_drawtype = "hand";
    private int m_stroW = 15;
    private Button m_undoBtn, m_redoBtn, m_reloadBtn;

    private Button m_handBtn, m_textBtn, m_rectBtn, m_circBtn, m_freehanBtn, m_slineBtn, m_cropBtn;
    private Button m_lipensizeBtn, m_lipencolorBtn, m_flipensizeBtn, m_flipencolorBtn;
    private Button m_saveBtn, m_shareBtn, m_homeBtn, m_texKBBtn, m_texcolorBtn, m_textfillcolorBtn, m_textrotBtn;
    private Button m_topensizeBtn, m_refreshhomeBtn, m_tbsizeBtn, m_galleryBtn, m_exitBtn, m_tbsizerBtn, m_fliarrowrBtn;
    private Button m_recpensizeBtn, m_recpencolorBtn, m_recoutlineBtn, m_recfillBtn, m_recfillOBtn, m_recfillIBtn;
    private Button m_cirpensizeBtn, m_cirpencolorBtn, m_ciroutlineBtn, m_circfillBtn, m_circfillIBtn;
    private Button m_liarrowrBtn, m_liarrowlBtn, m_liarrowbBtn, m_liarrownilBtn, m_fliarrowlBtn, m_fliarrowbBtn, m_fliarrownilBtn;
	private Button m_cropclearBtn, m_cropfitBtn, m_cropextBtn, m_cropviewBtn, m_cropBorderBtn, m_tbimgAddBtn, m_imgrotBtn;
    private View m_tobotView, m_tolinView, m_torecView, m_tocirView, m_totexView, m_topensizeView, m_tocolorView, m_toflinView;
    private View m_tohom2View, m_tbSizerView, m_tbrefreshView, m_tbimgView, m_tocropView;
    WindowManager.LayoutParams m_toobLParamsBotV;
    WindowManager.LayoutParams m_toobLParamsHeadV;
    WindowManager.LayoutParams m_toobLParamsC;
    WindowManager.LayoutParams m_toobLParamsCom;
    private WindowManager m_WindowManager;
    DisplayMetrics m_displayMetrics;
    SeekBar skbPenSize;
    SeekBar skbColor;
    SeekBar skbColorAlpha;
    SeekBar skbTbSizer;
	private InterstitialAd mInterstitialAd;	

    AlertDialog m_alertDialog;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);  
        mSharedData = new SGCommons(getApplicationContext());        
        // Window features have to be requested before setContentView adds content, so this stays
        // ahead of the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN ); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);        
    	getSupportActionBar().hide();
        myView = new MyView(this.getApplicationContext());
        setContentView(myView);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(mSharedData.fgGetAdUnitId_Interstitial("ca-app-pub-0000000000000000/0000000000"));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
		// pref_IadMode holds the action waiting behind an interstitial. Whether the ad closes or
		// fails to load, the pending action runs, and the mode is then cleared so a later ad event
		// does not repeat it.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded(){				
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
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
        SurfaceView myPaintBoard = (SurfaceView) findViewById(R.id.surface);        
        // Default pen is opaque red with round joins and caps, and its stroke width comes from
        // m_stroW.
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
        
        // Screen size in pixels, used to place and clip the crop rectangle and to scale the crop
        // preview.
        m_displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m_displayMetrics);
        
		m_WindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		FrameLayout mFrameLayout = new FrameLayout(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);        

        // Both line toolbars come from the same layout, so each button below is looked up in its
        // own inflated copy.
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

	    m_undoBtn = (Button)m_tbrefreshView.findViewById(R.id.btn_undo);
	    m_redoBtn = (Button)m_tbrefreshView.findViewById(R.id.btn_redo);
	    m_reloadBtn = (Button)m_tbrefreshView.findViewById(R.id.btn_reload);
        m_refreshhomeBtn = (Button)m_tobotView.findViewById(R.id.btn_refresh_home);
        m_handBtn = (Button)m_tobotView.findViewById(R.id.btn_hand);
        m_textBtn = (Button)m_tobotView.findViewById(R.id.btn_text);
        m_rectBtn = (Button)m_tobotView.findViewById(R.id.btn_rect);
        m_circBtn = (Button)m_tobotView.findViewById(R.id.btn_circ);
        m_freehanBtn = (Button)m_tobotView.findViewById(R.id.btn_freehan);
        m_slineBtn = (Button)m_tobotView.findViewById(R.id.btn_sline);
        m_cropBtn = (Button)m_tobotView.findViewById(R.id.btn_crop);

        m_saveBtn = (Button)m_tohom2View.findViewById(R.id.btn_save);
        m_shareBtn = (Button)m_tohom2View.findViewById(R.id.btn_share);
        m_homeBtn = (Button)m_tohom2View.findViewById(R.id.btn_home);
        m_exitBtn = (Button)m_tohom2View.findViewById(R.id.btn_exit);
        m_galleryBtn = (Button)m_tohom2View.findViewById(R.id.btn_gallery);
		m_tbsizerBtn = (Button)m_tohom2View.findViewById(R.id.btn_tbsizer);
	    
	    m_lipensizeBtn = (Button)m_tolinView.findViewById(R.id.btn_pensize);
	    m_lipencolorBtn = (Button)m_tolinView.findViewById(R.id.btn_pencolor);
	    m_liarrowrBtn = (Button)m_tolinView.findViewById(R.id.btn_arrowr);
	    m_liarrowlBtn = (Button)m_tolinView.findViewById(R.id.btn_arrowl);
	    m_liarrowbBtn = (Button)m_tolinView.findViewById(R.id.btn_arrowb);
	    m_liarrownilBtn = (Button)m_tolinView.findViewById(R.id.btn_arrownil);

	    m_cropclearBtn = (Button)m_tocropView.findViewById(R.id.btn_clear);
	    m_cropfitBtn = (Button)m_tocropView.findViewById(R.id.btn_cropfit);
	    m_cropextBtn = (Button)m_tocropView.findViewById(R.id.btn_cropextend);
	    m_cropviewBtn = (Button)m_tocropView.findViewById(R.id.btn_view);
	    // In the crop bar, the btn_pensize id is the crop border width button.
	    m_cropBorderBtn = (Button)m_tocropView.findViewById(R.id.btn_pensize);

	    m_flipensizeBtn = (Button)m_toflinView.findViewById(R.id.btn_pensize);
	    m_flipencolorBtn = (Button)m_toflinView.findViewById(R.id.btn_pencolor);
	    m_fliarrowrBtn = (Button)m_toflinView.findViewById(R.id.btn_arrowr);
	    m_fliarrowlBtn = (Button)m_toflinView.findViewById(R.id.btn_arrowl);
	    m_fliarrowbBtn = (Button)m_toflinView.findViewById(R.id.btn_arrowb);
	    m_fliarrownilBtn = (Button)m_toflinView.findViewById(R.id.btn_arrownil);            
	    
	    m_recpensizeBtn = (Button)m_torecView.findViewById(R.id.btn_pensize);
	    m_recpencolorBtn = (Button)m_torecView.findViewById(R.id.btn_pencolor);
	    m_recoutlineBtn = (Button)m_torecView.findViewById(R.id.btn_outline);
	    m_recfillBtn = (Button)m_torecView.findViewById(R.id.btn_fill);
	    m_recfillOBtn = (Button)m_torecView.findViewById(R.id.btn_fillO);
	    m_recfillIBtn = (Button)m_torecView.findViewById(R.id.btn_fillI);	    
	    
	    m_cirpensizeBtn = (Button)m_tocirView.findViewById(R.id.btn_pensize);
	    m_cirpencolorBtn = (Button)m_tocirView.findViewById(R.id.btn_pencolor);
	    m_ciroutlineBtn = (Button)m_tocirView.findViewById(R.id.btn_outline);
	    m_circfillBtn = (Button)m_tocirView.findViewById(R.id.btn_fill);
	    m_circfillIBtn = (Button)m_tocirView.findViewById(R.id.btn_fillI);    	 
	    
	    m_texKBBtn = (Button)m_totexView.findViewById(R.id.btn_keyboard);
	    m_texcolorBtn = (Button)m_totexView.findViewById(R.id.btn_textcolor);
	    m_textfillcolorBtn = (Button)m_totexView.findViewById(R.id.btn_fillcolor);
	    m_textrotBtn = (Button)m_totexView.findViewById(R.id.btn_textrot);
	    
	    m_topensizeBtn = (Button)m_topensizeView.findViewById(R.id.btn_pensize);
        skbPenSize = (SeekBar) m_topensizeView.findViewById(R.id.seekbar_pensize);
        skbPenSize.setOnSeekBarChangeListener(m_SBObserver_PenSize);
        skbColor = (SeekBar) m_tocolorView.findViewById(R.id.skb_color);
        skbColor.setOnSeekBarChangeListener(m_SBObserver_Color);
        skbColorAlpha = (SeekBar) m_tocolorView.findViewById(R.id.skb_alpha);
        skbColorAlpha.setOnSeekBarChangeListener(m_SBObserver_Alpha);
	    
	    m_tbsizeBtn = (Button)m_tbSizerView.findViewById(R.id.btn_tbsize);
        skbTbSizer = (SeekBar) m_tbSizerView.findViewById(R.id.seekbar_tbsize);
        skbTbSizer.setOnSeekBarChangeListener(m_SBObserver_TbSize);	    

	    m_tbimgAddBtn = (Button)m_tbimgView.findViewById(R.id.btn_imgadd);
	    m_imgrotBtn = (Button)m_tbimgView.findViewById(R.id.btn_imgrot);
                
        // The four parameter sets below differ only in gravity: centre for the toolbar sizer, top
        // for the header and the pop-out bars, bottom for the main tool bar. The window type
        // switches at API level 26.
        int mFlags =40; m_toobLParamsC=new WindowManager.LayoutParams();m_toobLParamsC.flags=mFlags;
        m_toobLParamsC.type = 2002;
    	if (Build.VERSION.SDK_INT >= 26) m_toobLParamsC.type = 2038; 
        m_toobLParamsC.format=PixelFormat.TRANSPARENT;
        m_toobLParamsC.gravity=Gravity.CENTER;
        m_toobLParamsC.width= WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsC.height= WindowManager.LayoutParams.WRAP_CONTENT;
        // Every pop-out view is added once here and then hidden; later taps only change its
        // visibility.
        fnRefresh(m_tbSizerView,m_toobLParamsC);m_tbSizerView.setVisibility(View.GONE);       

        mFlags =40; m_toobLParamsHeadV=new WindowManager.LayoutParams();m_toobLParamsHeadV.flags=mFlags;
        m_toobLParamsHeadV.type = 2002;
    	if (Build.VERSION.SDK_INT >= 26) m_toobLParamsHeadV.type = 2038;   	
        m_toobLParamsHeadV.format=PixelFormat.TRANSPARENT;
        m_toobLParamsHeadV.gravity=Gravity.TOP|Gravity.CENTER;
        m_toobLParamsHeadV.width= WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsHeadV.height= WindowManager.LayoutParams.WRAP_CONTENT;        
        fnRefresh(m_tohom2View,m_toobLParamsHeadV);

        mFlags =40; m_toobLParamsCom=new WindowManager.LayoutParams();m_toobLParamsCom.flags=mFlags;
        m_toobLParamsCom.type = 2002;
    	if (Build.VERSION.SDK_INT >= 26) m_toobLParamsCom.type = 2038;
        m_toobLParamsCom.format=PixelFormat.TRANSPARENT;
        m_toobLParamsCom.gravity=Gravity.TOP|Gravity.CENTER;
        m_toobLParamsCom.width= WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsCom.height= WindowManager.LayoutParams.WRAP_CONTENT;

        // One LayoutParams object is passed for all the pop-out bars, so they share top-centre
        // placement.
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
        
        mFlags =40; m_toobLParamsBotV=new WindowManager.LayoutParams();m_toobLParamsBotV.flags=mFlags;
        m_toobLParamsBotV.type = 2002;
    	if (Build.VERSION.SDK_INT >= 26) m_toobLParamsBotV.type = 2038;
        m_toobLParamsBotV.format=PixelFormat.TRANSPARENT;
        m_toobLParamsBotV.gravity=Gravity.BOTTOM|Gravity.CENTER;
        m_toobLParamsBotV.width= WindowManager.LayoutParams.WRAP_CONTENT;
        m_toobLParamsBotV.height= WindowManager.LayoutParams.WRAP_CONTENT;        
        fnRefresh(m_tobotView,m_toobLParamsBotV);	    

	    // Before the history step, a touch at (-200,-200), which lies outside the view, is put
	    // through touch_start, redraw and touch_up. Every tool switch below begins the same way.
	    m_undoBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
            myView.touch_start(-200,-200);
            myView.invalidate();
            myView.touch_up();
            // m_iBitmapIndex steps back by one before fnUnReDoit reads it; redo steps it forward.
            m_iBitmapIndex = m_iBitmapIndex - 1;                            
                    myView.fnUnReDoit();	    	    	
	    	}
	    });
	    m_redoBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
                myView.touch_start(-200,-200);
                myView.invalidate();
                myView.touch_up();                
                m_iBitmapIndex = m_iBitmapIndex + 1;
                myView.fnUnReDoit();	    		                    	    	
	    	}
	    });
	    // Reload resets every coordinate to its sentinel: -200 for line and crop points, and
	    // 100000 and 0 for the empty drawn box. It then hands over to fnDoit.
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
	    m_refreshhomeBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_refreshhomeBtn);
	    		fnDeHilitVis(m_tobotView,m_tbrefreshView);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
	    	}
	    });	    
	    m_handBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Hand mode brings back the header bar and sets m_rezi to 0. Home, gallery and
	    		// exit click this first, so they always leave from hand mode.
	    		fnDeHilitBtns(m_tobotView,m_handBtn);
	    		fnDeHilitVis(m_tobotView,m_tohom2View);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
	    		String aStr="hand";
            	m_drawtype=aStr;
                m_rezi = 0;
	    	}
	    });
	    m_textBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_textBtn);
	    		fnDeHilitVis(m_tobotView,m_totexView);
	    		fnDeHilitBtns(m_totexView,null);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
	    		
	    		String aStr="font";
            	m_drawtype=aStr;
	    	}
	    });
	    m_rectBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_rectBtn);
	    		fnDeHilitVis(m_tobotView,m_torecView);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();

	    		String aStr="rect";
            	m_drawtype=aStr;
	    		// The rectangle bar highlights the stored fill type; an unknown value falls back
	    		// to the outline button.
	    		String aStrFill = mSharedData.fgGetStringPref("preRectFillType", "outline");
	    		Button aButtonD = m_recoutlineBtn;
	    		if (aStrFill.equals("fill")) {aButtonD = m_recfillBtn;}
	    		if (aStrFill.equals("fillO")){aButtonD = m_recfillOBtn;}
	    		if (aStrFill.equals("fillI")){aButtonD = m_recfillIBtn;}
	    		fnDeHilitBtns(m_torecView,aButtonD);              
	    	}
	    });
	    m_circBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_circBtn);
	    		fnDeHilitVis(m_tobotView,m_tocirView);
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();

	    		String aStr="circ";
            	m_drawtype=aStr;
	    		String aStrFill = mSharedData.fgGetStringPref("preCircFillType", "outline");
	    		Button aButtonD = m_ciroutlineBtn;
	    		if (aStrFill.equals("fill")) {aButtonD = m_circfillBtn;}
	    		fnDeHilitBtns(m_tocirView,aButtonD);
	    	}
	    });
	    m_freehanBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_freehanBtn);
	    		fnDeHilitVis(m_tobotView,m_toflinView);
	    		
 	    		// The stored arrow choice picks both the highlighted button and the draw type. Any
 	    		// value other than left, both or nil gives the right-arrow variant, "freehr".
 	    		String aStrFL = mSharedData.fgGetStringPref("preFlinArrowColor", "right");
 	    		Button buttonD = m_fliarrowrBtn;
 	    		String aStr = "freehr";
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
            	m_drawtype=aStr;
            	if (aStrFL.equals("left")){buttonD=m_fliarrowlBtn;m_drawtype="freehl";}
    	    	if (aStrFL.equals("both")){buttonD=m_fliarrowbBtn;m_drawtype="freehb";}
    	    	if (aStrFL.equals("nil")){buttonD=m_fliarrownilBtn;m_drawtype="freeh";}    	    	
	    		fnDeHilitBtns(m_toflinView,buttonD);
	    		
	    	}
	    });
	    m_slineBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tobotView,m_slineBtn);
	    		fnDeHilitVis(m_tobotView,m_tolinView);
	    		
 	    		// Same for straight lines, with draw types arrow_r, arrow_l, arrow_b and
 	    		// arrow_nil.
 	    		String aStrSL = mSharedData.fgGetStringPref("preSlinArrowColor", "right");
 	    		Button buttonD = m_liarrowrBtn;
 	    		String aStr = "arrow_r";
                myView.touch_start(-200,-200);
	    		myView.invalidate();
	    		myView.touch_up();
            	m_drawtype=aStr;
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

	    		String aStr="crop";
            	m_drawtype=aStr;
                // Start with a 500x500 crop area centred on the screen
                if (mStartCropX==-200)
                {
                	// Example on 1080x1920: x runs from 290 to 790 and y from 710 to 1210. On a
                	// side shorter than 500 pixels, the box is clipped to 0 and the screen edge.
                	// The area is only created while mStartCropX is -200, so an existing crop is
                	// kept.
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
	    
	    m_saveBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnSave();
				// The interstitial follows a save only when fgPassRndBy passes and an ad is
				// already loaded; the save itself never waits for it.
				if ((mSharedData.fgPassRndBy(6, 3, true))&&(mInterstitialAd.isLoaded())) {mInterstitialAd.show();}	    		
	    	}
	    });
	    
	    
        m_shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Toolbars are removed before sharing. With a loaded ad, the share waits for
            	// onAdClosed or onAdFailedToLoad through the SHARE mode; otherwise it happens at
            	// once.
            	fnRemoveView();
    			mSharedData.fgSetStringPref("pref_IadMode","SHARE");        	
	    		if (mInterstitialAd.isLoaded()){mInterstitialAd.show();}
	    		else {fnShare();}
            }
        });
	    m_tbsizerBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tbSizerView);
	    		m_tbsizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
	    		// The toolbar size seek bar starts from prefTBSize, default 0.
	    		m_pensize = mSharedData.fgGetIntPref("prefTBSize", 0);
	    		skbTbSizer.setProgress(m_pensize);
	    	}
	    });	    
	    
	    m_recpensizeBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Pen size owner codes are 1 rectangle, 2 circle, 3 freehand line, 4 straight line
	    		// and 6 crop border. The seek bar starts from that tool's saved size, default 10,
	    		// and the picker button is tinted with the tool's colour.
	    		m_pensizeowner = 1;
	    		fnDeHilitVis2(m_topensizeView);
	    		String aStr = mSharedData.fgGetStringPref("prefRectColor", "255|255|0|0");
	    		int aI = fnGetColorFromString2(aStr);     
	    		m_topensizeBtn.setBackgroundTintList(ColorStateList.valueOf(aI));
	    		m_pensize = mSharedData.fgGetIntPref("prefRectPenSize", 10);
	    		skbPenSize.setProgress(m_pensize);
	    	}
	    });
	    m_recpencolorBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tocolorView);
	    		// fnGetColorFromString has to run first, because the two seek bars read
	    		// m_seekercolor and m_seekeralpha right after it.
	    		m_colorpickerowner = 10;
	    		String aStr = mSharedData.fgGetStringPref("prefRectColor", "255|255|0|0");
	    		fnGetColorFromString(aStr);
	    		skbColor.setProgress(m_seekercolor);
	    		skbColorAlpha.setProgress(m_seekeralpha);	    		
	    	}
	    });
	    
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
	    		// until Close or OK.
	    		String aStr=mSharedData.fgGetStringPref("prEntryText", "Please tap keyboard\nto enter text");    		
	            View mView = (View)getLayoutInflater().inflate(R.layout.text_entry, null, true);
	            final EditText edt = (EditText)mView.findViewById(R.id.edit1);            
	            edt.setText(aStr);
			       AlertDialog.Builder builder = new AlertDialog.Builder(EditStillLayer.this, 5);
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
				    		mSharedData.fgSetStringPref("prEntryText",edt.getText().toString());						
				    		myView.invalidate();
				    		fnResumeView();
						}
			    	   });
			       // Clear gets a null listener here and its real one after show(). A builder
			       // listener would close the dialog, and getButton returns no button before
			       // show().
			       builder.setNeutralButton("Clear", null);				       
				    m_alertDialog = builder.create();
			        m_alertDialog.show();
				    m_alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
				    @Override				        
				    public void onClick(View view){
					    // Clearing also empties the stored text at once, without waiting for OK.
					    edt.setText("");
					    mSharedData.fgSetStringPref("prEntryText",edt.getText().toString());
				    }					        
				    });
	    	}
	    });
	    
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
	    m_textfillcolorBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitVis2(m_tocolorView);
	    		m_colorpickerowner = 1;
	    		// The fill colour default differs from the text colour default.
	    		String aStr = mSharedData.fgGetStringPref("prefTextFillColor", "0|0|0|255");
	    		fnGetColorFromString(aStr);
	    		skbColor.setProgress(m_seekercolor);
	    		skbColorAlpha.setProgress(m_seekeralpha);	    		
	    	}
	    });
	    
        // The rotate icon is set from the stored rotation before the first tap.
        int aRot = mSharedData.fgGetIntPref("prefTextRotate", 0);
        m_textrotBtn.setBackground(fnGetDrawableRotate(aRot,0));
	    m_textrotBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
		        int aRot = mSharedData.fgGetIntPref("prefTextRotate", 0);
		        int aNewRot;
		        // Rotation cycles 0, 90, 180, 270, then back to 0; any other stored value restarts
		        // at 0.
		        if(aRot==0){aNewRot=90;}else {aNewRot=0;}if(aRot==90){aNewRot=180;}
		        if(aRot==180){aNewRot=270;}if(aRot==270){aNewRot=0;}                
                mSharedData.fgSetIntPref("prefTextRotate", aNewRot);
                m_textrotBtn.setBackground(fnGetDrawableRotate(aNewRot,0));
                myView.invalidate();                                    
            }
	    });
	    // Each arrow button stores its choice, so the freehand tool reopens with the same arrow
	    // type.
	    m_fliarrowrBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_toflinView,m_fliarrowrBtn);
                mSharedData.fgSetStringPref("preFlinArrowColor", "right");
                myView.invalidate();      		
                String aStr = "freehr";
               	m_drawtype=aStr;
	    	}
	    });
	    m_fliarrowlBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_toflinView,m_fliarrowlBtn);
                mSharedData.fgSetStringPref("preFlinArrowColor", "left");
                myView.invalidate(); 
                String aStr = "freehl";
               	m_drawtype=aStr;
	    	}
	    });
	    m_fliarrowbBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_toflinView,m_fliarrowbBtn);
                mSharedData.fgSetStringPref("preFlinArrowColor", "both");
                myView.invalidate(); 
                String aStr = "freehb";
                m_drawtype=aStr;            	    		
	    	}
	    });
	    m_fliarrownilBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_toflinView,m_fliarrownilBtn);
                mSharedData.fgSetStringPref("preFlinArrowColor", "nil");
                myView.invalidate();
                String aStr = "freeh";
               	m_drawtype=aStr;
	    	}
	    });

	    // Same for straight lines: the choice is restored when the straight line tool opens.
	    m_liarrowrBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tolinView,m_liarrowrBtn);
                mSharedData.fgSetStringPref("preSlinArrowColor", "right");
                myView.invalidate();      		
                String aStr = "arrow_r";
               	m_drawtype=aStr;
	    	}
	    });
	    m_liarrowlBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tolinView,m_liarrowlBtn);
                mSharedData.fgSetStringPref("preSlinArrowColor", "left");
                myView.invalidate(); 
                String aStr = "arrow_l";
               	m_drawtype=aStr;
	    	}
	    });
	    m_liarrowbBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tolinView,m_liarrowbBtn);
                mSharedData.fgSetStringPref("preSlinArrowColor", "both");
                myView.invalidate(); 
                String aStr = "arrow_b";
                m_drawtype=aStr;            	    		
	    	}
	    });
	    m_liarrownilBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		fnDeHilitBtns(m_tolinView,m_liarrownilBtn);
                mSharedData.fgSetStringPref("preSlinArrowColor", "nil");
                myView.invalidate();
                String aStr = "arrow_nil";
               	m_drawtype=aStr;
	    	}
	    });
                
	    // Clear returns the crop to the -200 "none" state. The drawn box is kept, so fit and
	    // extend still work afterwards.
	    m_cropclearBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	            mStartCropX=-200;mStartCropY=-200;mEndCropX=-200;mEndCropY=-200;	    		
	    		myView.invalidate();
	    		myView.touch_up();        		
	    	}
	    });
	    
	    // Fit replaces the crop area with the drawn box, grown by the crop border width on every
	    // side and clipped to the screen. Example: a box with x from 100 to 400 and a border of 10
	    // gives 90 to 410; a box starting at x 5 starts at 0.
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
	    
	    // Extend grows the current crop area to also cover the padded drawn box, giving the union
	    // of both. With no crop area, it acts like fit.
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
                try{
	    		View mView = (View) getLayoutInflater().inflate(R.layout.imgcrop, null);
	    		ImageView mImg = (ImageView)mView.findViewById(R.id.img_cropfinal);
                float w = m_displayMetrics.widthPixels;
                float h = m_displayMetrics.heightPixels;
                Bitmap mBitmapC = fnGetCropBitmap();
                float iW = (float) mBitmapC.getWidth();
                float iH = (float) mBitmapC.getHeight();
                // Example on 1080x1920 (ratio 0.5625): a 1000x500 crop (ratio 2) is wider, so it
                // is shown at 1080x540. A 500x1000 crop (ratio 0.5) is shown at 960x1920.
                float rS = (w/h) ;
                float rI = iW/iH;
                // Fit the cropped image into the screen keeping its aspect ratio
                if (rS<rI) {iH = (w/rI);iW = w;}
                else {iW = (h*rI);iH = h;}
	    		mImg.setImageBitmap(Bitmap.createScaledBitmap(mBitmapC,(int)iW,(int)iH,false));

			       AlertDialog.Builder builder = new AlertDialog.Builder(EditStillLayer.this, 5);		       
			       builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			    	       public void onClick(DialogInterface dialog, int which) {
			    	    	   dialog.dismiss();
			    	    	   fnResumeView();
			    	       }
			       });
				 	// Share from the preview follows the same ad path as the share button;
				 	// mIsSaved becomes 2 only on the immediate path.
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
				       // Saving here sets mIsSaved to 2, so leaving still prompts.
				       builder.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {	     	
								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									fnSave();			    	    	   
							    	mIsSaved = 2;
									if ((mSharedData.fgPassRndBy(6, 3, true))&&(mInterstitialAd.isLoaded())) 
									{mInterstitialAd.show();}
								 }
						   });				       
				       builder.setView(mView);
					    m_alertDialog = builder.create();
					    m_alertDialog.show();
					    // Toolbars are removed once the dialog is up, and Close brings them back
					    // through fnResumeView. The dialog is not cancelable, so only its buttons
					    // close it.
					    fnRemoveView();
					    m_alertDialog.setCancelable(false);
			            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			            lp.copyFrom(m_alertDialog.getWindow().getAttributes());
			            // The dialog window is narrowed to the scaled image width.
			            lp.width = (int)iW;	    			
					    m_alertDialog.getWindow().setAttributes(lp);
				}catch (Exception err1){}
	    	}
	    });
	    
	    m_cropBorderBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_pensizeowner = 6;
	    		fnDeHilitVis2(m_topensizeView);
	    		m_topensizeBtn.setBackgroundTintList(ColorStateList.valueOf(0xFFFF7F00));
	    		m_pensize = mSharedData.fgGetIntPref("prefCropBorPenSize", 0);
	    		skbPenSize.setProgress(m_pensize);
	    	}
	    });
	    
	    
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
	    m_recfillIBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// m_imginsertowner 1 makes the rectangle the target of image insert and rotation;
	    		// the circle button below sets 2.
	    		m_imginsertowner = 1;
	    		fnDeHilitBtns(m_torecView,m_recfillIBtn);
	    		fnDeHilitVis2(m_tbimgView);
                mSharedData.fgSetStringPref("preRectFillType", "fillI");
                // The icon is drawn for the next step of the 0, 90, 180, 270 cycle after the
                // stored rotation; 270 or any other value gives 0.
                Integer aRot = mSharedData.fgGetIntPref("prefImgRRotate", 0);
                int aNewRot = 0;
                if (aRot==180) {aNewRot=270;}
                if (aRot==90) {aNewRot=180;}if (aRot==0) {aNewRot=90;}                
                m_imgrotBtn.setBackground(fnGetDrawableRotate(aNewRot,1));
                myView.invalidate();
	    	}
	    });
	    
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
	    		fnEditCamGalImg();
	    	}
	    });

	    // Rotation is read from and written to the rectangle or circle preference, chosen by
	    // m_imginsertowner. 270 or an unknown value wraps to 0.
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
	    		m_handBtn.performClick();
	    		// fnShowConfirmMessage is given, by name, the method to call once the user
	    		// confirms.
	    		if (mIsSaved == 1) {fnClickHome();} else {
		    		fnShowConfirmMessage("Leave Edit Image", "Your image is not saved or shared. Do you want to continue?", "fnClickHome");	    			
	    		}
	    	}
	    });
	    m_galleryBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_handBtn.performClick();
	    		if (mIsSaved == 1) {fnClickGallery();} else {
		    		fnShowConfirmMessage("Leave Edit Image", "Your image is not saved or shared. Do you want to continue?", "fnClickGallery");	    			
	    		}
	    	}
	    });	    
	    m_exitBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		m_handBtn.performClick();	    		
	    		if (mIsSaved == 1) {fnClickExit();} else {
		    		fnShowConfirmMessage("Leave Edit Image", "Your image is not saved or shared. Do you want to continue?", "fnClickExit");	    			
	    		}
	    	}
	    });	    
	    // fgSetTbSize runs only after all overlays have been added.
	    fgSetTbSize();
	    // With a manual orientation the crop area is taken from the image dimensions in the intent
	    boolean isEdit=true;
	    if (getIntent().getStringExtra("pref_ManualOrientation").equals("Landscape"))
	    {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
		else if(getIntent().getStringExtra("pref_ManualOrientation").equals("Portrait"))
		{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
		else
		{
		    if (m_displayMetrics.widthPixels>m_displayMetrics.heightPixels)
		    {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
		    else
		    {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}		    
			isEdit = false; 
		}
	    // The crop setup is posted 10 ms later so it runs after onCreate ends. By then the reload
	    // at the end of onCreate has reset every crop point to -200; run inline, the crop area
	    // would be wiped out.
	    if (isEdit) {
	    handler.postDelayed(new Runnable() {	    	
	        @Override
	        public void run() {
		    		fnDeHilitBtns(m_tobotView,m_cropBtn);
		    		fnDeHilitVis(m_tobotView,m_tocropView);
		    		String aStr="crop";
                	m_drawtype=aStr;    
	    			// pref_CamGalImgDim holds "x|y|width|height", and the end points are start
	    			// plus size. For example, "0|100|800|600" gives a crop from (0,100) to
	    			// (800,700). The string must carry four numbers.
	    			aStr =getIntent().getStringExtra("pref_CamGalImgDim");
	    			StringTokenizer aTokenizer = new StringTokenizer(aStr, "|");
	                mStartCropX = Float.parseFloat(aTokenizer.nextToken());
	                mStartCropY = Float.parseFloat(aTokenizer.nextToken());
	                mEndCropX = Float.parseFloat(aTokenizer.nextToken()) + mStartCropX;
	                mEndCropY = Float.parseFloat(aTokenizer.nextToken()) + mStartCropY;
	                myView.invalidate();
	                myView.touch_up();
	                // Once the crop area is placed, the editor returns to hand mode.
	                m_handBtn.performClick();
	        }
	    }, 10);
	    }	    
	    if (mSharedData.fgGetBoolPref("pref_ComingFromII", true) == true)
	    {
	    myView.invalidate();
	    }	    
		// Clears any ad action left from an earlier session, so an ad event before the first share
		// or exit runs nothing.
		mSharedData.fgSetStringPref("pref_IadMode","");
	    // Reload runs last, resetting coordinates and calling fnDoit after all views and listeners
	    // exist.
	    m_reloadBtn.performClick();
    }
}
