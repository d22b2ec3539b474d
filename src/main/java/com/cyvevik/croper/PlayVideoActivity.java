package com.cyvevik.croper;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyvevik.R;

import java.io.File;

/**
 * Plays the local video file given in the "localFilePath" extra, full screen with the standard
 * controls. Finishes when playback completes, on an error or on back.
 */
public class PlayVideoActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String filePath = getIntent().getStringExtra("localFilePath");
		if (filePath == null || !new File(filePath).exists()) {
			Toast.makeText(getApplicationContext(), R.string.err_file_has_been_removed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// no layout: a black frame with the video centred in it
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setBackgroundColor(0xFF000000);
		mVideoView = new VideoView(this);
		frameLayout.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(frameLayout);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mediaController);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setVideoPath(filePath);
		mVideoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null)
			mVideoView.pause();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(getApplicationContext(), R.string.err_video_not_played, Toast.LENGTH_SHORT).show();
		finish();
		// handled, so VideoView shows no dialog of its own
		return true;
	}
}
