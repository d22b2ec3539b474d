/*
 * Builds ready-to-start Android AnimationSets that move a view on or off the screen while also
 * applying a 3D rotation, plus a scale in the bottom-up case. Each method reads the current
 * display size from the WindowManager and builds a TranslateAnimation in absolute pixels from that
 * size. It pairs that with a Rotate3DAnimationY or Rotate3DAnimationX that receives half of the
 * given centre values, then gives the whole set one duration. Nothing is cached, so every call
 * returns a new set sized to the display as it is at that moment.
 */
package com.cyvevik.animationutils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.cyvevik.apputils.AppUtilMethods;

public class AppAnimationUtil {


    /**
     * Slides in from past the right edge: on a 1080x1920 display the view starts at x = 1080 plus
     * dpToPx(30) and y = 960, then moves to its own position (0,0) over 600 ms.
     */
    public static AnimationSet leftIn3DAnimation(Context mContext, final float centerX, final float centerY) {

        // Passing true makes the children share the set's interpolator, so the LinearInterpolator
        // set below drives both the rotation and the move.
        AnimationSet animationSet = new AnimationSet(true);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        Animation translateAnimation = new TranslateAnimation(dm.widthPixels + AppUtilMethods.dpToPx(mContext, 30), 0, dm.heightPixels / 2, 0);
        Rotate3DAnimationY rotate3dAnimationLeftIn = new Rotate3DAnimationY(-30, 0, centerX / 2, centerY / 2, 300, false);
        animationSet.addAnimation(rotate3dAnimationLeftIn);
        animationSet.addAnimation(translateAnimation);
        animationSet.setInterpolator(new LinearInterpolator());
        // AnimationSet pushes its duration down to every child, which overrides any duration the
        // children were built with.
        animationSet.setDuration(600);

        return animationSet;
    }


    /**
     * Moves the view from its place to x = -2 × width and y = half the height, for example (-2160,
     * 960) on a 1080x1920 display, over 1000 ms, so it exits past the left edge.
     */
    public static AnimationSet leftOut3DAnimation(Context mContext, final float centerX, final float centerY) {

        AnimationSet animationSet = new AnimationSet(true);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        Log.e("width complete===>" + (-dm.widthPixels - centerX), "height===>" + dm.heightPixels);
        Log.e("width===>" + centerX, "height===>" + centerY);
        Animation translateAnimation = new TranslateAnimation(0, -(dm.widthPixels * 2), 0, dm.heightPixels / 2);
        Rotate3DAnimationY rotate3dAnimationLeftOut = new Rotate3DAnimationY(0, 20, centerX / 2, centerY / 2, 0, false);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(rotate3dAnimationLeftOut);
        animationSet.setDuration(1000);
        return animationSet;

    }


    public static AnimationSet rightIn3DAnimation(Context mContext, final float centerX, final float centerY) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        AnimationSet animationSet = new AnimationSet(true);
        // The start x is the negation of (int)(1.7 × width) minus dpToPx(30). For width 1080 that
        // is -(1836 - px), so the view starts left of the screen and travels to 0.
        Animation translateAnimation = new TranslateAnimation(-((int) (1.7 * dm.widthPixels) - AppUtilMethods.dpToPx(mContext, 30)), 0, dm.heightPixels / 2, 0);
        Rotate3DAnimationY rotate3dAnimationRightIn = new Rotate3DAnimationY(20, 0, centerX / 2, centerY / 2, 500, false);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(rotate3dAnimationRightIn);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setDuration(600);
        return animationSet;

    }

    public static AnimationSet rightOut3DAnimation(Context mContext, final float centerX, final float centerY) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        AnimationSet animationSet = new AnimationSet(true);
        // The end x is twice the width plus dpToPx(30), and y drops by half the height, so the
        // view exits past the right edge within 1000 ms.
        Animation translateAnimation = new TranslateAnimation(0, (dm.widthPixels * 2) + AppUtilMethods.dpToPx(mContext, 30), 0, dm.heightPixels / 2);
        Rotate3DAnimationY rotate3dAnimationRightOut = new Rotate3DAnimationY(0, -20, centerX / 2, centerY / 2, 0, true);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(rotate3dAnimationRightOut);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setDuration(1000);

        return animationSet;
    }


    /**
     * Rises from one full display height below its place while it grows from half to full size.
     * Unlike the other four methods, this one sets no interpolator on the set.
     */
    public static AnimationSet bottomUp3DAnimation(Context mContext, final float centerX, final float centerY) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        AnimationSet animationSet = new AnimationSet(true);
        Animation translateAnimation = new TranslateAnimation(0, 0, dm.heightPixels, 0);
        // RELATIVE_TO_PARENT with 0.5 places the scale pivot at the centre of the parent, not the
        // centre of the view.
        Animation scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_PARENT, .5f, Animation.RELATIVE_TO_PARENT, .5f);
        Rotate3DAnimationX rotate3dAnimationBottomUp = new Rotate3DAnimationX(30, 0, centerX / 2, centerY / 2, 300, false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(rotate3dAnimationBottomUp);
        animationSet.setDuration(1000);
        return animationSet;
    }
}
