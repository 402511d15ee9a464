package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;

import com.britelix.carcamera.App;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database (sicadog.mdb of the plug-in) has a red light camera (type 1, limit 60) at
 * 113.95,22.54, a traffic light camera (type 2, limit 80) at 113.97,22.54 and a sharp bend (224)
 * at 113.99,22.54; the fixes here lie 0.0031 degrees (about 320 m) west of a point.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedCameraTest {
	private Application app;
	private UCamCoreService service;
	private long time = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = App.startService();
		if (!UCamSuperDog.get().isStarted()) {
			// not downloaded yet: the service's background check fetches and starts it
			service.checkUpdateAll();
			App.idle(2100);
			App.waitFor(() -> UCamSuperDog.get().isStarted());
		}
		App.mount(App.card("record=0"));
	}

	@After
	public void tearDown() {
		App.stop();
	}

	@Test
	public void alarmPlaysTheSoundFilesInTurn() {
		service.setSoundType(0);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		fix(113.9469, 22.54, 20); // 72 km/h towards the red light camera, limit 60
		assertEquals(1, players.size());
		ShadowMediaPlayer player = shadowOf(players.get(0));
		for (String sound : new String[] { "sound_gap_300.mp3", "sound_type_1.mp3", "sound_limit_60.mp3", "sound_chaosu.mp3" }) {
			assertEquals(DataSource.toDataSource(new File(UCamUtils.getSuperDogPath(app), sound).getPath()), player.getDataSource());
			assertTrue(players.get(0).isPlaying());
			App.idle(1000);
		}
	}

	@Test
	public void mergedSoundIsMadeAndPlayed() throws Exception {
		service.setSoundType(1);
		fix(113.9869, 22.54, 20); // the sharp bend
		File merged = new File(UCamUtils.getSuperDogPath(app), "dog_300-224-0.mp3");
		assertTrue(merged.isFile());
		Field field = UCamCoreService.class.getDeclaredField("mDogSoundPool");
		field.setAccessible(true);
		SoundPool pool = (SoundPool) field.get(service);
		shadowOf(pool).notifyPathLoaded(merged.getPath(), true);
		assertTrue(shadowOf(pool).wasPathPlayed(merged.getPath()));
	}

	@Test
	public void speechBroadcastAndTheDebugReplayOfAGpsFile() throws Exception {
		service.setSoundType(2);
		fix(113.9469, 22.54, 20);
		assertEquals(Arrays.asList("In 300 metres, red light camera, speed limit 60. You are over the speed limit."), spoken());
		App.idle(2100);

		// lines as the GPS track keeps them: longitude, latitude, time, bearing x10, speed x10
		File gps = new File(UCamUtils.getDataPath(app), "replay.txt");
		try (FileWriter w = new FileWriter(gps)) {
			w.write("113.9669,22.54," + time + ",900,500\n113.9869,22.54," + (time + 1000) + ",900,500\n");
		}
		shadowOf(app).grantPermissions(Manifest.permission.DUMP); // as adb's shell sends it
		app.sendBroadcast(new Intent(UCamCoreService.ACTION_DEBUG).putExtra("type", 4).putExtra("path", gps.getPath()));
		App.waitFor(() -> spoken().size() == 4);
		assertEquals(Arrays.asList("In 300 metres, red light camera, speed limit 60. You are over the speed limit.",
				app.getString(R.string.tts_adas_gdpy),
				"In 300 metres, traffic light camera, speed limit 80.", "In 300 metres, sharp bend."), spoken());
	}

	@Test
	public void noAlarmFarFromEveryPointOrBelowTheLevelSpeed() {
		service.setSoundType(2);
		service.setDogLevel(3); // above 80 km/h
		fix(113.9669, 22.54, 20); // near the traffic light camera at 72 km/h
		App.idle(2100);
		fix(114.3, 22.54, 30); // 108 km/h, but no point within 1 km
		App.idle(2100);
		assertEquals(0, spoken().size());
		fix(113.9669, 22.54, 30);
		assertEquals(Arrays.asList("In 300 metres, traffic light camera, speed limit 80. You are over the speed limit."), spoken());
	}

	/** A GPS fix at the speed in m/s, as the location manager hands it to the service. */
	private void fix(double lon, double lat, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setSpeed(speed);
		l.setTime(time += 3000);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		App.idle(10);
	}

	private List<String> spoken() {
		List<String> texts = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (UCamCoreService.ACTION_SPEAK_TTS.equals(intent.getAction())) texts.add(intent.getStringExtra(UCamCoreService.EXTRA_TTS_TEXT));
		}
		return texts;
	}
}
