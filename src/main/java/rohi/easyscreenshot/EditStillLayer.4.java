package rohi.easyscreenshot;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.StringTokenizer;

// Button tint colours, colour parsing and saving, and the sizing of toolbar buttons.
public class EditStillLayer extends CSGraphicsActivity {
    /**
     * Code that fgSetButtonColor uses to pick which colour button and preference a new colour goes
     * to. It starts at 0, the text colour.
     */
    private int m_colorpickerowner = 0;
	private Paint mPaint;
    private SGCommons mSharedData;
    private WindowManager m_WindowManager;
    DisplayMetrics m_displayMetrics;
    private Button m_refreshhomeBtn;
    private Button m_handBtn;
    private Button m_textBtn;
    private Button m_rectBtn;
    private Button m_circBtn;
    private Button m_freehanBtn;
    private Button m_slineBtn;
    private Button m_cropBtn;
    private Button m_imgrotBtn;
    private Button m_recpensizeBtn;
    private Button m_recpencolorBtn;
    private Button m_recoutlineBtn;
    private Button m_recfillBtn;
    private Button m_recfillOBtn;
    private Button m_recfillIBtn;
    private Button m_cirpensizeBtn;
    private Button m_cirpencolorBtn;
    private Button m_ciroutlineBtn;
    private Button m_circfillBtn;
    private Button m_circfillIBtn;
    private Button m_fliarrowrBtn;
    private Button m_fliarrowlBtn;
    private Button m_fliarrowbBtn;
    private Button m_fliarrownilBtn;
    private Button m_flipensizeBtn;
    private Button m_flipencolorBtn;
    private Button m_lipensizeBtn;
    private Button m_lipencolorBtn;
    private Button m_liarrowrBtn;
    private Button m_liarrowlBtn;
    private Button m_liarrowbBtn;
    private Button m_liarrownilBtn;
    private Button m_topensizeBtn;
    private Button m_cropclearBtn;
    private Button m_cropextBtn;
    private Button m_cropfitBtn;
    private Button m_cropviewBtn;
    private Button m_cropBorderBtn;
    private Button m_texKBBtn;
    private Button m_texcolorBtn;
    private Button m_textfillcolorBtn;
    private Button m_textrotBtn;
    private Button m_undoBtn;
    private Button m_redoBtn;
    private Button m_reloadBtn;
    private Button m_saveBtn;
    private Button m_shareBtn;
    private Button m_homeBtn;
    private Button m_exitBtn;
    private Button m_galleryBtn;
    private Button m_tbimgAddBtn;
    private Button m_tbsizerBtn;
    private View m_tobotView;
    private View m_tohom2View;
    private View m_tocirView;
    private View m_toflinView;
    private View m_tolinView;
    private View m_topensizeView;
    private View m_torecView;
    private View m_totexView;
    private View m_tocropView;
    WindowManager.LayoutParams m_toobLParamsBotV;
    WindowManager.LayoutParams m_toobLParamsHeadV;
    /**
     * Set by fnGetColorFromString and read by fgSetButtonColor when saving a colour.
     */
    private int m_seekeralpha;
    private int m_seekercolor;

    /**
     * Passing null for viewID resets every sub-toolbar but not m_tobotView, which is reset only
     * when passed explicitly. Colour buttons are given back their saved preference colour rather
     * than cyan, and all other buttons go cyan.
     */
    private void fnDeHilitBtns(View viewID, Button BtnID) {
        String LclcU;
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
            LclcU = mSharedData.fgGetStringPref("prefRectColor", "255|255|0|0");
            int color = fnGetColorFromString2(LclcU);
            m_recpencolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            m_recoutlineBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_recfillBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_recfillOBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_recfillIBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_tocirView) || (viewID == null)) {
            m_cirpensizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            LclcU = mSharedData.fgGetStringPref("prefCircColor", "255|255|0|0");
            int color = fnGetColorFromString2(LclcU);
            m_cirpencolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            m_ciroutlineBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_circfillBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_circfillIBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_tolinView) || (viewID == null)) {
        	LclcU = mSharedData.fgGetStringPref("prefSLinColor", "255|255|0|0");
        	int color = fnGetColorFromString2(LclcU);
            m_lipensizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_lipencolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            m_liarrowrBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_liarrowlBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_liarrowbBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_liarrownilBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_toflinView) || (viewID == null)) {
        	LclcU = mSharedData.fgGetStringPref("prefFLinColor", "255|255|0|0");
        	int color = fnGetColorFromString2(LclcU);
            m_flipensizeBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_flipencolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            m_fliarrowrBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_fliarrowlBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_fliarrowbBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            m_fliarrownilBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
        }
        if ((viewID == m_totexView) || (viewID == null)) {
            m_texKBBtn.setBackgroundTintList(ColorStateList.valueOf(Color.CYAN));
            LclcU = mSharedData.fgGetStringPref("prefTextColor", "255|255|0|0");
            int color = fnGetColorFromString2(LclcU);
            m_texcolorBtn.setBackgroundTintList(ColorStateList.valueOf(color));
            // The default alpha is 0, so with no saved preference the fill colour button is fully
            // transparent.
            LclcU = mSharedData.fgGetStringPref("prefTextFillColor", "0|0|0|255");
            int color2 = fnGetColorFromString2(LclcU);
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
        // This runs after the resets, so the highlight survives when BtnID belongs to a group that
        // was just reset. Passing null only resets.
        if (BtnID!=null) {
            BtnID.setBackgroundTintList(ColorStateList.valueOf(0xffd4ff00));
        }
    }

    /**
     * Parses "A|R|G|B" the same way as fnGetColorFromString2, but also stores the alpha in
     * m_seekeralpha and the seek-bar position of the R|G|B part in m_seekercolor. For example,
     * "128|0|176|240" sets alpha 128 and position 21, and returns 0x8000B0F0. fgSetButtonColor
     * saves from those two fields, so this must run before it.
     */
    private int fnGetColorFromString(String szForColor) {
        StringTokenizer stok = new StringTokenizer(szForColor, "|");
        m_seekeralpha = Integer.parseInt(stok.nextToken());
        int LclRTData = Integer.parseInt(stok.nextToken());
        int LclGTData = Integer.parseInt(stok.nextToken());
        int LclBTData = Integer.parseInt(stok.nextToken());
        // The seek-bar lookup matches exact strings, so the colour is rebuilt from the parsed ints
        // without the alpha. This also strips leading zeros, so "255|000|176|240" still matches
        // "0|176|240".
        szForColor = LclRTData + "|" + LclGTData + "|" + LclBTData;
        int LclBgClr = fnGetColorSeekerValue(szForColor);
        m_seekercolor = LclBgClr;
        int LclNwColor = Color.argb(m_seekeralpha, LclRTData, LclGTData, LclBTData);
        return LclNwColor;
    }

	private int fnGetColorFromString2(String szForColor) {
		StringTokenizer stok = new StringTokenizer(szForColor, "|");
		// Java evaluates arguments left to right, so the four nextToken calls bind to alpha, red,
		// green and blue in that order. For example, "255|255|0|0" gives opaque red 0xFFFF0000.
		// Fewer than four fields throws NoSuchElementException, and a field that is not a number
		// throws NumberFormatException.
		int LclNwColor = Color.argb(Integer.parseInt(stok.nextToken()), Integer.parseInt(stok.nextToken()),
				Integer.parseInt(stok.nextToken()), Integer.parseInt(stok.nextToken()));
		return LclNwColor;
	}

    // Maps an "R|G|B" string to its position on the colour seek bar; unknown colours map to red.
    private int fnGetColorSeekerValue(String szForColor) {
        // Only these 17 exact strings are recognised, at the odd positions 1 to 33. Red's 7
        // doubles as the fallback, so an unknown colour cannot be told apart from red afterwards.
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

    /**
     * addView on a view that is already attached and updateViewLayout on a detached one both
     * throw. The parent check picks the call that matches the view's current state, so this works
     * whether or not the view is showing.
     */
    private void fnRefresh(View FIView, WindowManager.LayoutParams pForLParams) {
        if (FIView.getParent()!=null) {
            m_WindowManager.updateViewLayout(FIView, pForLParams);
        } else {
            m_WindowManager.addView(FIView,pForLParams);
        }
    }

    public void colorChanged(int color) {
        mPaint.setColor(color);
    }


    /**
     * The tint uses pForColor, but the saved preference is built from m_seekeralpha and
     * m_seekercolor, so those must already describe the same colour. fnDeHilitBtns reads the saved
     * string back through fnGetColorFromString2, so it must come out as four "|"-separated
     * numbers. Owner codes 0, 1, 10, 20, 3 and 4 select prefTextColor, prefTextFillColor,
     * prefRectColor, prefCircColor, prefFLinColor and prefSLinColor with their buttons. Any other
     * code changes nothing.
     */
    private void fgSetButtonColor(int pForColor) {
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

	/**
	 * Buttons are made square, with the side taken from fnGetTbSize for the given number. Each
	 * sub-toolbar's separator is 2 dp wide and as tall as that toolbar's buttons. Only the bottom
	 * and head toolbar windows get a new width here.
	 */
	private void fgSetTbSize() {
		int LclTbSize;
		LclTbSize = mSharedData.fnGetTbSize(8, m_displayMetrics);
		m_refreshhomeBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_handBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_textBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_rectBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_circBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_freehanBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_slineBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_cropBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		// The window width allows 25 px beyond each of the 8 buttons, so a 100 px button gives
		// (100 + 25) * 8 = 1000 px. The new width reaches the window only when these params are
		// next passed to the WindowManager, as fnRefresh does.
		m_toobLParamsBotV.width = (LclTbSize + 25) * 8;


		LclTbSize = mSharedData.fnGetTbSize(6, m_displayMetrics);
		m_saveBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_shareBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_homeBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_exitBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_galleryBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		// Several toolbar layouts each hold a view with the id bg_separator_button1, so it is
		// looked up inside each toolbar's own view.
		ImageView LclimgsepBtn = m_tohom2View.findViewById(R.id.bg_separator_button1);
		LclimgsepBtn.setLayoutParams(new LinearLayout.LayoutParams(mSharedData.fgGetPxFromDP(2),LclTbSize));
		m_tbsizerBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		// Same rule as the bottom toolbar with 6 slots; a 100 px button gives 750 px.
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


		LclTbSize = mSharedData.fnGetTbSize(3, m_displayMetrics);
		m_undoBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_redoBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_reloadBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));

		LclTbSize = mSharedData.fnGetTbSize(2, m_displayMetrics);
		m_tbimgAddBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
		m_imgrotBtn.setLayoutParams(new LinearLayout.LayoutParams(LclTbSize, LclTbSize));
	}
}
