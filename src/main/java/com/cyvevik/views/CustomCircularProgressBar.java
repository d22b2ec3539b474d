package com.cyvevik.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvevik.R;

/**
 * A custom circular progress bar
 */
public class CustomCircularProgressBar extends ImageView {

	/**
	 * Progress level, in degrees of the arc
	 */
	int mProgress = 0;
	
	/**
	 * Paint used for the progress bar
	 */
	private Paint mPaint;
	
	/**
	 * Paint used for painting the resting icon
	 */
	private Paint mImagePaint;
	
	private RectF mRectF;
	private RectF mImageRectF;
	private int mViewWidth;
	private int mViewHeight;
	
	/**
	 * Resting icon
	 */
	private Bitmap mImage;
	
	/**
	 * Same resource as mImage but as a shader (texture)
	 */
	private BitmapShader mShader;
	
	/**
	 * Constructor
	 * @param context the context
	 * @param attrs the xml parameters 
	 */
	public CustomCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setup();
	}
	
	/**
	 * Progress setter
	 * @param progress set the progress level (max 100)
	 */
	public void setmProgress(int progress) {
		// Converts percent to arc degrees: 25 gives 90, 100 gives a full 360.
		mProgress = (int) Math.round(progress * 3.6);
	}

	/**
	 * Get this view's drawable as a Bitmap and load it as a texture that will be
	 * used for rendering
	 */
	private void loadBitmap() {
		// The drawable must be a BitmapDrawable or absent; any other type fails this cast.
		BitmapDrawable bd = (BitmapDrawable) getDrawable();
		if (bd != null) {
			mImage = bd.getBitmap();
			mShader = new BitmapShader(mImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		} else {
			mImage = null;
			mShader = null;
		}
	}

	/**
	 * Setup method called from the constructor
	 */
	private void setup() {		
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.c_blue));
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);

		mRectF = new RectF();
		mImageRectF = new RectF();
		
		mImagePaint = new Paint();
		mImagePaint.setAntiAlias(true);
	}

	/**
	 * The ImageView drawing is not called, so the icon appears only through the shader. The arc
	 * starts at 270 degrees, the top, and sweeps clockwise as a filled wedge.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		loadBitmap();

		// draw the progress
		if (mProgress > 0) canvas.drawArc(mRectF, 270, mProgress, true, mPaint);
		
		// draw the resting icon centered in the view
		if (mImage != null) {
			mImagePaint.setShader(mShader);
			// When the bitmap is larger than the view the difference is negative, which still
			// centers it.
			float dx = mViewWidth - mImage.getWidth();
            float dy = mViewHeight - mImage.getHeight();

            canvas.translate(dx / 2.0f, dy / 2.0f);
			// The rect starts at the translated origin, so the shader anchored at 0,0 lines up
			// with the bitmap.
			mImageRectF.set(0, 0, mImage.getWidth(), mImage.getHeight());
			canvas.drawRect(mImageRectF, mImagePaint);
		}

	}

	/**
	 * Only EXACTLY specs set the size; otherwise the last size is kept, starting at 0, so
	 * wrap_content stays empty until an exact size arrives.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec, widthMeasureSpec);
		
		mViewWidth = measuredWidth;
		mViewHeight = measuredHeight;

		setMeasuredDimension(measuredWidth, measuredHeight);

		// The arc fills the whole view, so a non-square view draws an oval wedge.
		mRectF.set(0, 0, mViewWidth, mViewHeight);
	}

	/**
	 * Use the exact width if given, otherwise keep the previous one
	 * @param measureSpec
	 * @return the width to use
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = mViewWidth;
		}

		return result;
	}
	
	/**
	 * Use the exact height if given, otherwise keep the previous one
	 * @param measureSpecHeight
	 * @param measureSpecWidth
	 * @return the height to use
	 */
	private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpecHeight);
		int specSize = MeasureSpec.getSize(measureSpecHeight);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = mViewHeight;
		}

		return result;
	}	

}
