/*
 * Drives PlayerActivity under Robolectric with a shadow MediaPlayer whose length and preparation
 * delay are registered per URL. It checks that the screen plays the URL given in the "url" extra,
 * follows the activity's pause and resume, and finishes when playback completes. A second case
 * covers three ways the screen closes at once with a toast: no active network, an empty URL, and a
 * data source that throws when opened. Both cases capture the created player through the shadow's
 * create listener, and teardown stops the App helper after each case.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import com.britelix.carcamera.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The tutorial player. Android's MediaPlayer is Robolectric's, told the length of each tutorial. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private static final String TUTORIAL = "http://service.example/tutorial/first-drive.mp4";
	private final Application app = RuntimeEnvironment.getApplication();
	private MediaPlayer player;

	@After
	public void tearDown() {
		App.stop();
	}

	@Test
	public void playsTheGivenUrlPausesWithTheScreenAndClosesAtItsEnd() {
		// MediaInfo(3000, 200) describes a 3000 ms clip that takes 200 ms to prepare. Idling 300
		// gets past preparation, and the later idle of 3100 gets past the clip's end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TUTORIAL), new MediaInfo(3000, 200));
		// The create listener is how the field learns which MediaPlayer the activity built, so it
		// is set before the activity is launched.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, tutorial(TUTORIAL)).setup();
		ShadowMediaPlayer shadow = shadowOf(player);
		assertEquals(DataSource.toDataSource(TUTORIAL), shadow.getDataSource());
		App.idle(300);
		assertEquals(State.STARTED, shadow.getState());

		controller.pause();
		assertEquals(State.PAUSED, shadow.getState());
		controller.resume();
		assertEquals(State.STARTED, shadow.getState());
		assertFalse(controller.get().isFinishing());
		// 3100 is more than the 3000 ms length, so completion fires and the activity is expected
		// to be finishing.
		App.idle(3100);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void noNetworkAnEmptyUrlOrAnUnplayableOneCloseItWithItsMessage() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setDefaultNetworkActive(false);
		cm.setActiveNetworkInfo(null);
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
		PlayerActivity offline = Robolectric.buildActivity(PlayerActivity.class, tutorial(TUTORIAL)).setup().get();
		assertTrue(offline.isFinishing());
		assertEquals("未连接网络，无法观看视频教程， 请连接到英特网后观看！", ShadowToast.getTextOfLatestToast());
		// The field is still null, so without a network the screen closes before any MediaPlayer
		// is created.
		assertNull(player);

		// Turns the network back on so the next two launches get past the network check to the URL
		// and the player.
		ShadowConnectivityManager.reset();
		PlayerActivity empty = Robolectric.buildActivity(PlayerActivity.class, tutorial("")).setup().get();
		assertTrue(empty.isFinishing());
		assertEquals("播放地址为空！", ShadowToast.getTextOfLatestToast());

		// Makes the shadow throw this IOException when this URL is set as the data source, which
		// the screen reports with its own toast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(TUTORIAL), new IOException("no such tutorial"));
		PlayerActivity broken = Robolectric.buildActivity(PlayerActivity.class, tutorial(TUTORIAL)).setup().get();
		assertTrue(broken.isFinishing());
		assertEquals("视频打开失败！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds the launch intent with the URL in the "url" extra, so an empty string reaches the
	 * screen as empty rather than as a missing extra.
	 */
	private Intent tutorial(String url) {
		return new Intent(app, PlayerActivity.class).putExtra("url", url);
	}
}
