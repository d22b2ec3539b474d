package com.cyvevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose content is clipped to a square with rounded corners. The scale type and
 * drawing are the ImageView's own.
 */
public class RoundedSquareImageViewWithoutBorder extends ImageView {

	private Path mClipPath;
	private RectF mRectF;
	private float mCornerRadius;

	public RoundedSquareImageViewWithoutBorder(Context context, AttributeSet attrs) {
		super(context, attrs);

		mClipPath = new Path();
		mRectF = new RectF();
		// 6 dp corners
		mCornerRadius = 6 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRectF.set(0, 0, w, h);
		mClipPath.reset();
		mClipPath.addRoundRect(mRectF, mCornerRadius, mCornerRadius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}

}
