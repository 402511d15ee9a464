/*
 * Floating control panel for the camera service: it inflates a layout with a recording indicator,
 * maximize, close, snapshot and share buttons plus a progress bar, and sends clicks to the owning
 * UCamCoreService. All view changes go through mHandler, which runs on the Looper of the thread
 * that built the view; worker-thread results are posted back to it. A share starts a one-second
 * tick loop on the handler. The loop drives the progress bar, uploads at tick 11 in share mode 1
 * and resets the panel after tick 20. While a share runs, the share button stays disabled, and
 * that disabled state is what blocks a second share.
 */
package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.britelix.carcamera.server.ServerActivity;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.carcamera.utils.UCamWiFiManager;
import com.britelix.ucam_car.R;
import com.britelix.video.VideoManager;

public class FloatCtrlStatusView extends FrameLayout implements View.OnClickListener{
	
	private UCamCoreService mService;
	private ImageView mStatusAnimRec;
	private ImageView mCtrlMax;
	private ImageView mCtrlClose;
	private ImageView mCtrlTakePic;

	private ImageView mCtrlShareVideo;
	private ProgressBar mCtrlProgressBar;
	
	/**
	 * Message codes for mHandler; upload messages carry the tick count in arg1 and the share start
	 * time in milliseconds in obj.
	 */
	private static final int HANDEL_UPDATE_DEVICESTATUS = 1;
	private static final int HANDEL_UPDATEVERSION = 2;
	private static final int HANDEL_UPLOAD_VIDEO = 3;

	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDEL_UPDATE_DEVICESTATUS:
				// Checking isRunning first means repeated status updates don't restart the
				// animation. The indicator's drawable must be an AnimationDrawable or this cast
				// throws.
				if (UCamDevice.get().isRecord()) {
					AnimationDrawable mAnim = (AnimationDrawable)mStatusAnimRec.getDrawable();
					if (!mAnim.isRunning()) {
						mAnim.start();
						mStatusAnimRec.setVisibility(View.VISIBLE);
					}
				} else {
					AnimationDrawable mAnim = (AnimationDrawable)mStatusAnimRec.getDrawable();
					if (mAnim.isRunning()) {
						mAnim.stop();
						mStatusAnimRec.setVisibility(View.GONE);
					}
				}
				break;
			case HANDEL_UPDATEVERSION:
				break;
			case HANDEL_UPLOAD_VIDEO:
				// Ticks once per second; at tick 11 the recent clips (share mode 1) are uploaded, after tick 20 the progress is hidden
				if (msg.arg1 > 20) {
					mCtrlShareVideo.setEnabled(true);
					mCtrlProgressBar.setVisibility(View.GONE);
				} else if ((msg.arg1 == 11) && (mService != null) && (mService.getPreference().getShareRecordType() == 1)
						&& (!mService.uploadVideo((Long)msg.obj))) {
					Toast.makeText(mService, "上传失败！", Toast.LENGTH_SHORT).show();
					mCtrlShareVideo.setEnabled(true);
					mCtrlProgressBar.setVisibility(View.GONE);
				} else {
					// The progress shows the tick number, and the next tick follows 1000 ms later
					// with the same start time, so ticks 0 to 20 span about 20 seconds.
					mCtrlProgressBar.setProgress(msg.arg1);
					Message uMsg = Message.obtain();
					uMsg.what = HANDEL_UPLOAD_VIDEO;
					uMsg.arg1 = msg.arg1+1;
					uMsg.obj = msg.obj;
					mHandler.sendMessageDelayed(uMsg, 1000);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Only this constructor sets mService, and it does so after the chained constructors have
	 * already inflated the layout.
	 */
	public FloatCtrlStatusView(UCamCoreService context) {
		this(context, null);
		mService = context;
	}
	
	public FloatCtrlStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatCtrlStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onCreate();
	}

	/**
	 * Inflates float_ctrlstatus, adds it as the only child, and keeps references to the indicator,
	 * the buttons and the progress bar; the constructor calls it.
	 */
	public void onCreate(){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.float_ctrlstatus, null);
		addView(view);
		mStatusAnimRec = (ImageView)view.findViewById(R.id.status_animrec);
		
		mCtrlMax = (ImageView) view.findViewById(R.id.ctrl_maxwin);
		mCtrlMax.setOnClickListener(this);
		
		mCtrlClose = (ImageView) view.findViewById(R.id.ctrl_close);
		mCtrlClose.setOnClickListener(this);

		mCtrlTakePic = (ImageView) view.findViewById(R.id.ctrl_takepic);
		mCtrlTakePic.setOnClickListener(this);

		mCtrlShareVideo = (ImageView) view.findViewById(R.id.ctrl_sharevideo);
		mCtrlShareVideo.setOnClickListener(this);
		
		mCtrlProgressBar = (ProgressBar) view.findViewById(R.id.ctrl_progressbar);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ctrl_close:
			mService.hideFloatWindow();
			break;
		case R.id.ctrl_maxwin:
			mService.hideFloatWindow();
			// ServerActivity is started 300 ms after the floating window is hidden, through a
			// runnable posted on mHandler.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(mService, ServerActivity.class);
					intent.addFlags(0x10100000);
					mService.startActivity(intent);
				}
			}, 300);
			break;
		case R.id.ctrl_takepic:
			// A snapshot is taken only when the camera is started and the SD card is in the normal
			// state; otherwise the click is ignored without a message.
			if (UCamDevice.get().isStartedUcam() && (UCamDevice.get().getSDStatus() == UCamDevice.SD_STATE_NORMAL)) 
			{
				mService.takePicture();
				mService.play_pz();
			}
			break;
		case R.id.ctrl_sharevideo:
			// The share guards run in this order, and each one shows a toast and stops: no
			// network, missing video library, not logged in, more than 2 uploads counted, or a
			// mode-0 recording already running.
			if (!UCamWiFiManager.isNetworkAvailable(mService))
			{
				Toast.makeText(mService, R.string.user_upload_net_noused, Toast.LENGTH_SHORT).show();
				break;
			}
			if (!VideoManager.isExistLibVideo(mService))
			{
				if (VideoManager.bDownLoad)
					Toast.makeText(mService, R.string.settings_libvideo_nodata, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(mService, R.string.settings_libvideo_download, Toast.LENGTH_LONG).show();
				break;
			}
			if (!VideoManager.get().isInitVideo())
				VideoManager.get().loadLib(mService.getApplicationContext());
			UCamIniUtils uCamCfg = new UCamIniUtils(UCamUtils.getNetParamFile(mService));
			// A missing uname or utoken falls back to "1", and either value being "1" is treated
			// as not logged in.
			String sUser = (String)uCamCfg.get("sys", "uname", "1");
			String sToken = (String)uCamCfg.get("sys", "utoken", "1");
			if (("1".equals(sUser)) || ("1".equals(sToken)))
			{
				Toast.makeText(mService, getResources().getText(R.string.user_upload_no_login), Toast.LENGTH_SHORT).show();
				break;
			}
			if (mService.getVideoUploadNum() > 2)
			{
				Toast.makeText(mService, R.string.user_upload_many, Toast.LENGTH_LONG).show();
				break;
			}
			
			final int rtype = mService.getPreference().getShareRecordType();
			if ((rtype == 0) && (mService.isRecordOneVideo()))
			{
				Toast.makeText(mService, R.string.user_upload_many, Toast.LENGTH_LONG).show();
				break;
			}
			// The tick loop starts at 0 right away, with the current time as the share's start
			// time.
			if (UCamDevice.get().isStartedUcam() && mCtrlShareVideo.isEnabled()) {
				Message msg = Message.obtain();
				msg.what = HANDEL_UPLOAD_VIDEO;
				msg.arg1 = 0;
				msg.obj = System.currentTimeMillis();
				mHandler.sendMessage(msg);
				
				// The blocking checks run off the main thread. On failure they cancel pending
				// ticks and post the panel reset to mHandler. In mode 0, any volume status other
				// than 1 ends the recording; in mode 1, a failed internet check only resets the
				// panel.
				new Thread()
				{
					@Override
					public void run() 
					{
						if (rtype == 0)
						{
							if (RecorderPool.checkVolumeStatus(mService) != 1)
							{
								mHandler.removeMessages(HANDEL_UPLOAD_VIDEO);
								mHandler.post(new Runnable()
								{
									@Override
									public void run() 
									{
										mService.exitrecordOneVideo();
										mCtrlShareVideo.setEnabled(true);
										mCtrlProgressBar.setVisibility(View.GONE);
										Toast.makeText(mService, getResources().getText(R.string.update_cloudspace), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						else if (rtype == 1)
						{
							if (!(UCamUtils.checkInternet("http://sns.vendor.example/checkon.html")))
							{
								mHandler.removeMessages(HANDEL_UPLOAD_VIDEO);
								mHandler.post(new Runnable()
								{
									@Override
									public void run() 
									{
										mCtrlShareVideo.setEnabled(true);
										mCtrlProgressBar.setVisibility(View.GONE);
										Toast.makeText(mService, R.string.user_upload_net_noused, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					};
				}.start();
				
				if (rtype == 0)
				{
					// The recording length comes from the preference index, e.g. a setting of 1
					// gives (1+1)*15 = 30. The same value is also the progress maximum and fills
					// the toast text.
					final int iLen = (mService.getPreference().getShareRecordTime()+1)*15;
					mService.recordOneVideo(iLen);
					mCtrlShareVideo.setEnabled(false);
					mCtrlProgressBar.setMax(iLen);
					mCtrlProgressBar.setProgress(0);
					mCtrlProgressBar.setVisibility(View.VISIBLE);
					Toast.makeText(mService, getResources().getString(R.string.user_upload_take2, iLen), Toast.LENGTH_LONG).show();
				}
				else if (rtype == 1)
				{
					mCtrlShareVideo.setEnabled(false);
					// A maximum of 20 matches the tick loop, which resets the panel once a tick
					// exceeds 20.
					mCtrlProgressBar.setMax(20);
					mCtrlProgressBar.setProgress(0);
					mCtrlProgressBar.setVisibility(View.VISIBLE);
					Toast.makeText(mService, R.string.user_upload_take, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removing any pending update before sending one merges a burst of calls into a single
	 * refresh.
	 */
	public void onUpdateStatus() {
		mHandler.removeMessages(HANDEL_UPDATE_DEVICESTATUS);
		mHandler.sendEmptyMessage(HANDEL_UPDATE_DEVICESTATUS);
	}

	public void onBegin() {
	}

	public void onEnd() {
	}
	
	/**
	 * The handler's case for HANDEL_UPDATEVERSION does nothing, so this call has no visible
	 * effect.
	 */
	public void onVersion(){
		mHandler.removeMessages(HANDEL_UPDATEVERSION);
		mHandler.sendEmptyMessage(HANDEL_UPDATEVERSION);
	}
}
