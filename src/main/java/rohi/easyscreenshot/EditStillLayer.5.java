package rohi.easyscreenshot;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

public class EditStillLayer extends CSGraphicsActivity{

	private Bitmap  mBitmap;
	private MyView myView;
	private View m_tbSizerView;
	private View m_tbimgView;
   	private SGCommons mSharedData;
   	private View m_tohom2View;
   	private View m_topensizeView;
   	private View m_tolinView;
   	private View m_toflinView;
   	private View m_tocolorView;
   	private View m_totexView;
   	private View m_torecView;
   	private View m_tocropView;
   	private View m_tocirView;
   	private View m_tobotView;
   	private Button m_tbsizeBtn;
   	private Button m_topensizeBtn;
   	WindowManager.LayoutParams m_toobLParamsCom;
   	WindowManager.LayoutParams m_toobLParamsHeadV;
   	WindowManager.LayoutParams m_toobLParamsBotV;
   	WindowManager.LayoutParams m_toobLParamsC;
   	private WindowManager m_WindowManager;
   	private int m_pensizeowner = 1;
   	private int m_pensize = 100;
   	AlertDialog m_alertDialog;
	DisplayMetrics m_displayMetrics;
	SeekBar skbColorAlpha;
	private int m_seekeralpha;
	private int m_seekercolor;
	/**
	 * All four start at -200, so the initial crop rectangle and its handles lie outside the
	 * visible canvas.
	 */
	private float mStartCropX = -200, mStartCropY = -200, mEndCropX = -200, mEndCropY = -200;
	private int mIsSaved = 0;
 	private int m_resizeRad = 20;
 	String m_fiImag = "_editoutraw";
 	private int m_rezi = -1;
 	private String m_drawtype = "hand";
 	
    /**
     * Each overlay is removed only while attached, because WindowManager.removeView throws for a
     * view that is not currently added. This makes the method safe to call repeatedly, for example
     * from both onPause and finish.
     */
    public void fnRemoveView() {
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
    
    /**
     * Each overlay is paired with its own params: the header uses HeadV, the bottom bar BotV, the
     * size picker C, and the rest share Com.
     */
    public void fnResumeView(){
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

    /**
     * The toolbars are WindowManager overlays, not part of the activity layout, so they are
     * detached before the activity goes away.
     */
    @Override
    public void finish(){
   	 fnRemoveView();
   	 super.finish();
    }
    
    /**
     * Overlays are re-added only when no dialog is showing, matching the removal rule in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();	  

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
   
    /**
     * While the alert dialog is showing, the overlays are left attached. onResume then skips
     * re-adding them, so the two stay paired.
     */
    @Override
    public void onPause() {

        super.onPause();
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
   
   /**
    * Maps a color seek position to an "R|G|B" string in bands two steps wide. 0 to 2 gives
    * "0|0|0", 3 to 4 gives "128|128|128", and 7 gives "255|0|0". Negative values fall in the first
    * band, and anything above 34 falls back to "255|0|0".
    */
   private String fnSetColorSeekerValue(int cLevel){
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
        	m_tbsizeBtn = (Button) m_tbSizerView.findViewById(R.id.btn_tbsize);
         	// Progress is offset by 25 before conversion, so progress 0 still gives a 25 dp button
         	// and progress 15 gives 40 dp.
         	int newSize = mSharedData.fgGetPxFromDP(progress + 25);
         	android.widget.LinearLayout.LayoutParams  layoutParam = new android.widget.LinearLayout.LayoutParams(newSize, newSize);       

        	m_tbsizeBtn.setLayoutParams(layoutParam);
        	m_pensize = progress;

        	//store the chosen toolbar size as preference
        	mSharedData.fgSetIntPref("prefTBSize", m_pensize);    	
        	// The new size is applied first and the overlays are then refreshed, so the bars pick
        	// up the new size.
        	fgSetTbSize();
      	 	 fnResumeView();
       	
        }

        public void	onStartTrackingTouch (SeekBar seekBar){ }
        public void	onStopTrackingTouch (SeekBar seekBar){}
    
    }      
    
    private class SBObserver_PenSize implements SeekBar.OnSeekBarChangeListener {

        public void	onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        	
           	m_topensizeBtn = (Button) m_topensizeView.findViewById(R.id.btn_pensize);
        	// The pen preview uses raw progress as pixels, with no dp conversion.
        	android.widget.LinearLayout.LayoutParams  layoutParam = new android.widget.LinearLayout.LayoutParams(progress, progress);
        	m_topensizeBtn.setLayoutParams(layoutParam);
        	m_pensize = progress;
        	// m_pensizeowner picks the preference key: 1 rectangle, 2 circle, 3 and 4 the two line
        	// tools, 5 text, 6 crop border. Any other value stores nothing but still redraws.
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
    private class SBObserver_Alpha implements SeekBar.OnSeekBarChangeListener {

        public void	onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        	m_seekeralpha = progress;
			// The color string is alpha first, then the R|G|B triple. Both listeners rebuild it in
			// full, so changing one seek bar keeps the other's current value.
			int pColor = fnGetColorFromString(m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));

			fgSetButtonColor(pColor);
    		myView.invalidate();
      
        }
        public void	onStartTrackingTouch (SeekBar seekBar){	}
        public void	onStopTrackingTouch (SeekBar seekBar){}
    }      
    
	
    private class SBObserver_Color implements SeekBar.OnSeekBarChangeListener {

        public void	onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
        	m_seekercolor = progress;
			int pColor = fnGetColorFromString(m_seekeralpha + "|" + fnSetColorSeekerValue(m_seekercolor));
			fgSetButtonColor(pColor);
			// gradient from the transparent to the opaque form of the selected color
		    int colorCode1 = fnGetColorFromString2("0|" + fnSetColorSeekerValue(m_seekercolor));
		    // With CLAMP, the alpha track beyond x = 250 keeps the fully opaque color.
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
     * Draws the stored bitmap, then the shapes, then the crop frame last so it stays on top.
     */
    public class MyView extends View {

        private Paint   mBitmapPaint;
        private Path    mPath;
        private Path    mArr1Path;
        private Path    mArr2Path;
        private float mX,mY;
        private int mW; 
        private int mH;
		public MyView(Context c) {
			
            super(c);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            m_rezi = -1;
         	mArr1Path = new Path();
            mArr2Path = new Path();
            // The bitmap is loaded through mSharedData under the m_fiImag key each time the view
            // is built.
            mBitmap = mSharedData.fgRetriveImgFromB64(m_fiImag);
  	
		}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
       super.onSizeChanged(w, h, oldw, oldh);
    }
		
    @Override
    protected void onDraw(Canvas canvas) {
       	canvas.drawColor(0x00FFAAAA);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
    	fnRenderCanvas(canvas, true);
    	fnRenderCrop(canvas);
        // A value of 2 survives exactly one redraw as 1; any other value becomes 0 on the next
        // draw.
        mIsSaved = (mIsSaved == 2) ? 1 : 0;	
    }
    
	/**
	 * The border is 10 px in crop mode and 5 px otherwise.
	 */
	private void fnRenderCrop(Canvas canvas){
		int cropBorPenSize;
    	if (m_drawtype == "crop"){
    		cropBorPenSize = 10;
    	}
    	else{
    		cropBorPenSize = 5;
    	}    	
	     float[] interval = { 15, 15, 15, 15 };
	     // The dash pattern is 15 on and 15 off, with its phase set to the border width.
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
	     // Normalises the corners so dragging in any direction gives the same rectangle. A drag
	     // from (300,400) to (100,200) draws (100,200)-(300,400).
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
		     // When the extra says Landscape, the metrics' width and height are swapped before
		     // clamping.
		     if (getIntent().getStringExtra("pref_ManualOrientation").equals("Landscape")) {
		    	 lScreenWidth = m_displayMetrics.heightPixels;
		    	 lScreenHeight = m_displayMetrics.widthPixels;
		     }

		     // crop bounds clamped to the screen, used for the size label and handle radius
		     float lClSCX = lSCX;
		     float lClECX = lECX;
		     float lClSCY = lSCY;
		     float lClECY = lECY;
		     // Only the label and radius use clamped bounds. For example, left -50 and right 500
		     // show a width of 500.
		     if (lClSCX < 0 ) lClSCX = 0;
		     if (lClECX > lScreenWidth) lClECX = lScreenWidth; 
		     if (lClSCY < 0 ) lClSCY = 0;
		     if (lClECY > lScreenHeight) lClECY = lScreenHeight; 
		     
		     String lFWidth = String.valueOf((int)(lClECX - lClSCX));		     
		     String lFHeight = String.valueOf((int)(lClECY - lClSCY));
		  
		     Paint dRectPaint;
		     dRectPaint = new Paint();
		     dRectPaint.setColor(Color.BLACK);
		     // The black box is 180 px wide and runs from 45 above the centre to 60 below it,
		     // fitting the width line and the height line drawn 50 px lower.
		     canvas.drawRect((((lSCX + lECX))/2) - 90, (((lSCY + lECY))/2) - 45, 
		     			(((lSCX + lECX))/2) + 90, (((lSCY + lECY))/2) + 45 + 15, dRectPaint);

		   
		     dRectPaint.setTextSize(50);
		     dRectPaint.setColor(Color.rgb(255, 127, 0));
		     dRectPaint.setTextAlign(Paint.Align.CENTER);
		    
		     canvas.drawText(lFWidth + " x" , ((lSCX + lECX)/2), ((lSCY + lECY)/2), dRectPaint);
		     canvas.drawText(lFHeight , ((lSCX + lECX)/2) , 50 + ((lSCY + lECY)/2), dRectPaint);
		  
		     m_resizeRad = mSharedData.fgGetResizeRadius(lClECX, lClSCX, lClECY, lClSCY, 300);
		    
		     // Handles are always 5 px wide and sit on the unclamped corners and edge midpoints,
		     // eight in all.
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
}

				
}
