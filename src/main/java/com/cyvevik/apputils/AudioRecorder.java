/*
 * Records microphone audio to a timestamped file in the app's sent-audio cache directory and plays
 * back the current file through one shared instance. startRecording picks a new path in mFileName,
 * which startPlaying and deleteRecoding then use; setmFileName can point them at another file.
 * Duration is kept in seconds: stopRecording measures it by wall clock and startPlaying reads it
 * from the player. currentState is only stored and returned for callers using the AUDIO_*
 * constants. Recorder and player are freed by stopRecording, stopPlaying, release or onPause.
 */
package com.cyvevik.apputils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.downloadmanager.FileUploadDownloadManagerUtils;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

	public static final int AUDIO_FRESH = 0;
	public static final int AUDIO_RECORDING = 1;
	public static final int AUDIO_PLAYING = 2;
	public static final int AUDIO_STOPPED = 3;
	public static final int AUDIO_RECORDED = 4;
	public static final int AUDIO_PAUSED = 5;
    
	public static AudioRecorder sAudioRecord = null;
	
	private String mFileName = null;
	private MediaRecorder mRecorder = null;	
	private MediaPlayer mPlayer = null;
	/**
	 * Wall-clock milliseconds taken just before the recorder starts; stopRecording subtracts it.
	 */
	private long mStartTime;
	
	/**
	 * No method in this class changes it apart from the setter.
	 */
	private int currentState = AUDIO_FRESH;
	private int mFileDuration;
	private Context mContext;
	
	
	private AudioRecorder(Context c)
    {
		mContext = c;
    }
	
	 /**
	  * mFileName must name a readable file; prepare runs synchronously, so a failure surfaces here
	  * as IOException.
	  */
	 public void startPlaying() {
		 
		mPlayer = new MediaPlayer();
		try 
        {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            // In seconds, as stopRecording stores it.
            mFileDuration = mPlayer.getDuration() / 1000;
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					
				}
			});
            
        } catch (IOException e) {
            // The file can't be played: no unprepared player is kept.
            Log.e("AudioRecorder", "cannot play " + mFileName + ": " + e);
            mPlayer.release();
            mPlayer = null;
        }
		 
	    }
	 
	 /**
	  * Any exception is swallowed, including when mPlayer is null after a failed startPlaying or
	  * after stopPlaying.
	  */
	 public void Resume()
	 {
		 try
		 {
			 mPlayer.start();			
		 }
		 catch(Exception e)
		 {
			 
		 }
		 
		 
	 }
	 
	 public void Pause()
	 {
		 try
		 {
			 mPlayer.pause();
		 }
		 catch(Exception e)
		 {
			 
		 }
		 
	 }
	

	/**
	 * A second call does nothing, since mPlayer is already null.
	 */
	public void stopPlaying() {
		
		if(mPlayer!=null)
		{
		mPlayer.reset();
		mPlayer.release();
		mPlayer = null;
		}
	   }
		/**
		 * Each call chooses a new file name, replacing the previous path in mFileName. The setters
		 * run in the order MediaRecorder requires: source, format, output file, encoder, then
		 * prepare. Returns false with mRecorder null when prepare fails.
		 */
		public boolean startRecording() {
		
			creatNewFileName();
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setOutputFile(mFileName);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setMaxDuration(AppConstants.MAX_AUDIO_DURATION_MILLIS);		
			
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {						
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					Log.e("ON error media recorder", "On error media recorder");					
				}
			});
			
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					Log.e("ON Info media recorder", "On Info media recorder");
					
				}
			});
			
			
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				// The recorder was never started, so it is released without stop()
				mRecorder.release();
				mRecorder = null;
				return false;
			}
			
			mStartTime = System.currentTimeMillis();
			mRecorder.start();
			
			return true;
	}
		
		

	public void stopRecording() {
		if(mRecorder!=null)
		{
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Thrown when no audio was captured yet (stopped right after start) or capture already
			// ended at the 30 s limit; the recorder is still reset and released below.
			Log.e("AudioRecorder", "stop failed: " + e);
		}
		long end = System.currentTimeMillis();
		// The cast comes before the division, so 4500 ms becomes 4500 / 1000 = 4 seconds,
		// truncated.
		setmFileDuration((int)(end-mStartTime)/1000);
		mRecorder.reset();
		mRecorder.release();
		mRecorder = null;
		}
	
	}
	
	/**
	 * True from a successful startRecording until stopRecording, onPause or release clears the
	 * recorder.
	 */
	public boolean isRecording()
	{
		return mRecorder!=null;
	}

	

	public static AudioRecorder getInstance(Context currentContext) {
		
		if (sAudioRecord == null) {
			sAudioRecord = new AudioRecorder(currentContext);			
		}
		return sAudioRecord;
	}
	
	private void creatNewFileName() {
		mFileName = FileUploadDownloadManagerUtils.getCacheDir(mContext, AppConstants.MT_AUDIO, AppConstants.CT_SENT)+"/"+System.currentTimeMillis()+".mp3";
		
	}
	
	/**
	 * Releases without stop or reset and leaves mFileDuration unchanged.
	 */
	public void onPause() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public int getCurrentState() {
		return currentState;
	}

	public void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	public String getmFileName() {
		return mFileName;
	}
	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public int getmFileDuration() {
		return mFileDuration;
	}

	public void setmFileDuration(int mFileDuration) {
		this.mFileDuration = mFileDuration;
	}
	
	public  void release()
	{
		stopRecording();
		stopPlaying();	
		
	}
	
	/**
	 * Removes the file but keeps mFileName pointing at it.
	 */
	public void deleteRecoding()
	{
		if(mFileName!=null)
		{
			File file = new File(mFileName);
			if(file.exists())
			{
				file.delete();
			}
		}
	}

}
