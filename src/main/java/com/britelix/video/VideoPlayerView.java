/*
 * Wraps one MediaPlayer at a time: open releases any previous one and starts asynchronous
 * preparation, and play and pause record the request in mbPlay. The prepared callback starts
 * playback if play came first. The surface holder reaches the player whenever both exist, in
 * whichever order they appear.
 */
package com.britelix.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a URL over Android's MediaPlayer. Status events go to OnVidePlayerListener: 10001 at the
 * end of the stream, 10002 on an error.
 */
public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback {
	public static final int STATUS_END = 10001;
	public static final int STATUS_ERROR = 10002;

	public interface OnVidePlayerListener {
		public void onStatus(int iEvent, long iParameter);
	}

	private MediaPlayer mPlayer;
	private OnVidePlayerListener mListener;
	private SurfaceHolder mHolder;
	private boolean mbLoop = false;
	private boolean mbPrepared = false;
	/**
	 * Set by play and cleared by pause, close, completion and errors; isPlay reports this request,
	 * not whether MediaPlayer is actually playing.
	 */
	private boolean mbPlay = false;

	public VideoPlayerView(Context context) {
		super(context);
	}

	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param loop play the stream again when it ends
	 */
	public void initVideoView(boolean loop) {
		mbLoop = loop;
		// Until this is called the holder callback is not registered, so the player never gets a
		// display.
		getHolder().addCallback(this);
	}

	public void setOnVidePlayerListener(OnVidePlayerListener listener) {
		mListener = listener;
	}

	/**
	 * Opens url; playback starts with play(). options are the native player's settings
	 * ("key=value;..."), which MediaPlayer does not need.
	 */
	public boolean open(String url, String options) {
		close();
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setLooping(mbLoop);
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mbPrepared = true;
					if (mbPlay) mp.start();
				}
			});
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mbPlay = false;
					if (mListener != null) mListener.onStatus(STATUS_END, 0);
				}
			});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mbPlay = false;
					if (mListener != null) mListener.onStatus(STATUS_ERROR, what);
					// Returning true marks the error handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			mPlayer.setDataSource(url);
			// If the surface already exists it is attached now; otherwise surfaceCreated attaches
			// it later.
			if (mHolder != null) mPlayer.setDisplay(mHolder);
			mPlayer.prepareAsync();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed setup releases the half-built player and resets the flags.
			close();
		}
		return false;
	}

	public void play() {
		if (mPlayer == null) return;
		mbPlay = true;
		// Before preparation only the flag is set; onPrepared then starts the player.
		if (mbPrepared) mPlayer.start();
	}

	public void pause() {
		if (mPlayer == null) return;
		mbPlay = false;
		if (mbPrepared && mPlayer.isPlaying()) mPlayer.pause();
	}

	public boolean isPlay() {
		return mbPlay;
	}

	public void close() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mbPrepared = false;
		mbPlay = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mPlayer != null) mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		// The display is detached as the surface goes away; the player itself stays open.
		if (mPlayer != null) mPlayer.setDisplay(null);
	}
}
