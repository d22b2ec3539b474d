package com.cyvevik.animationutils;

import android.graphics.Camera;

/**
 * Rotates a view around the Y axis through the given centre, with a Z translation for depth.
 * Not reversed, the view comes forward from depthZ to 0; reversed, it goes back from 0 to depthZ.
 */
public class Rotate3DAnimationY extends Rotate3DAnimationX {

	public Rotate3DAnimationY(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		super(fromDegrees, toDegrees, centerX, centerY, depthZ, reverse);
	}

	@Override
	protected void rotate(Camera camera, float degrees) {
		camera.rotateY(degrees);
	}
}
