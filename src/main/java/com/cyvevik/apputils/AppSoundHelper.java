/*
 * Plays short feedback sounds through a lazily created singleton that loads two asset clips into a
 * SoundPool and chooses between sound and vibration by ringer mode. The public key constants are
 * mapped to pool sound IDs through a sparse array filled by initPool.
 */
package com.cyvevik.apputils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.SparseIntArray;

public class AppSoundHelper {

	public static final int MESSAGE_SEND = 1;
	public static final int MESSAGE_RECEIVE = 2;
	public static final int UNLOCK_STREAK_SOUND = 3;
	
	private static AppSoundHelper sAppSoundHelper;
	private SoundPool mSoundPool;
	/**
	 * Maps MESSAGE_SEND and MESSAGE_RECEIVE to the IDs returned by SoundPool.load.
	 */
	private SparseIntArray mSoundPoolSparseArray = new SparseIntArray();
	private AudioManager mAudioManager;
	private Context mContext;
	
	private AppSoundHelper(Context context) {
		this.mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		initPool();		
	}
	
	/**
	 * The first caller's context is stored; contexts passed on later calls are ignored.
	 */
	public static AppSoundHelper getInstance(Context context) {
		if ( sAppSoundHelper == null) {
			sAppSoundHelper = new AppSoundHelper(context);			
		}
		return sAppSoundHelper;
	}

	/**
	 * The pool allows 3 simultaneous streams on the music stream. Any failure is printed, which
	 * can leave only some clips loaded while mSoundPool is already non-null.
	 */
	public void initPool() {
		try {
			mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC,0);
			AssetFileDescriptor asset = null;
			asset = mContext.getAssets().openFd("audio/every_click.wav");
			int id = mSoundPool.load(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength(), 1 );
			mSoundPoolSparseArray.put(MESSAGE_SEND, id);
			asset.close();
			
			asset = mContext.getAssets().openFd("audio/silver_drop.wav");
			id = mSoundPool.load(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength(), 1 );
			mSoundPoolSparseArray.put(MESSAGE_RECEIVE, id);
			asset.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * In vibrate mode it vibrates for 200 ms and returns -1. In normal mode it plays at the
	 * music-stream ratio, e.g. 7 of 15 gives about 0.47 on both channels, and returns the stream
	 * ID. Silent mode returns -1.
	 */
	public int playSound(int keySound) {
		
		if(mSoundPool == null)
			initPool();
		if(mSoundPool != null) {
			int ringerMode = mAudioManager.getRingerMode();
			if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(200);
			}
			if(ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// SoundPool takes 0..1, so the stream's index is scaled by its maximum.
				float volume = streamVolumeCurrent / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Priority 1, no looping, normal playback rate.
				return mSoundPool.play(mSoundPoolSparseArray.get(keySound), volume, volume,1, 0, 1f);	
			}
		}
		return -1;
	}
	
}
