package rohi.easyscreenshot;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;
import java.util.ArrayList;

public class EditStillLayer extends CSGraphicsActivity {

	private Bitmap  mBitmap;
	private Paint   mPaint;

	private SGCommons mSharedData;

	ArrayList<String> m_aBitmap = new ArrayList<String>();
    private Integer m_iBitmapIndex = 0;
    private int m_pensize = 100;
    /**
     * Bounds of the freehand path, used when m_rezi is -1.
     */
    private float m_xSpath = 100000, m_xEpath = 0, m_ySpath = 100000, m_yEpath = 0;
    private int m_resizeRad = 20;
    String m_fiImag = "_editoutraw";
    String m_imgR ="m_imgR", m_imgC = "m_imgC";
    private int m_rezi = -1;
	private String m_drawtype ="hand";

	private int m_Color = 0xffa80002,m_stroW=15;
	private float mStartX;
	private float mStartY;
    private float mEndX;
    private float mEndY;
	DisplayMetrics m_displayMetrics;
    private int m_isActiveCount = 0;

	public class MyView extends View {

		private Path    mPath = new Path();
		private Paint   mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		public  Bitmap textAsBitmap(String text, float textSize, int textColor) {
		    Paint paint = new Paint(Paint.DITHER_FLAG);
		    paint.setTextSize(textSize);
		    paint.setColor(textColor);
		    paint.setTextAlign(Paint.Align.LEFT);
		    // For an empty string, measureText gives 0 and createBitmap throws.
		    float baseline = -paint.ascent(); // ascent() is negative
		    int width = (int) (paint.measureText(text) + 0.5f); // round
		    int height = (int) (baseline + paint.descent() + 0.5f);
		    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(image);
		    canvas.drawText(text, 0, baseline, paint);
		    return image;
		}
		private Path mArr1Path; 
		private Path mArr2Path; 
		private void fnRenderCanvas(Canvas canvas, boolean isActive) {
		    // Start at -200,-200 means there is no shape to render.
		    if (mStartX == -200 && mStartY == -200) {
		        return;
		    }
            // Hand and crop modes draw nothing in this pass.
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

		    if (fnIsTextIncluded("arrow_nil|arrow_r|arrow_l|arrow_b", m_drawtype)) {
		        // Each render rereads the mode's pen size and color preferences, overwriting
		        // m_pensize.
		        m_pensize = mSharedData.fgGetIntPref("prefSLinPenSize", 10);
		        mP.setColor(fnGetColorFromString2(mSharedData.fgGetStringPref("prefSLinColor","255|255|0|0")));
		        mP.setStrokeWidth(m_pensize);	            

		        // mArr2Path points at the end point and mArr1Path at the start. Head size comes
		        // from m_stroW, not from the pen size preference.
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
		    float xSt = mStartX;
		    float ySt = mStartY;
		    float xEd = mEndX;
		    float yEd = mEndY;
		    // Normalizes the box so xSt <= xEd and ySt <= yEd whichever way the drag went.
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
		        // Freehand uses the activity's mPaint, so this color and width persist on it after
		        // the render.
		        mPaint.setColor(tmpFreeColor);
		        mPaint.setStrokeWidth(m_pensize);
		        mP.setColor(tmpFreeColor);
		        mP.setStrokeWidth(m_pensize);
		        // When m_rezi is -1, the box comes from the recorded freehand path bounds rather
		        // than the start and end points.
		        if (m_rezi == -1) {
		            xSt = m_xSpath;
		            xEd = m_xEpath; 
		            ySt = m_ySpath;
		            yEd = m_yEpath;
		            PathMeasure pathMeasure = new PathMeasure(mPath, false);
		            float[] pos1 = new float[] {0f, 0f};
		            // Arrowheads sit m_stroW*6 along the path from each end (90px at width 15).
		            // PathMeasure clamps the distance to the path length. The positions stay at
		            // 0,0 if the path is empty.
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

		    if (m_drawtype == "font") {
		        m_pensize = mSharedData.fgGetIntPref("prefTextOPenSize", 10);
		        mP.setStrokeWidth(m_pensize);
		        int tmpColor = fnGetColorFromString2(mSharedData.fgGetStringPref("prefTextFillColor", "0|0|0|255"));
		        mP.setStyle(Paint.Style.FILL_AND_STROKE);
		        mP.setColor(tmpColor);
		        mP.setTextAlign(Paint.Align.CENTER);						        

		        // Each side is at least 5px, because Bitmap.createBitmap throws on a zero width or
		        // height, for example after a tap with no drag.
		        int     rWidth = (int) (Math.abs(xEd - xSt) < 5 ? 5: Math.abs(xEd - xSt)),
		                rHeight = (int) (Math.abs(yEd - ySt)<5?5:Math.abs(yEd - ySt));
		        Bitmap tmpBit = Bitmap.createBitmap(rWidth, rHeight, Bitmap.Config.ARGB_8888);
		        Canvas tmpCanva = new Canvas(tmpBit);
		        // The background uses the text fill color, with FILL_AND_STROKE and the outline
		        // pen width.
		        tmpCanva.drawRect(0, 0, Math.abs(xEd - xSt), Math.abs(yEd - ySt), mP);		                

		        int tmpFontColor    =  fnGetColorFromString2(mSharedData.fgGetStringPref("prefTextColor", "255|255|0|0"));
		        String tXt =  mSharedData.fgGetStringPref("prEntryText", "Please tap keyboard\nto enter text");
		        mP.setStyle(Paint.Style.FILL);
		        mP.setColor(tmpFontColor);


		        // String.split drops trailing empty strings, so trailing newlines do not add lines
		        // to the count.
		        String[] tXtS = tXt.split("\n");
		        int tXtLinesCount  = 0;
		        for (String tXtLn: tXtS) {
		            tXtLinesCount += 1;
		        }
		        //get text boundary
		        Rect br0 = new Rect();
		        mP.setTextSize(100);
		        mP.getTextBounds(tXt, 0, tXt.length(), br0);
		        int lnHeight0 = (br0.bottom - br0.top);
		        float lnHeight1 = ((yEd - ySt) / (float) tXtLinesCount);
		        // Text is measured at size 100 and scaled to the per-line height: a 300px box with
		        // 3 lines gives 100px lines, and 80px bounds give size 125 before the 0.85 factor.
		        float tSize0 = (lnHeight1 / lnHeight0) * 100;
		        mP.setTextSize(tSize0 * 0.85f);
		        Rect bounds = new Rect();


		        tXtS = tXt.split("\n");
		        float tXTcsX = (xEd - xSt) / 2f;
		        Rect tmpTextBndRect;
		        int tXtLinessCountMz = 0;
		        for (String tXtLn: tXtS) {
		            tmpTextBndRect = new Rect();
		            mP.getTextBounds(tXtLn, 0, tXtLn.length(), tmpTextBndRect);					                
		            if (tXtLinessCountMz < tmpTextBndRect.right - tmpTextBndRect.left) {
		                tXtLinessCountMz = (tmpTextBndRect.right - tmpTextBndRect.left);
		            }
		        }
		        // Scales text horizontally so the widest line fills 85% of the box width minus
		        // padding: a 400px box with no padding and a 500px widest line gives 0.68.
		        mP.setTextScaleX((((xEd - xSt)-(float)getPaddingLeft()-getPaddingRight()) / (float)tXtLinessCountMz)*0.85f);
		        int iTp=1;
		        for (String tXtLn: tXtS) {
		            // Align.CENTER makes x the line's center. Baselines step by 85% of the line
		            // height.
		            tmpCanva.drawText(tXtLn, tXTcsX, (iTp++)*lnHeight1*0.85f, mP);
		        }

		        //Bitmap draw on bitmap
		        int tmpRot = mSharedData.fgGetIntPref("prefTextRotate", 0);
		        Matrix rotMat = new Matrix();
		        rotMat.postRotate(tmpRot);
		        Bitmap scalBmap  = Bitmap.createScaledBitmap(tmpBit, rWidth, rHeight, true);
		        // For 90 and 270 degrees the bitmap is scaled with width and height swapped, so
		        // after rotation it again covers rWidth by rHeight.
		        if (tmpRot == 90 || tmpRot == 270) {
		            scalBmap  = Bitmap.createScaledBitmap(tmpBit, rHeight, rWidth, true);
		        }                           
		        Bitmap rotBmap = Bitmap.createBitmap(scalBmap, 0, 0, scalBmap.getWidth(), scalBmap.getHeight(), rotMat, true);	                        
		        canvas.drawBitmap(rotBmap, xSt, ySt, mBitmapPaint);
		    }
	
		    if (m_drawtype == "rect") {
		        m_pensize = mSharedData.fgGetIntPref("prefRectPenSize", 10);
		        int tmpFontColor    =  fnGetColorFromString2(mSharedData.fgGetStringPref("prefRectColor","255|255|0|0"));
		        String tmpFOpt =  mSharedData.fgGetStringPref("preRectFillType", "outline");
		        mP.setColor(tmpFontColor);

		        // fillO shades everything outside the box up to the display size in four bands,
		        // and draws no outline.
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
		                if (tmpFOpt.equals("fillI")) {
		                    int     rWidth = (int) (Math.abs(xEd - xSt) < 5 ? 5: Math.abs(xEd - xSt)),
		                            rHeight = (int) (Math.abs(yEd - ySt) < 5?5:Math.abs(yEd - ySt));
		                    Bitmap tmpInBit;
		                    tmpInBit =  mSharedData.fgRetriveImgFromB64(m_imgR);
		                    // The first use picks a random asset image and stores it under m_imgR.
		                    // Later renders reuse it, rescaled to the current box.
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
		            // Runs for outline, fill and fillI. For fillI the border is drawn over the
		            // image, with the stroke style still set.
		            mP.setStrokeWidth(m_pensize);
		            canvas.drawRect(xSt, ySt, xEd, yEd, mP);
		        }
		    }
		    if (m_drawtype == "circ") {
		        m_pensize = mSharedData.fgGetIntPref("prefCircPenSize", 10);
		        int tmpFontColor    =  fnGetColorFromString2(mSharedData.fgGetStringPref("prefCircColor","255|255|0|0"));
		        String tmpFOpt =  mSharedData.fgGetStringPref("preCircFillType", "outline");

		        if (tmpFOpt.equals("fill")) {
		            mP.setStyle(Paint.Style.FILL);						                
		        } else {
		            if (tmpFOpt.equals("fillI")) {
		                int     rWidth = (int) (Math.abs(xEd - xSt) < 5 ? 5: Math.abs(xEd - xSt)), rHeight = (int) (Math.abs(yEd - ySt) < 5?5:Math.abs(yEd - ySt));
		                Bitmap tmpInBit = mSharedData.fgRetriveImgFromB64(m_imgC);
		                if (mSharedData.fgGetStringPref(m_imgC,"").equals("")) {
		                    tmpInBit = Bitmap.createScaledBitmap(mSharedData.fgGetRdmAssetImg(), rWidth, rHeight,true);
		                    mSharedData.fgStoreImgToB64(m_imgC,tmpInBit);	
		                } else {
		                    tmpInBit   = Bitmap.createScaledBitmap(tmpInBit, rWidth, rHeight, true);										                    
		                }										                   
		                // The BitmapShader crops the image to an oval whose size matches the
		                // scaled image.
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
		        // The color is set after any image fill, so fillI still gets a colored outline
		        // over the oval image.
		        mP.setColor(tmpFontColor);
		        mP.setStrokeWidth(m_pensize);
		        canvas.drawOval(new RectF(xSt, ySt, xEd, yEd), mP);
		    }

		    // Dashes are 15px on and 15px off, starting at phase 5.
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
		    // Counts renders since the last active one. It resets to 0 whenever isActive is true.
		    m_isActiveCount += 1;
		    if (isActive) {
		        m_isActiveCount = 0;
		        // A rectangle's own outline already marks its bounds, so it gets no dashed frame.
		        if(m_drawtype != "rect") {
		            canvas.drawRect(xSt, ySt, xEd, yEd, rPaint);
		        }
		        
		        // Freehand shapes get a frame but no resize handles.
		        if(fnIsTextIncluded("freeh|freehr|freehl|freehb", m_drawtype)) {
		            return;
		        }
		        m_resizeRad  = mSharedData.fgGetResizeRadius(xEd, xSt, yEd, yEd, 100);
		        // Eight handles follow: four corners, then the top and bottom midpoints, then the
		        // left and right midpoints.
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

		/**
		 * Builds two open strokes from the tip at posx,posy, each angle/2 off the line back toward
		 * Startx,Starty. With strW 15 and angle 30, each is 60px long and 15 degrees off.
		 */
		private Path fnDrawArrow (float Startx, float Starty, float posx, float posy, int strW, int angle) {
		    // When start and tip coincide, atan2 returns 0 and both strokes point to the left of
		    // the tip.
		    float arrRad = (float) Math.atan2 ((float)(posy - Starty), (float)(posx - Startx));
		    double arrCap = strW * 4f;
		    float radians = (float) (((float) angle * Math.PI)/180.0);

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
		/**
		 * Clamps m_iBitmapIndex into the history. The snapshot reloads only when the index was
		 * already in range. An index past the end is pulled back without reloading.
		 */
		public void fnUnReDoit () {
		    //Unredo it
		    invalidate();
		    if (m_iBitmapIndex < 0 ) {
		        m_iBitmapIndex = 0;
		    }	                
		    if (m_iBitmapIndex > m_aBitmap.size()-1) {
		        m_iBitmapIndex  = m_aBitmap.size()-1;
		    } else {
		        mBitmap = mSharedData.fgB64ToBitmap(m_aBitmap.get(m_iBitmapIndex ));
		    }
		}
		public MyView (Context c) {
		    super(c);
		}
		/**
		 * Restarts the undo history with one snapshot: the image stored under m_fiImag.
		 */
		public void fnDoit() {
		    m_aBitmap   = new ArrayList<String>();
		    mBitmapPaint = new Paint (Paint.DITHER_FLAG);
		    Bitmap tmpBk = mSharedData.fgRetriveImgFromB64(m_fiImag);
		    mBitmap = tmpBk;
		    String a  = mSharedData.fgBitmapToB64(mBitmap);
		    m_aBitmap.add(a);
		    invalidate();
		}
	}

}
