package rohi.easyscreenshot;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import com.google.android.gms.ads.InterstitialAd;
import java.util.ArrayList;

    public class EditStillLayer extends CSGraphicsActivity {

        // Updates the alpha component and refreshes the color buttons and the drawing view
        private class SBObserver_Alpha implements SeekBar.OnSeekBarChangeListener{

            /**
             * Runs for setProgress calls too (fromUser false), since fromUser is never checked, so
             * setting the seek bar in code also recolors the buttons and redraws.
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                m_seekeralpha = progress;

                // The alpha is stored in m_seekeralpha first so the composed "alpha|color" string
                // uses the new value, while the color part comes from the last color seek bar
                // position.
                int color = fnGetColorFromString(m_seekeralpha+"|"+fnSetColorSeekerValue(m_seekercolor));
                fgSetButtonColor(color);
                // Forces the drawing view to redraw so it shows the new alpha.
                myView.invalidate();
            }

            /**
             * Left empty; only progress changes matter here.
             */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        }

        private static final int CAMERA_REQUEST = 1888;
        private static final int MY_CAMERA_PERMISSION_CODE = 100;
        public static final int PICK_IMAGE = 2888;
        private static final String TAG = "ScreenGrabLog";
        /**
         * Static, so one Intent is shared by every instance and outlives any single activity.
         */
        static Intent mIntextData;
        /**
         * Created when the class is initialized and bound to that thread's Looper; on a thread
         * without a Looper the constructor throws.
         */
        private static Handler handler = new Handler();
        private Bitmap mBitmap;
        private MaskFilter mBlur;
        private MaskFilter mEmboss;
        private float mEndX;
        private float mEndY;
        private InterstitialAd mInterstitialAd;
        private Paint mPaint;
        private SGCommons mSharedData;
        private float mStartX;
        private float mStartY;
        private WindowManager m_WindowManager;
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
        ArrayList<String> m_aBitmap = new ArrayList<>();
        /**
         * Index into m_aBitmap; with an empty list, 0 names no entry, so reads must check the size
         * first.
         */
        private Integer m_iBitmapIndex = 0;
        /**
         * Inner-class listeners made once per activity; they read and write this activity's fields
         * directly.
         */
        private SBObserver_Color m_SBObserver_Color = new SBObserver_Color();
        private SBObserver_Alpha m_SBObserver_Alpha = new SBObserver_Alpha();
        private SBObserver_PenSize m_SBObserver_PenSize = new SBObserver_PenSize();
        private SBObserver_TbSize m_SBObserver_TbSize = new SBObserver_TbSize();
        private int m_colorpickerowner = 0;
        private int m_pensizeowner = 1;
        private int m_imginsertowner = 1;
        private int m_pensize = 100;
        private float mStartCropX = -200.0F;
        private float mStartCropY = -200.0F;
        private float mEndCropX = -200.0F;
        private float mEndCropY = -200.0F;
        /**
         * These start values are large and the end values are zero, so a running minimum over
         * points lowers the start and a running maximum raises the end; the first point then
         * replaces both.
         */
        private float mStartCrExX = 100000.0F;
        private float mStartCrExY = 100000.0F;
        private float mEndCrExX = 0.0F;
        private float mEndCrExY = 0.0F;
        /**
         * Same inverted starting bounds as the crop extent above, kept separately for the path.
         */
        private float m_xSpath = 100000.0F;
        private float m_xEpath = 0.0F;
        private float m_ySpath = 100000.0F;
        private float m_yEpath = 0.0F;
        private int mIsSaved = 0;
        private int m_resizeRad = 20;
        String m_fiImag = "_editoutraw";
        String m_imgR = "m_imgR";
        String m_imgC = "m_imgC";
        private int m_rezi = -1;
        private String m_drawtype = "hand";
        private int m_Color = -5767166;
        private int m_stroW = 15;
        private String m_texten = "Please tap keyboard to enter text";
        private int m_isActiveCount = 0;
    }
