/*
 * Shows the dash camera's recorded files in one grid, kept as four lists (front video, front
 * image, rear video, rear image), each held by its own FileListAdapter. setMode asks UCamDevice
 * for a list with sendFileCmd, and the names come back through onFileList. onFileList posts them
 * to mHandler, which fills the matching adapter and attaches it to the grid. mFileMode is shared
 * state that decides which adapter the select, lock and delete buttons act on. onResume registers
 * the file callback, picks front video on the first resume and starts the thumbnail threads;
 * onPause undoes both. The activity also binds UCamCoreService, hides its floating window, and
 * finishes if the service disconnects.
 */
package com.britelix.carcamera.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britelix.carcamera.ucamservice.Log;
import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.ucam_car.R;

import java.util.List;

public class FileListActivity extends Activity implements
		UCamDevice.UCamDevcieFileCallback, View.OnClickListener {
	private static final String TAG = "Hz-server";
	private static boolean DEBUG = false;
	/**
	 * The single loading dialog. showProgressDialog replaces any dialog already held here, and
	 * hideProgressDialog clears the field only when it actually dismisses the dialog.
	 */
	private AlertDialog mProgressDialog = null;

	private TextView mCtrlImage, mCtrlVideo;
	private LinearLayout mCtrlSelected;
	private LinearLayout mCtrlLock;
	private LinearLayout mCtrlDelete;
	private TextView mNoFileView;
	private GridView mGridView;

	private FileListAdapter mListFrontVideosAdapter, mListFrontImagesAdapter;
	private FileListAdapter mListRearImagesAdapter, mListRearVideosAdapter;
	/**
	 * Stays -1 until the first onResume calls setMode. setMode compares against it so that picking
	 * the mode already shown does nothing.
	 */
	private int mFileMode = -1; // 0表示前视频，1前图片，2后视频，3后图片
	/**
	 * Records whether front video was the last video list shown, so that on a two-camera device
	 * each tap of the video button swaps sides. For example, front video is shown (true), a tap
	 * switches to rear video (false), and the next tap goes back to front.
	 */
	private boolean mbFrontVideo = false;
	/**
	 * Same toggle for images. It starts false, so the first tap on the image button opens the
	 * front image list.
	 */
	private boolean mbFrontImage = false;

	private UCamCoreService mCoreServices = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window attributes are set before super.onCreate and setContentView. In portrait the
		// window takes the full screen width and a 16:9 height, e.g. a width of 1080 gives
		// 9*1080/16 = 607 with integer division. In landscape the size is left unchanged.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Window mWindow = getWindow();
		WindowManager.LayoutParams params = mWindow.getAttributes();
		params.screenBrightness = 1.0f;
		if (dm.heightPixels > dm.widthPixels) {
			params.width = dm.widthPixels;
			params.height = 9 * dm.widthPixels / 16;
		}
		mWindow.setAttributes(params);
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filelist);
		// Registers this activity with the device singleton; onDestroy removes it again.
		UCamDevice.get().addActivity(this);
		mCtrlVideo = (TextView) findViewById(R.id.list_ctrl_videotext);
		findViewById(R.id.list_ctrl_video).setOnClickListener(this);
		mCtrlImage = (TextView) findViewById(R.id.list_ctrl_imagetext);
		findViewById(R.id.list_ctrl_image).setOnClickListener(this);

		mCtrlSelected = (LinearLayout) findViewById(R.id.list_ctrl_selected);
		mCtrlSelected.setOnClickListener(this);
		mCtrlLock = (LinearLayout) findViewById(R.id.list_ctrl_lock);
		mCtrlLock.setOnClickListener(this);
		mCtrlDelete = (LinearLayout) findViewById(R.id.list_ctrl_delete);
		mCtrlDelete.setOnClickListener(this);
		findViewById(R.id.list_ctrl_back).setOnClickListener(this);

		mNoFileView = (TextView) findViewById(R.id.list_nofile);
		mGridView = (GridView) findViewById(R.id.list_gridview);
		// One adapter per mode, so each keeps its own files. Switching back to a list that already
		// has files reuses it without a new request.
		mListFrontVideosAdapter = new FileListAdapter(this, UCamDevice.FILE_MODE_FRONT_VIDEO);
		mListFrontImagesAdapter = new FileListAdapter(this, UCamDevice.FILE_MODE_FRONT_IMAGE);
		mListRearVideosAdapter = new FileListAdapter(this, UCamDevice.FILE_MODE_REAR_VIDEO);
		mListRearImagesAdapter = new FileListAdapter(this, UCamDevice.FILE_MODE_REAR_IMAGE);

		// Labels start with the front suffix on two-camera devices, matching the front video mode
		// chosen on first resume.
		if (UCamDevice.get().isDoubleCamera()) {
			mCtrlVideo.setText(getResources().getString(R.string.list_video)
					+ getResources().getString(R.string.list_front));
			mCtrlImage.setText(getResources().getString(R.string.list_image)
					+ getResources().getString(R.string.list_front));
		} else {
			mCtrlVideo.setText(getResources().getString(R.string.list_video));
			mCtrlImage.setText(getResources().getString(R.string.list_image));
		}

		// bindService
		Intent it = new Intent(this.getApplicationContext(),
				UCamCoreService.class);
		// BIND_AUTO_CREATE starts the service if needed; mSConn receives the binder and handles
		// the disconnect.
		bindService(it, mSConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Drops pending timeout and list messages so the handler does not touch dialogs or the
		// grid after the activity is gone.
		mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
		mHandler.removeMessages(HANDEL_UPDATE_FILE);
		unbindService(mSConn);
		mCoreServices = null;
		super.onDestroy();

		// On leaving, command 1 with argument 0 is sent only if the device is started, not
		// recording and its SD state is normal.
		if (UCamDevice.get().isStartedUcam() && !UCamDevice.get().isRecord()) {
			if (UCamDevice.get().getSDStatus() == UCamDevice.SD_STATE_NORMAL) {
				UCamDevice.get().sendCmdData(1, 0);
			}
		}
		UCamDevice.get().removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the callback so lists that arrive while paused are not posted here. onResume
		// registers it again.
		UCamDevice.get().setFileCallback(null);

		// The thumbnail threads of all four adapters stop here and restart in onResume, not only
		// the one on screen.
		mListFrontVideosAdapter.stopThumThread();
		mListFrontImagesAdapter.stopThumThread();
		mListRearImagesAdapter.stopThumThread();
		mListRearVideosAdapter.stopThumThread();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UCamDevice.get().isRecord()) {
			// Command 2 with argument 0 is sent on each resume while the device reports recording.
			UCamDevice.get().sendCmdData(2, 0);
		}
		UCamDevice.get().setFileCallback(this);
		// Only the first resume chooses a mode; later resumes keep whatever list was shown.
		if (mFileMode == -1) {
			setMode(UCamDevice.FILE_MODE_FRONT_VIDEO);
		}

		mListFrontVideosAdapter.startThumThread();
		mListFrontImagesAdapter.startThumThread();
		mListRearImagesAdapter.startThumThread();
		mListRearVideosAdapter.startThumThread();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (DEBUG)
			Log.d(TAG, "onActivityResult " + resultCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_ctrl_back:
			this.onBackPressed();
			break;
		case R.id.list_ctrl_video:
			if (UCamDevice.get().isDoubleCamera()) {
				if (mbFrontVideo) {
					setMode(UCamDevice.FILE_MODE_REAR_VIDEO);
				} else {
					setMode(UCamDevice.FILE_MODE_FRONT_VIDEO);
				}
			} else {
				setMode(UCamDevice.FILE_MODE_FRONT_VIDEO);
			}
			break;

		case R.id.list_ctrl_image:
			if (UCamDevice.get().isDoubleCamera()) {
				if (mbFrontImage) {
					setMode(UCamDevice.FILE_MODE_REAR_IMAGE);
				} else {
					setMode(UCamDevice.FILE_MODE_FRONT_IMAGE);
				}
			} else {
				setMode(UCamDevice.FILE_MODE_FRONT_IMAGE);
			}
			break;

		// Toggles multi-select on the current list. For video lists, `selected` holds the old
		// state, so turning multi-select on (old false) hides the lock button and turning it off
		// shows it again. Image lists leave the lock button alone because updateView already hides
		// it for them.
		case R.id.list_ctrl_selected:
			switch (mFileMode) {
			case UCamDevice.FILE_MODE_FRONT_VIDEO: {
				boolean selected = mListFrontVideosAdapter.isMultSelect();
				mListFrontVideosAdapter.setMultSelect(!selected);
				mCtrlLock.setVisibility(selected ? View.VISIBLE : View.GONE);
			}
				break;
			case UCamDevice.FILE_MODE_FRONT_IMAGE: {
				boolean selected = mListFrontImagesAdapter.isMultSelect();
				mListFrontImagesAdapter.setMultSelect(!selected);
			}
				break;
			case UCamDevice.FILE_MODE_REAR_VIDEO: {
				boolean selected = mListRearVideosAdapter.isMultSelect();
				mListRearVideosAdapter.setMultSelect(!selected);
				mCtrlLock.setVisibility(selected ? View.VISIBLE : View.GONE);
			}
				break;
			case UCamDevice.FILE_MODE_REAR_IMAGE: {
				boolean selected = mListRearImagesAdapter.isMultSelect();
				mListRearImagesAdapter.setMultSelect(!selected);
			}
				break;
			}

			break;

		// Locking applies only to video lists; in image modes the tap does nothing.
		case R.id.list_ctrl_lock: {
			switch (mFileMode) {
			case UCamDevice.FILE_MODE_FRONT_VIDEO: {
				mListFrontVideosAdapter.protectedSelectFile();
			}
				break;
			case UCamDevice.FILE_MODE_REAR_VIDEO: {
				mListRearVideosAdapter.protectedSelectFile();
			}
				break;
			}
		}
			break;

		case R.id.list_ctrl_delete: {
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_message, null);
			// The dialog is shown before its content view is replaced and before its window width
			// is set to two fifths of the screen (e.g. 1080 -> 432).
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			dialog.setContentView(view);
			((TextView) view.findViewById(R.id.message_msg))
					.setText(R.string.list_isdelete);
			view.findViewById(R.id.message_ok).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// OK deletes the selected files of the current list. For video lists
							// it then sets the lock button from the adapter's multi-select state,
							// hidden while still multi-selecting.
							switch (mFileMode) {
							case UCamDevice.FILE_MODE_FRONT_VIDEO: {
								// 删除选中的文件
								mListFrontVideosAdapter.deleteSelectFile();
								mCtrlLock
										.setVisibility(mListFrontVideosAdapter
												.isMultSelect() ? View.GONE
												: View.VISIBLE);
							}
								break;
							case UCamDevice.FILE_MODE_FRONT_IMAGE: {
								mListFrontImagesAdapter.deleteSelectFile();
							}
								break;
							case UCamDevice.FILE_MODE_REAR_VIDEO: {
								mListRearVideosAdapter.deleteSelectFile();
								mCtrlLock
										.setVisibility(mListRearVideosAdapter
												.isMultSelect() ? View.GONE
												: View.VISIBLE);
							}
								break;
							case UCamDevice.FILE_MODE_REAR_IMAGE: {
								mListRearImagesAdapter.deleteSelectFile();
							}
								break;
							}
							// Both OK and cancel close the dialog.
							dialog.dismiss();
						}
					});
			view.findViewById(R.id.message_cancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			params.width = dm.widthPixels * 2 / 5;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(params);
		}
			break;
		default:
			break;
		}

	}

	/**
	 * Message codes for mHandler: the loading timeout and an arrived file list (list in obj, mode
	 * in arg1).
	 */
	final static private int HANDEL_CLOSE_LOADDIALOG = 1;
	final static private int HANDEL_UPDATE_FILE = 2;
	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity (the
	 * main thread). Adapter and view changes therefore run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent with a 10 second delay by setMode. It only closes the loading dialog if no list
			// has closed it first.
			case HANDEL_CLOSE_LOADDIALOG:
				hideProgressDialog();
				break;
			case HANDEL_UPDATE_FILE: {
				// A null list only ends the loading state; adapters and grid stay unchanged.
				if (msg.obj == null) {
					hideProgressDialog();
					break;
				}
				switch (msg.arg1) {
				// Names are appended to the adapter for the list's type, and the grid is switched
				// to that adapter. The switch depends on arg1, not on mFileMode.
				case UCamDevice.FILE_MODE_FRONT_VIDEO: { // 前摄视频
					@SuppressWarnings("unchecked")
					List<String> files = (List<String>) msg.obj;
					for (int i = 0; i < files.size(); i++) {
						FileListItem item = new FileListItem(files.get(i));
						mListFrontVideosAdapter.addFile(item);
					}
					mListFrontVideosAdapter.updateView();
					mGridView.setAdapter(mListFrontVideosAdapter);

				}
					break;
				case UCamDevice.FILE_MODE_FRONT_IMAGE: { // 前摄图片
					@SuppressWarnings("unchecked")
					List<String> files = (List<String>) msg.obj;
					for (int i = 0; i < files.size(); i++) {
						FileListItem item = new FileListItem(files.get(i));
						mListFrontImagesAdapter.addFile(item);
					}
					mListFrontImagesAdapter.updateView();
					mGridView.setAdapter(mListFrontImagesAdapter);
				}
					break;
				case UCamDevice.FILE_MODE_REAR_VIDEO: { // 后摄视频
					@SuppressWarnings("unchecked")
					List<String> files = (List<String>) msg.obj;
					for (int i = 0; i < files.size(); i++) {
						FileListItem item = new FileListItem(files.get(i));
						mListRearVideosAdapter.addFile(item);
					}
					mListRearVideosAdapter.updateView();
					mGridView.setAdapter(mListRearVideosAdapter);
				}
					break;
				case UCamDevice.FILE_MODE_REAR_IMAGE: { // 后摄图片
					@SuppressWarnings("unchecked")
					List<String> files = (List<String>) msg.obj;
					for (int i = 0; i < files.size(); i++) {
						FileListItem item = new FileListItem(files.get(i));
						mListRearImagesAdapter.addFile(item);
					}
					mListRearImagesAdapter.updateView();
					mGridView.setAdapter(mListRearImagesAdapter);
				}
					break;
				}
				// Runs for every non-null list, even an empty one, so the "no file" text and the
				// lock button match the list just received.
				updateView(msg.arg1);
				hideProgressDialog();
			}
				break;

			default:
				break;
			}
		}
	};
	private ServiceConnection mSConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "ServerActivity onServiceConnected");
			// The binder is cast to the service's own binder type to reach the service instance.
			mCoreServices = ((UCamCoreService.UCamCoreBinder) service)
					.getService();
			if (mCoreServices == null) {
				return;
			}
			mCoreServices.hideFloatWindow();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "ServerActivity onServiceDisconnected");
			if (mCoreServices != null) {
				mCoreServices = null;
			}
			// Losing the service ends this screen.
			finish();
		}
	};

	@Override
	public void onFileList(List<String> filenames, int type) {
		// Only wraps the list and its mode in a message; all handling happens in mHandler. A delay
		// of 0 queues it at once.
		Message msg = Message.obtain();
		msg.what = HANDEL_UPDATE_FILE;
		msg.obj = filenames;
		msg.arg1 = type;
		mHandler.sendMessageDelayed(msg, 0);
	}

	@Override
	public void onDownFile(int progress, int type) {

	}

	/**
	 * Any earlier dialog is closed first, so at most one is held. The dialog cannot be cancelled
	 * by the user, has no dimming, and is two fifths of the screen wide.
	 */
	public void showProgressDialog() {
		hideProgressDialog();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading,
				null);
		((TextView) view.findViewById(R.id.message_msg)).setText(getResources()
				.getString(R.string.prompt_loading));
		mProgressDialog = new AlertDialog.Builder(this).create();
		mProgressDialog.show();
		mProgressDialog.setContentView(view);
		mProgressDialog.setCancelable(false);
		WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		params.width = dm.widthPixels * 2 / 5;
		mProgressDialog.getWindow().setAttributes(params);
		mProgressDialog.getWindow().setDimAmount(0f);

	}

	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// While the activity is finishing the dialog is left as is and the field keeps it.
			if (!this.isFinishing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	/**
	 * @param mode
	 *            0表示前视频，1前图片，2后视频，3后图片
	 */
	void setMode(int mode) {
		// Any mode differing from the current one, or any mode at all while mFileMode is still -1,
		// goes through. The same mode returns early.
		if (mFileMode != -1 && mFileMode == mode)
			return;
		mFileMode = mode;
		switch (mFileMode) {
		case UCamDevice.FILE_MODE_FRONT_VIDEO: {
			mbFrontVideo = true;
			if (UCamDevice.get().isDoubleCamera()) {
				mCtrlVideo.setText(getResources().getString(
						R.string.list_video)
						+ getResources().getString(R.string.list_front));
			} else {
				mCtrlVideo.setText(getResources().getString(
						R.string.list_video));
			}

			// An empty adapter means no cached files. The code shows loading, clears the adapter,
			// requests the list and rearms the 10 second timeout, replacing any earlier one. A
			// list that had no files is therefore requested again on every switch to it. A
			// non-empty adapter is reused: its status is cleared (cleanStatus) and it is attached
			// at once.
			if (mListFrontVideosAdapter.isEmpty()) {
				showProgressDialog();
				mListFrontVideosAdapter.cleanFiles(); // 清空
				UCamDevice
						.get()
						.sendFileCmd(
								mFileMode,
								5,
								0,
								null,
								true);
				mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(HANDEL_CLOSE_LOADDIALOG, 10000);
			} else {
				mListFrontVideosAdapter.cleanStatus();
				mGridView.setAdapter(mListFrontVideosAdapter);
				updateView(mFileMode);
			}
			// Marks the video button as the active tab; the image modes do the reverse.
			findViewById(R.id.list_ctrl_video).setSelected(true);
			findViewById(R.id.list_ctrl_image).setSelected(false);
		}
			break;
		case UCamDevice.FILE_MODE_FRONT_IMAGE: {
			mbFrontImage = true;
			if (UCamDevice.get().isDoubleCamera()) {
				mCtrlImage.setText(getResources().getString(R.string.list_image)
						+ getResources().getString(R.string.list_front));
			} else {
				mCtrlImage.setText(getResources().getString(R.string.list_image));
			}

			if (mListFrontImagesAdapter.isEmpty()) {
				showProgressDialog();
				mListFrontImagesAdapter.cleanFiles(); // 清空
				UCamDevice
						.get()
						.sendFileCmd(
								mFileMode,
								5,
								0,
								null,
								true);
				mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(HANDEL_CLOSE_LOADDIALOG, 10000);
			} else {
				mListFrontImagesAdapter.cleanStatus();
				mGridView.setAdapter(mListFrontImagesAdapter);
				updateView(mFileMode);
			}

			findViewById(R.id.list_ctrl_video).setSelected(false);
			findViewById(R.id.list_ctrl_image).setSelected(true);
		}

			break;
		case UCamDevice.FILE_MODE_REAR_VIDEO: {
			// Rear video clears the flag, so the next video tap returns to front.
			mbFrontVideo = false;
			if (UCamDevice.get().isDoubleCamera()) {
				mCtrlVideo.setText(getResources().getString(
						R.string.list_video)
						+ getResources().getString(R.string.list_rear));
			} else {
				mCtrlVideo.setText(getResources().getString(
						R.string.list_video));
			}

			if (mListRearVideosAdapter.isEmpty()) {
				showProgressDialog();
				mListRearVideosAdapter.cleanFiles(); // 清空
				UCamDevice
						.get()
						.sendFileCmd(
								mFileMode,
								5,
								0,
								null,
								true);
				mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(HANDEL_CLOSE_LOADDIALOG, 10000);
			} else {
				mListRearVideosAdapter.cleanStatus();
				mGridView.setAdapter(mListRearVideosAdapter);
				updateView(mFileMode);
			}
			findViewById(R.id.list_ctrl_video).setSelected(true);
			findViewById(R.id.list_ctrl_image).setSelected(false);
		}
			break;

		case UCamDevice.FILE_MODE_REAR_IMAGE: {
			// Rear image clears the flag, so the next image tap returns to front.
			mbFrontImage = false;
			if (UCamDevice.get().isDoubleCamera()) {
				mCtrlImage.setText(getResources().getString(R.string.list_image)
						+ getResources().getString(R.string.list_rear));
			} else {
				mCtrlImage.setText(getResources().getString(R.string.list_image));
			}

			if (mListRearImagesAdapter.isEmpty()) {
				showProgressDialog();
				mListRearImagesAdapter.cleanFiles(); // 清空
				UCamDevice
						.get()
						.sendFileCmd(
								mFileMode,
								5,
								0,
								null,
								true);
				mHandler.removeMessages(HANDEL_CLOSE_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(HANDEL_CLOSE_LOADDIALOG, 10000);
			} else {
				mListRearImagesAdapter.cleanStatus();
				mGridView.setAdapter(mListRearImagesAdapter);
				updateView(mFileMode);
			}
			findViewById(R.id.list_ctrl_video).setSelected(false);
			findViewById(R.id.list_ctrl_image).setSelected(true);
		}
			break;
		}

	}

	/**
	 * The parameter shadows the field of the same name, so the mode passed in decides, not the
	 * current mode. The grid is hidden behind the "no file" text when that list's adapter is
	 * empty. The lock button is shown for video lists and hidden for image lists.
	 */
	private void updateView(int mFileMode) {
		switch (mFileMode) {
		case UCamDevice.FILE_MODE_FRONT_VIDEO:
			if (mListFrontVideosAdapter.isEmpty()) {
				mNoFileView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
			mCtrlLock.setVisibility(View.VISIBLE);
			break;

		case UCamDevice.FILE_MODE_REAR_VIDEO:
			if (mListRearVideosAdapter.isEmpty()) {
				mNoFileView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
			mCtrlLock.setVisibility(View.VISIBLE);
			break;

		case UCamDevice.FILE_MODE_FRONT_IMAGE:
			if (mListFrontImagesAdapter.isEmpty()) {
				mNoFileView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
			mCtrlLock.setVisibility(View.GONE);
			break;

		case UCamDevice.FILE_MODE_REAR_IMAGE:
			if (mListRearImagesAdapter.isEmpty()) {
				mNoFileView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
			mCtrlLock.setVisibility(View.GONE);
			break;
		}

	}
}
