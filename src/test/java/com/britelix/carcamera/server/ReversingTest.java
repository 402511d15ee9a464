package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.britelix.carcamera.App;
import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.utils.UCamPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Reverse gear opens DaoCheActivity on the rear view, its release closes it; the floating window. */
@RunWith(RobolectricTestRunner.class)
public class ReversingTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		App.stop();
	}

	@Test
	public void reverseGearShowsTheRearViewUntilReleased() throws Exception {
		UCamCoreService service = App.startService();
		App.mount(App.card("daoche=0"));
		assertTrue(service.isShowFloatWindow());

		ActivityController<DaoCheActivity> controller = reverse();
		assertEquals("0", App.state("front"));
		assertFalse(service.isShowFloatWindow());
		// the rear view's own status change, reverse gear still engaged: no second screen
		assertNull(shadowOf(app).getNextStartedActivity());

		App.signal("daoche=0");
		App.waitFor(() -> controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertEquals("1", App.state("front"));
		assertTrue(service.isShowFloatWindow());

		// the car's own reversing signal hides and gives back the floating window
		backCar(1);
		assertFalse(service.isShowFloatWindow());
		backCar(0);
		assertTrue(service.isShowFloatWindow());
	}

	@Test
	public void whatWasOffBeforeReversingStaysOff() throws Exception {
		new UCamPreference(app).setPopWindowStatus(0);
		UCamCoreService service = App.startService();
		App.mount(App.card("daoche=0 front=0"));
		assertFalse(service.isShowFloatWindow());

		ActivityController<DaoCheActivity> controller = reverse();
		App.signal("daoche=0");
		App.waitFor(() -> controller.get().isFinishing());
		controller.pause().stop().destroy();
		// the rear camera was shown before: it stays; the floating window was off: it stays off
		assertEquals("0", App.state("front"));
		assertFalse(service.isShowFloatWindow());
		backCar(0);
		assertFalse(service.isShowFloatWindow());
	}

	/** Engages reverse gear and opens the screen the service starts. */
	private ActivityController<DaoCheActivity> reverse() throws Exception {
		while (shadowOf(app).getNextStartedActivity() != null);
		App.signal("daoche=1");
		App.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DaoCheActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<DaoCheActivity> controller = Robolectric.buildActivity(DaoCheActivity.class, started).setup();
		App.idle(100);
		return controller;
	}

	private void backCar(int state) {
		app.sendBroadcast(new Intent(UCamCoreService.ACTION_BACKCAR_STATE_CHANGE).putExtra(UCamCoreService.EXTRA_BACKCAR_STATE, (byte) state));
		App.idle(10);
	}
}
