/*
 * Plays back stored files from the car camera device: the intent supplies a file mode, '&'-joined
 * lists of names and ids, and the id to start with, and the activity shows video through a GL view
 * while streaming PCM audio from the device into an AudioTrack. Buttons change mCurFileId or speed
 * state and send commands through UCamDevice. The device reports total and seek times through the
 * media callback, which feeds the activity's handler. That handler runs a once-a-second progress
 * tick, a close path that resets all playback state, and the speed label. Audio is pumped on its
 * own HandlerThread, which startAudio creates lazily and destoryAudio tears down.
 */
package com.britelix.carcamera.server;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britelix.carcamera.ucamservice.Log;
import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.ucamservice.UCamGLView;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

public class FileReplayActivity extends Activity implements UCamDevice.UCamDevcieMediaCallback, View.OnClickListener {
	/**
	 * The name and id extras are single strings joined with '&' and are split into parallel
	 * arrays, so the name at index i belongs to the id at index i.
	 */
	public static final String EXTRA_FILEMODE="extra_filemode";
	public static final String EXTRA_FILE_NAME_LIST="extra_file_name_list";
	public static final String EXTRA_FILE_ID_LIST="extra_file_id_list";
	/**
	 * The current id must parse as an int, because palyCurFile passes it through Integer.parseInt.
	 */
	public static final String EXTRA_CURRENT_FILE_ID="extra_current_file_id";
	private static final String TAG="Hz-server";
	private static boolean DEBUG=false;
	/**
	 * What codes for mHandler; the tick and close paths reschedule and cancel each other by these
	 * values.
	 */
	private final int HANDEL_GET_AUDIO_INFO=0x01;
	private final int HANDEL_UPDATE_PROGRESS=0x02;
	private final int HANDEL_UPDATE_CLOSEAUDIO=0x03;
	private final int HANDEL_UPDATE_SPEEDMODE=0x04;
	private UCamCoreService mCoreServices=null;
	private UCamGLView mCamGLView;
	/**
	 * -1 means the extra was absent, and onCreate then calls finish().
	 */
	private int mFileMode=-1;
	private TextView mFileNameTextView;
	/**
	 * findCurrentIndexByLists searches only the id list and uses its index on this name list, so
	 * this list needs at least as many entries.
	 */
	private String[] mFileNameList;
	private String[] mFileIdList;
	private String mCurFileId=null;
	
	private View mProgressCtrl;
	
	private ImageView mPreBtn;
	private ImageView mNextBtn;
	private ImageView mPlayPauseBtn;
	private ImageView mFfBtn;
	private ImageView mFbBtn;
	
	
	private TextView mSpeedTextView;
	/**
	 * Speed step from 0 to 2, paired with mSpeedMode: 0 is normal play, 1 is fast forward and 2 is
	 * rewind, matching the labels chosen in the handler.
	 */
	private int mCurSpeed=0;
	private int mSpeedMode=0;
	private TextView mCurTimeView;
	private TextView mTotalTimeView;
	private SeekBar mSeekBar;
	/**
	 * Both are in seconds: the tick adds one per 1000 ms, and the device callbacks pass seconds.
	 */
	private int mCurTime;
	private int mTotalTime;
	
	
	private AudioManager mAudioManager;
	/**
	 * Cleared by the close path; the seek bar ignores drags while it is false.
	 */
	private boolean mbPlaying=false;
	private ServiceConnection mSConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d(TAG, "FileReplayActivity onServiceConnected");
			mCoreServices = ((UCamCoreService.UCamCoreBinder)binder).getService();
			if (mCoreServices == null) {
				return;
			}
			mCoreServices.hideFloatWindow();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "FileReplayActivity onServiceDisconnected");
			if (mCoreServices != null) {
				mCoreServices = null;
			}
			// Losing the service closes replay, since the device commands rely on it being up.
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DisplayMetrics dm=getResources().getDisplayMetrics();
		 Window window = getWindow();
	        WindowManager.LayoutParams lp = window.getAttributes();
	        lp.screenBrightness = 1.0f;
	        	// In portrait the window is cut to a 16:9 box across the full width, for example
	        	// 1080 wide gives 9*1080/16 = 607 high after integer division.
	        	if(dm.heightPixels>dm.widthPixels)
	        	{
	        		lp.width=dm.widthPixels;
	        		lp.height=9*dm.widthPixels/16;
	        	}
	        window.setAttributes(lp);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filereplay);
		mAudioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		Intent intent=getIntent();
		if(intent!=null)
		{
			mFileMode=intent.getIntExtra(EXTRA_FILEMODE, -1);
			String filenames=intent.getStringExtra(EXTRA_FILE_NAME_LIST);
			String fileIds=intent.getStringExtra(EXTRA_FILE_ID_LIST);
			mCurFileId=intent.getStringExtra(EXTRA_CURRENT_FILE_ID);
			if(!TextUtils.isEmpty(filenames))
				mFileNameList=filenames.split("&");
			if(!TextUtils.isEmpty(fileIds))
				mFileIdList=fileIds.split("&");
			if(mFileNameList==null||mFileIdList==null||mFileNameList.length==0||mFileIdList.length==0)
				finish();
			if(mFileMode==-1)
				finish();
			UCamDevice.get().addActivity(this);
			ViewGroup parent=(ViewGroup)findViewById(R.id.replay_main);
			mCamGLView=new UCamGLView(this);
			// Index 0 puts the GL view behind every control already in the layout.
			parent.addView(mCamGLView, 0);
			parent.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int x=(int)event.getX();
					int y=(int)event.getY();
					View ctrlBar=findViewById(R.id.replay_ctrl_bar);
					Rect rect=new Rect();
					ctrlBar.getHitRect(rect);
					// Touches inside a visible control bar go through to its buttons, and any
					// other touch toggles the bar. The listener returns false either way and never
					// consumes the event.
					if(ctrlBar.getVisibility()==View.VISIBLE&&rect.contains(x, y))
						return false;
					else
					{
						if(ctrlBar.getVisibility()==View.VISIBLE)
							ctrlBar.setVisibility(View.GONE);
						else
							ctrlBar.setVisibility(View.VISIBLE);
					}
					return false;
				}
			});
			
			mPreBtn=(ImageView)findViewById(R.id.replay_pre_btn);
			mPreBtn.setOnClickListener(this);
			mNextBtn=(ImageView)findViewById(R.id.replay_next_btn);
			mNextBtn.setOnClickListener(this);
			mPlayPauseBtn=(ImageView)findViewById(R.id.replay_play_pause_btn);
			mPlayPauseBtn.setOnClickListener(this);
			mFfBtn=(ImageView)findViewById(R.id.replay_ff_btn);
			mFfBtn.setOnClickListener(this);
			mFbBtn=(ImageView)findViewById(R.id.replay_fb_btn);
			mFbBtn.setOnClickListener(this);
			findViewById(R.id.replay_back).setOnClickListener(this);
			mFileNameTextView=(TextView)findViewById(R.id.replay_file_text);
			mSpeedTextView=(TextView)findViewById(R.id.replay_speed_text);
			mCurTimeView=(TextView)findViewById(R.id.replay_curtime);
			mTotalTimeView=(TextView)findViewById(R.id.replay_totaltime);
			mSeekBar=(SeekBar)findViewById(R.id.replay_seekBar);
			mSeekBar.setMax(100);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(!mbPlaying)
						return;
					int seekPos=seekBar.getProgress();
					// Seeks are sent only between second 1 and three seconds before the end, for
					// example total 60 allows 1 to 57. Before the total is known mTotalTime is 0,
					// so every seek is dropped.
					if(seekPos<1||seekPos>mTotalTime-3)
						return;
					// seek to the chosen position
					UCamDevice.get().sendCmdData(48, seekPos);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});
			mProgressCtrl=findViewById(R.id.replay_progress_ctrl);
			// Image modes show a still picture, so progress, play and speed controls are hidden.
			if(mFileMode==UCamDevice.FILE_MODE_REAR_IMAGE||mFileMode==UCamDevice.FILE_MODE_FRONT_IMAGE)
			{// these file modes have no playback controls
				mProgressCtrl.setVisibility(View.GONE);
				mPlayPauseBtn.setVisibility(View.INVISIBLE);
				mFfBtn.setVisibility(View.INVISIBLE);
				mFbBtn.setVisibility(View.INVISIBLE);
				mSpeedTextView.setVisibility(View.INVISIBLE);
			}
			bindService(new Intent(getApplicationContext(), UCamCoreService.class), mSConn, Context.BIND_AUTO_CREATE);
		}
		else
			finish();
	}
	@Override
	protected void onDestroy() {
		// Pending handler work is dropped before unbinding, so no queued tick or close touches
		// views or the device after teardown.
		mHandler.removeMessages(HANDEL_GET_AUDIO_INFO);
		mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
		mHandler.removeMessages(HANDEL_UPDATE_CLOSEAUDIO);
		mHandler.removeMessages(HANDEL_UPDATE_SPEEDMODE);
		unbindService(mSConn);
		mCoreServices=null;
		destoryAudio();
		super.onDestroy();
		UCamDevice.get().removeActivity(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		abandonFocus();
		mCamGLView.stopRender();
		UCamDevice.get().setMediaCallback(null);
		// The close is posted rather than run here, so it happens on the next handler pass; it
		// stops device playback and audio and resets the progress display.
		mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
	}
	@Override
	protected void onResume() {
		super.onResume();
		requestFocus();
		mCamGLView.startRender();
		UCamDevice.get().setMediaCallback(this);
		// Each resume restarts the current file from its beginning with normal speed.
		palyCurFile();
	}
	@Override
	public void onClick(View view) {
		int keyid=view.getId();
		switch(keyid)
		{
		case R.id.replay_back:
			onBackPressed();
			break;
		case R.id.replay_pre_btn:
			if(mFileIdList!=null)
			{
				// Previous wraps around: with three ids, index 0 goes to 2. An id that is not
				// found counts as index 0.
				int findIndex=findCurrentIndexByLists();
				if(findIndex==0)
					findIndex=mFileIdList.length-1;
				else
					findIndex-=1;
				mCurFileId=mFileIdList[findIndex];
				palyCurFile();
			}
			break;
		case R.id.replay_next_btn:
			if(mFileIdList!=null)
			{
				int findIndex=findCurrentIndexByLists();
				if(findIndex==mFileIdList.length-1)
					findIndex=0;
				else
					findIndex+=1;
				mCurFileId=mFileIdList[findIndex];
				palyCurFile();
			}
			break;
		case R.id.replay_play_pause_btn:
			// When no audio is playing, the button restarts the current file instead of toggling.
			if(!isPlayAudio())
			{
				//要打开视频
				palyCurFile();
				break;
			}
			mbPlaying=!mbPlaying;
			// toggle play/pause on the device
			UCamDevice.get().sendCmdData(7, 0);
			if(mbPlaying)
			{
				mPlayPauseBtn.setImageResource(R.drawable.ic_bt_pause);
				mHandler.sendEmptyMessage(HANDEL_UPDATE_PROGRESS);
			}
			else
			{
				mPlayPauseBtn.setImageResource(R.drawable.ic_bt_play);
				mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
				
			}
			break;
		case R.id.replay_ff_btn:
			if(!isPlayAudio())
				break;
			// Fast forward while rewinding first slows the rewind: rewind speed 2 becomes forward
			// mode at speed 1, and rewind 1 becomes normal play. Otherwise the speed climbs 1, 2
			// and then wraps to 0, normal play.
			if(mSpeedMode==2)			
			{
				mSpeedMode=1;
				mCurSpeed--;
				if(mCurSpeed==0)
					mSpeedMode=0;
			}
			else
			{
				mSpeedMode=1;
				mCurSpeed++;
				if(mCurSpeed>=3)
				{
					mCurSpeed=0;
					mSpeedMode=0;
				}
			}
			UCamDevice.get().sendCmdData(30, mCurSpeed);
			mHandler.removeMessages(HANDEL_UPDATE_SPEEDMODE);
			mHandler.sendEmptyMessage(HANDEL_UPDATE_SPEEDMODE);
			break;
		case R.id.replay_fb_btn:
			if(!isPlayAudio())
				break;
			// Mirror of fast forward: a press while in mode 1 lowers the speed, and otherwise the
			// rewind speed climbs 1, 2 and wraps to 0.
			if(mSpeedMode==1)			
			{
				mSpeedMode=2;
				mCurSpeed--;
				if(mCurSpeed==0)
					mSpeedMode=0;
			}
			else
			{
				mSpeedMode=2;
				mCurSpeed++;
				if(mCurSpeed>=3)
				{
					mCurSpeed=0;
					mSpeedMode=0;
				}
			}
			UCamDevice.get().sendCmdData(31, mCurSpeed);
			mHandler.removeMessages(HANDEL_UPDATE_SPEEDMODE);
			mHandler.sendEmptyMessage(HANDEL_UPDATE_SPEEDMODE);
			break;
		}
	}
	
	/**
	 * Linear search of the id list; returns 0 both when the id is at the front and when it is
	 * absent. The list must not be null.
	 */
	private int findCurrentIndexByLists()
	{
		if(mFileIdList.length>0)
		{
			for(int i=0;i<mFileIdList.length;i++)
			{
				if(mFileIdList[i].equals(mCurFileId))
					return i;
			}
		}
		return 0;
	}
	/**
	 * Resets speed and time before each play, so a new file always starts at normal speed from
	 * zero. Only video modes mark playback as running, start audio and request media info one
	 * second later, after the play command has gone out.
	 */
	private void palyCurFile()
	{
		if(TextUtils.isEmpty(mCurFileId))
			return;
		mCurSpeed=0;
		mSpeedMode=0;
		mCurTime=0;
		mTotalTime=0;
		int findIndex=findCurrentIndexByLists();
		mFileNameTextView.setText(mFileNameList[findIndex]);
		int fileid=Integer.parseInt(mCurFileId);
		// ask the device to play the selected file
		UCamDevice.get().sendFileCmd(mFileMode, 6, fileid,null, false);
		if(mFileMode==UCamDevice.FILE_MODE_FRONT_VIDEO||mFileMode==UCamDevice.FILE_MODE_REAR_VIDEO)
		{
			mPlayPauseBtn.setImageResource(R.drawable.ic_bt_pause);
			mHandler.sendEmptyMessageDelayed(HANDEL_GET_AUDIO_INFO, 1000);
			mbPlaying=true;
			startAudio();
			
		}
	}
	/**
	 * Created on the thread that builds the activity, so every case updates views from that
	 * thread.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case HANDEL_GET_AUDIO_INFO:
				// request media info from the device and refresh the speed label
				UCamDevice.get().sendCmdData(23, 0);
				mHandler.removeMessages(HANDEL_UPDATE_SPEEDMODE);
				mHandler.sendEmptyMessage(HANDEL_UPDATE_SPEEDMODE);
				break;
			case HANDEL_UPDATE_PROGRESS:
				// A positive arg1 comes from onUpdateAudioTotalTime and restarts timing at zero.
				// Empty messages carry arg1 0 and count as a tick, for example fast forward at
				// speed 2 adds 4 seconds per tick and rewind at speed 1 subtracts 2.
				if(msg.arg1>0)
				{
					mTotalTime=msg.arg1;
					mCurTime=0;
					mSeekBar.setMax(mTotalTime);
					mTotalTimeView.setText(UCamUtils.makeTimeString(FileReplayActivity.this, mTotalTime));
				}
				else
				{
					if(mSpeedMode==1)//快进
						mCurTime+=2*mCurSpeed;
					else if(mSpeedMode==2)//快退
						mCurTime-=2*mCurSpeed;
					else
						mCurTime+=1;
				}
				// Until a total arrives, ticks do not reschedule, so the chain stops and only a
				// new total message starts it again.
				if(mTotalTime>0)//确保拿到时间
				{
					if(DEBUG)
						Log.e(TAG, "update time "+mCurTime+"  "+mTotalTime);
					mCurTimeView.setText(UCamUtils.makeTimeString(FileReplayActivity.this, mCurTime));
					mSeekBar.setProgress(mCurTime);
					// Leaving the range from 0 to the total closes playback, for example rewinding
					// past zero or running past the end.
					if(mCurTime<=mTotalTime&&mCurTime>=0)
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_PROGRESS,1000);
					else
						mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
				}
				break;
			// Close path: stops the device and audio, zeroes the seek bar and both time labels,
			// and refreshes the speed label to hidden.
			case HANDEL_UPDATE_CLOSEAUDIO:
				mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
				mbPlaying=false;
				UCamDevice.get().sendCmdData(8, 0);
				stopAudio();
				mCurSpeed=0;
				mSpeedMode=0;
				mCurTime=0;
				mTotalTime=0;
				mSeekBar.setMax(mTotalTime);
				mSeekBar.setProgress(mCurTime);
				mTotalTimeView.setText(UCamUtils.makeTimeString(FileReplayActivity.this, mTotalTime));
				mCurTimeView.setText(UCamUtils.makeTimeString(FileReplayActivity.this, mCurTime));
				mPlayPauseBtn.setImageResource(R.drawable.ic_bt_play);
				mHandler.removeMessages(HANDEL_UPDATE_SPEEDMODE);
				mHandler.sendEmptyMessage(HANDEL_UPDATE_SPEEDMODE);
				break;
			case HANDEL_UPDATE_SPEEDMODE:
				if(mSpeedMode==1)
				{
					mSpeedTextView.setText(getResources().getString(R.string.replay_ff_text)+" "+mCurSpeed);
					mSpeedTextView.setVisibility(View.VISIBLE);
				}
				else if(mSpeedMode==2)
				{
					mSpeedTextView.setText(getResources().getString(R.string.replay_fb_text)+" "+mCurSpeed);
					mSpeedTextView.setVisibility(View.VISIBLE);
				}
				else
					mSpeedTextView.setVisibility(View.INVISIBLE);
				break;
			}
		}
		
	};
	@Override
	public void onUpdateAudioTotalTime(int second) {
		//update total time
		mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
		Message msg=Message.obtain();
		msg.what=HANDEL_UPDATE_PROGRESS;
		msg.arg1=second;
		mHandler.sendMessage(msg);
		
	}
	@Override
	public void onUpdateAudioSeekTime(int second) {
		//update seek time
		if(second<1000)
			mCurTime=second;
	}
	
	
	private AudioTrack mAudioTrack;
	/**
	 * 32000 Hz mono 16-bit PCM, which is 64000 bytes per second from the device buffer.
	 */
	private final int RATE = 32000;
	private int mAudioMinBufSize;
	private boolean mbInitAudio = false;
	private HandlerThread mAudioThread;
	private Handler mAudioHandler;
	/**
	 * On failure the track is released and the thread quit, leaving mbInitAudio false so the next
	 * startAudio tries again from scratch.
	 */
	private void InitAudio()
	{
		mAudioThread=new HandlerThread("GLAudioMyHandlerThread");
		mAudioThread.start();
		mAudioHandler = new Handler(mAudioThread.getLooper());
		mAudioMinBufSize = AudioTrack.getMinBufferSize(RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mAudioMinBufSize,
				AudioTrack.MODE_STREAM);
		if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			Log.e(TAG, "AudioTrack initialize fail !");
			mAudioTrack.release();
			mAudioThread.quit();
			mbInitAudio = false;
		} else {
			mbInitAudio = true;
		}
	}
	public void startAudio() {
		if (!mbInitAudio ) {
			InitAudio();
		}
		if (!mbInitAudio) {
			return;
		}
		
		// Clears queued device audio so a new file does not begin with sound left over from the
		// last one.
		UCamDevice.get().clearAudioBuffer();
		
		// The pump is posted only when the track starts from the stopped state, so one pump loop
		// runs at a time; from a paused state play() alone resumes.
		if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			mAudioTrack.play();
		} else {
			mAudioTrack.play();
			
			mAudioHandler.post(mAudioRunnable);
		}
		if(DEBUG)
			Log.d(TAG, "startAudio--------");
	}
	Runnable mAudioRunnable = new Runnable() {
		@Override
		public void run() {
			byte[] readByte;
			AudioTrack track = mAudioTrack;
			// Runs until stopAudio stops the track, polling every 10 ms when the device has no
			// data. It works on a local reference, so destoryAudio clearing the field does not
			// change the track this loop uses.
			while(track != null&& track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
			{
				readByte = UCamDevice.get().getAudioBuffer();
				if (readByte != null) {
					track.write(readByte, 0, readByte.length);
				}
				else
				{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if(DEBUG)
				Log.d(TAG, "finishAudio--------");
		}
	};
	
	public boolean isPlayAudio()
	{
		// Reports true before audio is set up, so image modes and a failed init still let the
		// speed buttons run.
		if(!mbInitAudio)
			return true;
		return mAudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING;
	}
	
	public void stopAudio() {
		if (!mbInitAudio) {
			return;
		}
		// Stopping the track makes a running pump leave its loop at the next check;
		// removeCallbacks drops a pump that was queued but has not started.
		mAudioTrack.stop();
		mAudioHandler.removeCallbacks(mAudioRunnable);
		if(DEBUG)
			Log.d(TAG, "stopAudio--------");
	}

	public void destoryAudio() {
		if (!mbInitAudio) {
			return;
		}
		// Stops before release so the pump thread exits its loop before the track is freed, then
		// clears all fields so a later startAudio builds a new track and thread.
		stopAudio();
		mAudioTrack.release();
		mAudioThread.quit();
		mbInitAudio = false;
		mAudioHandler=null;
		mAudioThread=null;
		mAudioTrack = null;
		if(DEBUG)
			Log.d(TAG, "destoryAudio--------");
	}
	
	
	/**
	 * Focus changes are ignored, but the same listener object must be passed to both request and
	 * abandon so they refer to the same focus request.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	public boolean abandonFocus() {
		try {
			// Returns true only when the abandon is granted; any exception is logged and reported
			// as false.
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
					.abandonAudioFocus(mAudioFocusChangeListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean requestFocus() {
		try {
      // Asks for lasting focus on the music stream, the same stream the AudioTrack plays on; any
      // exception is logged and reported as false.
      return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
          .requestAudioFocus(mAudioFocusChangeListener,
              AudioManager.STREAM_MUSIC,
              AudioManager.AUDIOFOCUS_GAIN);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
	}
	
}
