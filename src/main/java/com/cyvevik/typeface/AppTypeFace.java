/*
 * Loads the app's custom fonts from the assets folder on first request and caches each one behind
 * a single shared instance. getAppTypeface creates that instance lazily. Callers fetch the
 * instance and then call one getter per font; each getter builds its Typeface once and returns the
 * same object afterwards.
 */
package com.cyvevik.typeface;

import android.content.Context;
import android.graphics.Typeface;

public class AppTypeFace {
	
	/**
	 * Shared instance, set by getAppTypeface on its first call. It keeps that first context for
	 * all later font loads.
	 */
	public static AppTypeFace sAppTypeface;
	
	private Typeface mFaceHelveticaNeue;
	private Typeface mFaceHelveticaNeueMedium;
	private Typeface mFaceHelveticaNeueBold;
	
	private Typeface mFaceProximaNovaRegular;
	private Typeface mFaceProximaNovaSemiBold;
	private Typeface mFaceProximaNovaBold;
	
	private Context mContext;

	private AppTypeFace(Context context) {
		if (mContext == null)
			mContext = context;
	}

	/**
	 * Once the instance exists, later calls ignore their context argument.
	 */
	public static AppTypeFace getAppTypeface(Context context) {
		if (sAppTypeface == null)
			sAppTypeface = new AppTypeFace(context);
		return sAppTypeface;
	}
	
	/**
	 * Every getter follows this pattern: a null field means the font is not loaded yet, so the
	 * asset is read once and stored, and later calls return the cached Typeface.
	 */
	public Typeface getTypeFaceHelveticaNeue(){
		if (mFaceHelveticaNeue == null)
			mFaceHelveticaNeue = Typeface.createFromAsset(
					mContext.getAssets(), "fonts/helvetica_neue.ttf");
		return mFaceHelveticaNeue;		
	}
	
	public Typeface getTypeFaceHelveticaNeueMedium(){
		if (mFaceHelveticaNeueMedium == null)
			mFaceHelveticaNeueMedium = Typeface.createFromAsset(
					mContext.getAssets(), "fonts/helvetica_neue_medium.ttf");
		return mFaceHelveticaNeueMedium;		
	}
	
	public Typeface getTypeFaceHelveticaNeueBold(){
		if (mFaceHelveticaNeueBold == null)
			mFaceHelveticaNeueBold = Typeface.createFromAsset(
					mContext.getAssets(), "fonts/helvetica_neue_bold.ttf");
		return mFaceHelveticaNeueBold;		
	}
	
	
	public Typeface getTypeFaceProximaNovaRegular(){
		if (mFaceProximaNovaRegular == null)
			mFaceProximaNovaRegular = Typeface.createFromAsset(
					mContext.getAssets(), "fonts/proxima_nova-regular.ttf");
		return mFaceProximaNovaRegular;		
	}
	
	public Typeface getTypeFaceProximaNovaSemiBold(){
		if (mFaceProximaNovaSemiBold == null)
			mFaceProximaNovaSemiBold = Typeface.createFromAsset(
					mContext.getAssets(), "fonts/proxima_nova_semi_bold.ttf");
		return mFaceProximaNovaSemiBold;		
	}
	
	public Typeface getTypeFaceProximaNovaBold(){
		if (mFaceProximaNovaBold == null)
			mFaceProximaNovaBold = Typeface.createFromAsset(
					mContext.getAssets(), "fonts/proxima_nova_bold.ttf");
		return mFaceProximaNovaBold;		
	}
	
	
	
	
}
