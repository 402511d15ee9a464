/*
 * Robolectric tests of the floating control window the core service shows while the camera runs.
 * The window is found through the shadow window manager, and its controls are clicked like a user
 * would. Dragging moves the window's layout position, keeps it on screen and saves it, so the
 * window reopens where it was left. Opening the full screen hides the window until no screen
 * remains open. A second test shows the window stays hidden when the setting is off or another
 * screen is open. A third test walks the share control through each refusal before it starts a
 * clip and asks the cloud for space.
 */
package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.britelix.carcamera.App;
import com.britelix.carcamera.server.FileListActivity;
import com.britelix.carcamera.server.ServerActivity;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;
import com.britelix.video.VideoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
	/**
	 * Card file names in the camera's PICT and MOVI pattern, which a mounted card holds in front.
	 */
	private static final String PHOTO = "PICT2026_01_02_03_04_05_0001.jpg";
	private static final String VIDEO = "MOVI2026_01_02_03_00_00_0001.avi";

	@Before
	public void setUp() {
		// Screens left open by earlier tests would keep the window hidden.
		UCamDevice.get().closeAllActivity();
	}

	@After
	public void tearDown() {
		// Stops the service and unmounts the card between tests.
		App.stop();
	}

	@Test
	public void windowShowsWhenTheCameraStartsAndItsControlsWork() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UCamCoreService service = App.startService();
		App.mount(App.card("record=0", "front/" + PHOTO, "front/" + VIDEO));
		// With the pop-up setting on and no screen open, the window appears as the camera starts.
		assertTrue(service.isShowFloatWindow());
		FloatCtrlStatusView ctrl = floatView(service);
		assertNotNull(ctrl);
		View anim = ctrl.findViewById(R.id.status_animrec);
		// the service starts recording as the camera starts
		assertEquals("1", App.state("record"));
		// The recording animation follows the camera's record flag in both directions.
		assertEquals(View.VISIBLE, anim.getVisibility());
		App.signal("record=0");
		App.waitFor(() -> anim.getVisibility() == View.GONE);
		App.signal("record=1");
		App.waitFor(() -> anim.getVisibility() == View.VISIBLE);

		File front = new File(App.card, "front");
		int photos = front.list().length; // with any left from an earlier run
		ctrl.findViewById(R.id.ctrl_takepic).performClick();
		// A photo click adds exactly one file to the front folder.
		assertEquals(photos + 1, front.list().length);
		App.signal("sdstatus=2");
		App.waitFor(() -> UCamDevice.get().getSDStatus() == UCamDevice.SD_STATE_FULL);
		ctrl.findViewById(R.id.ctrl_takepic).performClick();
		// Once the card reports full, a photo click writes nothing.
		assertEquals(photos + 1, front.list().length);

		// dragging: the window follows the finger and stays on the screen
		View frame = (View) ctrl.getParent();
		// The window's position lives in these layout params, so they change as the drag moves.
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) frame.getLayoutParams();
		// held at (2, 50) inside the window, left of its buttons
		touch(frame, MotionEvent.ACTION_DOWN, 2, 50);
		touch(frame, MotionEvent.ACTION_MOVE, 102, 100);
		touch(frame, MotionEvent.ACTION_UP, 102, 100);
		// The new position is the finger's point less the point it was held at: 102 - 2 = 100 and
		// 100 - 50 = 50.
		assertEquals(100, lp.x);
		assertEquals(50, lp.y);
		touch(frame, MotionEvent.ACTION_DOWN, 2, 50);
		// Moving far left and far down clamps x to 0 and y to the screen height less the window
		// height.
		touch(frame, MotionEvent.ACTION_MOVE, -500, 5000);
		int bottom = app.getResources().getDisplayMetrics().heightPixels - lp.height;
		assertEquals(0, lp.x);
		assertEquals(bottom, lp.y);
		// 42 - 2 = 40 and 120 - 50 = 70. The position is saved during the move itself, since no up
		// event follows.
		touch(frame, MotionEvent.ACTION_MOVE, 42, 120);
		SharedPreferences pos = app.getSharedPreferences(app.getPackageName() + "_win", Context.MODE_PRIVATE);
		assertEquals(40, pos.getInt(UCamServiceWindow.WIN_POS_X, -1));
		assertEquals(70, pos.getInt(UCamServiceWindow.WIN_POS_Y, -1));

		// Closing removes the window from the window manager.
		ctrl.findViewById(R.id.ctrl_close).performClick();
		assertFalse(service.isShowFloatWindow());
		assertNull(floatView(service));

		// shown again where it was left
		service.showFloatWindow(false);
		ctrl = floatView(service);
		lp = (WindowManager.LayoutParams) ((View) ctrl.getParent()).getLayoutParams();
		assertEquals(40, lp.x);
		assertEquals(70, lp.y);

		while (shadowOf(app).getNextStartedActivity() != null);
		// The loop above discarded earlier activity starts, so this click's launch is the one read
		// next.
		ctrl.findViewById(R.id.ctrl_maxwin).performClick();
		assertFalse(service.isShowFloatWindow());
		// The server activity is started after a delay, so the test waits before reading it.
		App.idle(300);
		Intent max = shadowOf(app).getNextStartedActivity();
		assertEquals(ServerActivity.class.getName(), max.getComponent().getClassName());
		// left again with no other screen open: the window comes back
		ActivityController<ServerActivity> server = Robolectric.buildActivity(ServerActivity.class, max).setup();
		App.idle(100);
		assertFalse(service.isShowFloatWindow());
		server.pause().stop().destroy();
		App.idle(300);
		// Destroying the only open screen brings the window back.
		assertTrue(service.isShowFloatWindow());
	}

	@Test
	public void windowStaysHiddenWithTheSettingOffOrAScreenOpen() throws Exception {
		UCamCoreService service = App.startService();
		// With the pop-up setting off, mounting does not show the window.
		service.setPopWindowStatus(0);
		App.mount(App.card("record=0"));
		assertFalse(service.isShowFloatWindow());
		// Stops the first service so the second half starts its own service and card.
		App.stop();

		service = App.startService();
		service.setPopWindowStatus(1);
		// An open file list counts as a screen, so the window stays hidden even with the setting
		// on.
		ActivityController<FileListActivity> list = Robolectric.buildActivity(FileListActivity.class).setup();
		App.mount(App.card("record=0"));
		assertFalse(service.isShowFloatWindow());
		list.pause().stop().destroy();
	}

	@Test
	public void shareChecksItsConditionsThenStartsTheUpload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UCamCoreService service = App.startService();
		// Removing the unpacked video library makes the first share click ask for its download.
		UCamUtils.deleteFile(new File(UCamUtils.getVideoEncodPath(app)));
		App.mount(App.card("record=0"));
		View share = floatView(service).findViewById(R.id.ctrl_sharevideo);
		View progress = floatView(service).findViewById(R.id.ctrl_progressbar);

		share.performClick();
		assertEquals(app.getString(R.string.settings_libvideo_download), ShadowToast.getTextOfLatestToast());

		// the video library as the plug-in update unpacks it
		File zip = new File(UCamUtils.getUpdatePath(app), VideoManager.VIDEOZIPNAME);
		Files.copy(new File(System.getProperty("cloud.root"), "modules/libvideo.zip").toPath(), zip.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Unpacks the library the same way the plug-in update does, so the next check passes.
		assertTrue(VideoManager.checkoutLibVideo(app, null));
		share.performClick();
		assertEquals(app.getString(R.string.user_upload_no_login), ShadowToast.getTextOfLatestToast());

		UCamIniUtils netparam = new UCamIniUtils(UCamUtils.getNetParamFile(app));
		// A saved user name and token get past the login check; the cloud does not accept this
		// token.
		netparam.set("sys", "uname", "driver");
		netparam.set("sys", "utoken", "expired");
		netparam.save();
		Collection<String> uploads = pendingUploads(service);
		// Three queued uploads are enough for the share to refuse with the too-many message.
		for (int i = 0; i < 3; i++) uploads.add("/clip" + i + ".avi");
		share.performClick();
		assertEquals(app.getString(R.string.user_upload_many), ShadowToast.getTextOfLatestToast());
		// Emptying the live queue lets the next click go through.
		uploads.clear();

		share.performClick();
		// The share starts: the control is disabled and the progress bar shows until the attempt
		// ends.
		assertEquals(app.getString(R.string.user_upload_take2, 15), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isEnabled());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// the clip records on its own thread while the cloud is asked for space
		long end = System.currentTimeMillis() + 5000;
		while (!service.isRecordOneVideo() && System.currentTimeMillis() < end) Thread.sleep(10);
		// The clip is recording while the space request runs.
		assertTrue(service.isRecordOneVideo());
		// the cloud does not know this login, so the clip is dropped for want of space
		App.waitFor(() -> app.getString(R.string.update_cloudspace).equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the clip is stopped, the control re-enabled and the progress bar
		// hidden.
		assertFalse(service.isRecordOneVideo());
		assertTrue(share.isEnabled());
		assertEquals(View.GONE, progress.getVisibility());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the share is refused before any other step.
		shadowOf(cm).setDefaultNetworkActive(false);
		share.performClick();
		assertEquals(app.getString(R.string.user_upload_net_noused), ShadowToast.getTextOfLatestToast());
	}

	/** The control strip of the floating window, or null when no window is shown. */
	private static FloatCtrlStatusView floatView(UCamCoreService service) {
		// Each view the service added to the window manager is checked, and the first
		// FloatCtrlStatusView child of a top-level group is returned.
		WindowManagerImpl wm = (WindowManagerImpl) service.getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl shadow = Shadow.extract(wm);
		for (View v : shadow.getViews()) {
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++)
					if (g.getChildAt(i) instanceof FloatCtrlStatusView) return (FloatCtrlStatusView) g.getChildAt(i);
			}
		}
		return null;
	}

	private static void touch(View view, int action, float rawX, float rawY) {
		// Builds a one-pointer event at the given point with no meta state, dispatches it and
		// recycles it.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	@SuppressWarnings("unchecked")
	private static Collection<String> pendingUploads(UCamCoreService service) throws Exception {
		// Reaches the service's recorder pool and its pending-upload list by reflection. The list
		// is returned live, so adding to or clearing it changes what the share control sees.
		Field pool = UCamCoreService.class.getDeclaredField("mRecorderPool");
		pool.setAccessible(true);
		Field list = RecorderPool.class.getDeclaredField("mPubVideoList");
		list.setAccessible(true);
		return (Collection<String>) list.get(pool.get(service));
	}
}
