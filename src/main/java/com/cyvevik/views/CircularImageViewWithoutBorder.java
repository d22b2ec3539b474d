package com.cyvevik.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that draws its image cropped to a circle. Without an image it draws a filled circle
 * in the colour given to setDrawParameter, with the letter in the middle.
 */
public class CircularImageViewWithoutBorder extends ImageView {

	/**
	 * Width of the ring around the circle, 0 for none
	 */
	protected float mBorderWidth = 0;

	/**
	 * Paint of the ring
	 */
	protected Paint mBorderPaint;

	private Paint mImagePaint;
	private Paint mFillPaint;
	private Paint mTextPaint;

	/**
	 * Placeholder colour and letter; the letter may be null
	 */
	private int mColor;
	private String mLetter;

	/**
	 * The drawable and bitmap the shader was made from, so it is rebuilt only when the image
	 * changes (ImageView reuses one BitmapDrawable for setImageBitmap)
	 */
	private Drawable mShaderDrawable;
	private Bitmap mBitmap;
	private BitmapShader mShader;
	private Matrix mShaderMatrix;

	public CircularImageViewWithoutBorder(Context context, AttributeSet attrs) {
		super(context, attrs);

		setup();
	}

	private void setup() {
		mImagePaint = new Paint();
		mImagePaint.setAntiAlias(true);

		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setStyle(Paint.Style.FILL);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);

		mShaderMatrix = new Matrix();
	}

	/**
	 * Sets the placeholder shown while there is no image.
	 * @param color fill colour of the circle
	 * @param letter text in the middle, may be null
	 * @param textSize text size in pixels
	 */
	public void setDrawParameter(int color, String letter, float textSize) {
		mColor = color;
		mLetter = letter;
		mTextPaint.setTextSize(textSize);
		invalidate();
	}

	/**
	 * Another drawable type drawn into a bitmap of the view size
	 */
	private Bitmap drawToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	private void setShaderBitmap(Drawable drawable, Bitmap bitmap) {
		mShaderDrawable = drawable;
		mBitmap = bitmap;
		mShader = bitmap == null ? null
				: new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;
		float innerRadius = radius - mBorderWidth;

		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (drawable != mShaderDrawable || bitmap != mBitmap) {
				setShaderBitmap(drawable, bitmap);
			}
		} else if (drawable != mShaderDrawable || (mBitmap != null
				&& (mBitmap.getWidth() != width || mBitmap.getHeight() != height))) {
			setShaderBitmap(drawable, drawable == null ? null : drawToBitmap(drawable, width, height));
		}

		if (mShader != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
			// scale the bitmap to cover the circle and centre it
			float scale = Math.max(2 * innerRadius / mBitmap.getWidth(), 2 * innerRadius / mBitmap.getHeight());
			mShaderMatrix.setScale(scale, scale);
			mShaderMatrix.postTranslate(centerX - mBitmap.getWidth() * scale / 2f,
					centerY - mBitmap.getHeight() * scale / 2f);
			mShader.setLocalMatrix(mShaderMatrix);
			mImagePaint.setShader(mShader);
			canvas.drawCircle(centerX, centerY, innerRadius, mImagePaint);
		} else {
			mFillPaint.setColor(mColor);
			canvas.drawCircle(centerX, centerY, innerRadius, mFillPaint);
			if (mLetter != null) {
				// baseline so the letter sits in the vertical middle
				float textY = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
				canvas.drawText(mLetter, centerX, textY, mTextPaint);
			}
		}

		if (mBorderWidth > 0) {
			canvas.drawCircle(centerX, centerY, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

}
