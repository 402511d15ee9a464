/*
 * Robolectric checks of application startup. Creating the application has already made the
 * download, update, speed-camera and start-image folders, and has written the device UUID and
 * version code into the net-param file. With the service running and a card mounted, the server
 * activity shows the live GL view and its four controls, and hides the floating window while it is
 * open. Leaving the activity flags the floating window as shown. A second test follows a boot
 * broadcast through the main service to the core service.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.britelix.carcamera.App;
import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.ucamservice.UCamGLView;
import com.britelix.carcamera.ucamservice.UCamMainService;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		// Stops the service so state does not carry over between tests.
		App.stop();
	}

	@Test
	public void applicationPreparesAndServerActivityShowsTheLiveView() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// These folders exist before any service starts, so they are made when the application is
		// created.
		assertTrue(new File(UCamUtils.getDownLoadPath(app), "tmp").isDirectory());
		assertTrue(new File(UCamUtils.getUpdatePath(app)).isDirectory());
		assertTrue(new File(UCamUtils.getSuperDogPath(app)).isDirectory());
		assertTrue(new File(UCamUtils.getStartImagePath(app)).isDirectory());
		UCamIniUtils netparam = new UCamIniUtils(UCamUtils.getNetParamFile(app));
		// The net-param file mirrors the UUID and version code that UCamUtils reports.
		assertEquals(UCamUtils.getUUID(app), netparam.get("sys", "uuid", null));
		assertEquals("" + UCamUtils.getVersionCode(app), netparam.get("sys", "vercode", null));

		UCamCoreService service = App.startService();
		App.mount(App.card("record=0"));
		ActivityController<ServerActivity> controller = Robolectric.buildActivity(ServerActivity.class).setup();
		ServerActivity activity = controller.get();
		// Lets the activity's delayed setup run before its views are checked.
		App.idle(100);
		assertTrue(activity.findViewById(R.id.server_glview_server) instanceof UCamGLView);
		for (int id : new int[] { R.id.ctrl_replay, R.id.ctrl_settings, R.id.ctrl_takepic, R.id.ctrl_takevideo })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		// While the server activity is in front, neither the service nor the device shows the
		// floating window.
		assertFalse(service.isShowFloatWindow());
		assertFalse(UCamDevice.get().isShowFloat());

		activity.findViewById(R.id.ctrl_settings).performClick();
		// The settings control only launches SettingsActivity; the test reads the intent rather
		// than running it.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
		// Destroying the activity hands the view back to the floating window.
		assertTrue(UCamDevice.get().isShowFloat());
	}

	@Test
	public void bootStartsTheMainServiceWhichStartsTheCoreService() {
		Application app = RuntimeEnvironment.getApplication();
		// Lets startup finish; the loop below then drains the services started so far, so the next
		// one read comes from the boot broadcast.
		App.idle(10);
		while (shadowOf(app).getNextStartedService() != null);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		App.idle(10);
		Intent main = shadowOf(app).getNextStartedService();
		assertEquals(UCamMainService.class.getName(), main.getComponent().getClassName());
		// Runs the main service's start command with no flags and start id 1, after which it must
		// request the core service.
		Robolectric.buildService(UCamMainService.class, main).create().startCommand(0, 1);
		Intent core = shadowOf(app).getNextStartedService();
		assertNotNull(core);
		assertEquals(UCamCoreService.class.getName(), core.getComponent().getClassName());
	}
}
