package rohi.easyscreenshot;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;

public class EditStillLayer extends CSGraphicsActivity{
	private SGCommons mSharedData;
	private Bitmap mBitmap;
	ArrayList<String> m_aBitmap = new ArrayList<String>();
	private Integer m_iBitmapIndex = 0;
	
	private float mStartX;//absolute start and end co-ordinates including resizing
	private float mStartY;
	private float mEndX;
	private float mEndY;
	private float mStartCropX=-200;//absolute crop start and end co-ordinates including resizing
	private float mStartCropY=-200;
	private float mEndCropX=-200;
	private float mEndCropY=-200;
	private float m_xSpath = 100000;//effective start and end co-ordinates for free hand drawing
	private float m_xEpath=0;
	private float m_ySpath = 100000;
	private float m_yEpath=0;
	private int m_resizeRad = 20; //radius to recognize touch events when resizing
	private int m_rezi=-1;
	private String m_drawtype="hand";
	
	private int m_isActiveCount=0; //undo history is only recorded while this is 1

	
	
	public class MyView extends View {
		private float mX, mY;
		private Path mPath = new Path();
		private Path mArr1Path;
		private Path mArr2Path;
		/**
		 * Maps a touch to a handle code. -1 means a stroke is in progress, 0 means no handle was
		 * hit and a new shape starts, 1-8 are the shape handles clockwise from the top-left
		 * corner, 9 moves the whole shape, and 101-109 are the same for the crop box.
		 */
		private int fnGetResizePat(float pX, float pY){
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
			// The inside test runs before the handle tests and is inset by half the radius, so a
			// touch near an edge falls through to a handle instead of a move.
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
		/**
		 * Start and end may be given in either order, so they are swapped first. The box is shrunk
		 * by pRad on every side, so a box narrower than 2*pRad never matches.
		 */
		private boolean fnIsTouchWithinBo(
				float pX, float pY,
				float pStartX, float pStartY, float pEndX, float pEndY,
				int pRad
		){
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
			boolean returnVal=false;
			// With a radius of 0 the strict test below can never pass, so freehand shapes have no
			// resize handles and can only be moved.
			if(fnIsTextIncluded("freeh|freehr|freehl|freehb",m_drawtype)){pRad=0;}
			// The hit area is a square of side 2*pRad, not a circle.
			if(      Math.abs(pX - pStartX) < pRad
				   &&Math.abs(pY - pStartY) < pRad){
				returnVal=true;
			}
			return returnVal;
		}
		/**
		 * This is a plain substring test: a type counts if its text appears anywhere in the list,
		 * whatever the separators.
		 */
		private boolean fnIsTextIncluded(String pListOfTypes, String pCurrType){
			boolean retVal=false;
			if (pListOfTypes.contains(pCurrType)) {
				retVal = true;
			}
			return retVal;
		}
		private void touch_start(float x, float y) {
			m_rezi=fnGetResizePat(x,y);
			// A touch outside every handle flattens the current overlay into mBitmap before a new
			// shape begins.
			if(m_rezi==0){
				fnSetCropEx();
				Bitmap lmTempBitmap=Bitmap.createBitmap(mBitmap.getWidth(),mBitmap.getHeight(),Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(lmTempBitmap);
				fnRenderCanvas(canvas, false);
				mStartX=x;
				mStartY=y;
				mEndX=x;
				mEndY=y;
				// The bounds are reset to extremes so that the first point becomes both the
				// minimum and the maximum.
				m_xSpath = 100000;
				m_xEpath=0;
				m_ySpath = 100000;
				m_yEpath=0;
				m_rezi=-1;
				//Save permanently the previously painted bitmap;
				mBitmap=createSingleImageFromMultipleImages(lmTempBitmap, mBitmap);
				// Identical snapshots are not stored twice. Redo entries after the index are
				// dropped first. For example, with size 5 and index 2, entries 4 and 3 are
				// removed, the new one is appended, and the index becomes 3.
				if(m_isActiveCount==1) {
					String curr_b64Bitmap = mSharedData.fgBitmapToB64(mBitmap);
					if (!m_aBitmap.contains(curr_b64Bitmap)) {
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
			float dx = x - mX;
			float dy = y - mY;
			if(m_rezi==-1){//drawing using pencil
				mEndX = x;// endX of line to be added in future
				mEndY = y;

				// The previous point is the control point and the midpoint is the end point, which
				// smooths the stroke. For example, from (10,10) to (20,30) the curve ends at
				// (15,20).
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
			// The box of a finished freehand stroke becomes the shape bounds, so a later touch
			// inside it returns 9 and moves the stroke.
			if(fnIsTextIncluded("freeh|freehr|freehl|freehb",m_drawtype)){
				if(m_rezi==-1){
					mStartX = m_xSpath;
					mStartY = m_ySpath;
					mEndX = m_xEpath;
					mEndY = m_yEpath;
				}
			}
			// Setting this to 0 makes the next touch-down test the handles again.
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
			if (img1.getHeight() != img2.getHeight()) return false;
			
			if (img1.getWidth() != img2.getWidth()) return false;
			
			// The images are compared pixel by pixel, which costs width times height getPixel
			// calls.
			for (int y=0; y<img1.getHeight(); ++y) {
				for (int x = 0; x < img1.getWidth(); ++x) {
					if (img1.getPixel(x,y) != img2.getPixel(x,y)) return false;
				}
			}
			
			return true;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// In "hand" mode touches are still consumed, because true is returned, but
					// nothing is edited.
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
	private class SaveRunnable implements Runnable {
		Bitmap m_bitmap;
		public SaveRunnable(Bitmap pBitmap){
			m_bitmap=pBitmap;
		}
		@Override
		public void run(){
			mSharedData.fgSaveRunnable(m_bitmap);
		}
	}
}
