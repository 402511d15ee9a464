package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.britelix.carcamera.App;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lane and collision warnings from the camera, sounded by the sound mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class AdasWarningTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** The sounds handed to a MediaPlayer. */
	private final List<DataSource> played = new ArrayList<>();
	private final Map<String, String> assets = new HashMap<>();

	@Before
	public void setUp() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
	}

	@After
	public void tearDown() {
		App.stop();
	}

	@Test
	public void warningsSoundByTheSoundMode() throws Exception {
		UCamPreference preference = new UCamPreference(app);
		preference.setAdasQysdLevel(1);
		preference.setAdasPztx(1);
		UCamCoreService service = App.startService();
		App.mount(App.card("showadas=1"));

		// mode 0: the sounds of the assets
		App.signal("ldw=1");
		App.waitFor(() -> played.contains(DataSource.toDataSource(asset("sica_cdpy.wav"))));
		assertEquals("1", App.state("set38"));
		App.signal("ldw=0 pztx=1");
		App.waitFor(() -> played.contains(DataSource.toDataSource(asset("sica_pztx.ogg"))));

		// mode 1: the sounds loaded into the service's SoundPool (one that Robolectric can load assets into)
		SoundPool pool = new AssetSoundPool();
		ReflectionHelpers.setField(service, "mSoundPool", pool);
		service.setSoundType(1);
		App.signal("pztx=0 ldwright=1");
		App.waitFor(() -> shadowOf(pool).wasPathPlayed(asset("sica_cdpy.wav")));
		assertFalse(shadowOf(pool).wasPathPlayed(asset("sica_pztx.ogg")));

		// mode 2: the speech broadcast with the warning's text
		service.setSoundType(2);
		App.signal("ldwright=0 ldwleft=1 pztx=1");
		App.waitFor(() -> speech().contains(app.getString(R.string.tts_adas_zypz)));
		assertEquals(Set.of(app.getString(R.string.tts_adas_gdpy), app.getString(R.string.tts_adas_zypz)), new HashSet<>(speech()));
		assertEquals(Set.of(DataSource.toDataSource(asset("sica_cdpy.wav")), DataSource.toDataSource(asset("sica_pztx.ogg"))),
				new HashSet<>(played));
	}

	@Test
	public void warningsTheSettingsDoNotAllowStaySilent() throws Exception {
		UCamPreference preference = new UCamPreference(app);
		preference.setAdasQysdLevel(1);
		preference.setSoundType(2);
		UCamCoreService service = App.startService();
		App.mount(App.card("showadas=1"));

		// the collision warning is off by default: only the lane warning speaks
		App.signal("ldw=1 pztx=1");
		App.waitFor(() -> !speech().isEmpty());
		assertEquals(Set.of(app.getString(R.string.tts_adas_gdpy)), new HashSet<>(speech()));

		// level 2 warns only from 60 km/h: standing still, the camera's assistance is turned off
		service.setAdasLevel(2);
		int spoken = speech().size();
		App.signal("ldw=0 ldwleft=1");
		App.waitFor(() -> "0".equals(App.state("set38")));
		assertEquals(spoken, speech().size());
	}

	private List<String> speech() {
		List<String> texts = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (UCamCoreService.ACTION_SPEAK_TTS.equals(intent.getAction()))
				texts.add(intent.getStringExtra(UCamCoreService.EXTRA_TTS_TEXT));
		return texts;
	}

	/** The name under which the test knows an asset's sound: its place in the APK. */
	private String asset(String name) {
		return assets.computeIfAbsent(name, n -> {
			try { // not closed: closing fails under Robolectric on Java 17
				return "asset@" + app.getAssets().openFd(n).getStartOffset();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Robolectric's SoundPool loads no file descriptor: this one keeps each asset under its "asset@offset". */
	private static class AssetSoundPool extends SoundPool {
		AssetSoundPool() {
			super(5, AudioManager.STREAM_MUSIC, 0);
		}

		@Override
		public int load(AssetFileDescriptor afd, int priority) {
			return load("asset@" + afd.getStartOffset(), priority);
		}
	}
}
