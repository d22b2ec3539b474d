package com.cyvevik.animationutils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view around the Y axis through the given centre, with a Z translation for depth.
 * Not reversed, the view comes forward from depthZ to 0; reversed, it goes back from 0 to depthZ.
 */
public class Rotate3DAnimationY extends Animation {

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private Camera mCamera;

	public Rotate3DAnimationY(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();

		mCamera.save();
		if (mReverse) {
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		} else {
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		}
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// rotate around the centre instead of the top left corner
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}

}
