/*
 * Tests FileReplayActivity playing card files through the camera. card() writes three videos and a
 * photo, and the first test opens the newest video from FileListActivity. It then checks the name,
 * the total time, progress and sound, pause and play, seeking, the fast-forward and rewind steps,
 * previous and next with wrap-around, and that leaving stops playback. The second test opens
 * intents built by intent() for an unknown id and for a photo. listen() swaps the device's media
 * callback for one that records each reported position in seeks and still passes it on to the
 * screen.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britelix.carcamera.App;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class FileReplayTest {
	// newest first in the list: 0003 (10 s), 0002 (5 s), 0001 (1 s); a video lasts size/64000 s
	private static final String V1 = "MOVI2026_01_02_10_00_00_0001.avi";
	private static final String V2 = "MOVI2026_01_02_11_00_00_0002.avi";
	private static final String V3 = "MOVI2026_01_02_12_00_00_0003.avi";
	private static final String P4 = "PICT2026_01_02_13_00_00_0004.jpg";

	/**
	 * tearDown destroys the replay screen before the list; either is skipped while null.
	 */
	private ActivityController<FileListActivity> list;
	private ActivityController<FileReplayActivity> replay;
	/** Positions the camera reports while a test listens. */
	private final List<Integer> seeks = new CopyOnWriteArrayList<>();

	@After
	public void tearDown() {
		if (replay != null) replay.pause().stop().destroy();
		if (list != null) list.pause().stop().destroy();
		App.stop();
	}

	@Test
	public void playsTheOpenedFileOnTheCameraWithItsControls() throws Exception {
		AtomicBoolean firstSecond = new AtomicBoolean();
		// Only the first 64000 bytes of the newest video are 1, so this flag is set once data from
		// its first second reaches an audio track.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			if (data[0] == 1) firstSecond.set(true);
		});
		App.startService();
		App.mount(card());
		list = Robolectric.buildActivity(FileListActivity.class).setup();
		App.idle(100);
		GridView grid = list.get().findViewById(R.id.list_gridview);
		// Row 0 is the newest video, MOVI0003.avi, which is opened with the intent the list
		// starts.
		grid.getChildAt(0).performClick();
		Intent open = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		replay = Robolectric.buildActivity(FileReplayActivity.class, open).setup();
		FileReplayActivity activity = replay.get();
		App.idle(10);
		assertEquals("MOVI0003.avi", text(R.id.replay_file_text));
		assertEquals(time(10), text(R.id.replay_totaltime));
		SeekBar bar = activity.findViewById(R.id.replay_seekBar);
		// The bar's maximum equals the file's length in seconds.
		assertEquals(10, bar.getMax());
		App.idle(2000);
		assertTrue(bar.getProgress() > 0);
		assertEquals(time(bar.getProgress()), text(R.id.replay_curtime));
		// the sound reaches the audio track from the first second on
		App.waitFor(firstSecond::get);
		listen(activity);

		// pause: the camera stops reporting, the progress stands; play goes on
		activity.findViewById(R.id.replay_play_pause_btn).performClick();
		// Progress is noted right after the pause. Reports already on their way get 200 ms to land
		// before seeks is cleared, and the next 1.3 s plus idling must bring none.
		int paused = bar.getProgress();
		Thread.sleep(200);
		seeks.clear();
		Thread.sleep(1300);
		App.idle(3000);
		assertTrue(seeks.isEmpty());
		assertEquals(paused, bar.getProgress());
		activity.findViewById(R.id.replay_play_pause_btn).performClick();
		App.waitFor(() -> !seeks.isEmpty());

		// seeking inside 1 .. total-3 goes to the camera, past it does not
		bar.setProgress(5);
		// Called directly because setProgress alone does not count as the user releasing the bar.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(seeks.contains(5));
		bar.setProgress(8);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertFalse(seeks.contains(8));

		// forward 1, 2; back while going forward turns to rewind one step slower, and the other
		// way round; a third step returns to normal speed
		View ff = activity.findViewById(R.id.replay_ff_btn);
		View fb = activity.findViewById(R.id.replay_fb_btn);
		ff.performClick();
		assertEquals(activity.getString(R.string.replay_ff_text) + " 1", speed());
		ff.performClick();
		assertEquals(activity.getString(R.string.replay_ff_text) + " 2", speed());
		fb.performClick();
		assertEquals(activity.getString(R.string.replay_fb_text) + " 1", speed());
		ff.performClick();
		App.idle(10);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.replay_speed_text).getVisibility());
		// From normal speed two rewinds reach fb 2, and the third returns to normal.
		fb.performClick();
		fb.performClick();
		assertEquals(activity.getString(R.string.replay_fb_text) + " 2", speed());
		fb.performClick();
		App.idle(10);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.replay_speed_text).getVisibility());

		// previous from the first file wraps to the last, next from the last to the first
		activity.findViewById(R.id.replay_pre_btn).performClick();
		App.idle(10);
		// Previous from MOVI0003, the first file, lands on MOVI0001, the last, with its 1 s
		// length.
		assertEquals("MOVI0001.avi", text(R.id.replay_file_text));
		assertEquals(time(1), text(R.id.replay_totaltime));
		activity.findViewById(R.id.replay_next_btn).performClick();
		activity.findViewById(R.id.replay_next_btn).performClick();
		App.idle(10);
		// Next twice from MOVI0001 goes to MOVI0003, wrapping, and then to MOVI0002.
		assertEquals("MOVI0002.avi", text(R.id.replay_file_text));
		assertEquals(time(5), text(R.id.replay_totaltime));

		// leaving stops playback on the camera
		listen(activity);
		// Before leaving, this command still brings position reports; after pause, stop and
		// destroy the same command must bring none.
		UCamDevice.get().sendCmdData(23, 0);
		assertFalse(seeks.isEmpty());
		replay.pause();
		App.idle(10);
		replay.stop().destroy();
		// Cleared so tearDown does not destroy this screen a second time.
		replay = null;
		listen(activity);
		UCamDevice.get().sendCmdData(23, 0);
		assertTrue(seeks.isEmpty());
	}

	@Test
	public void anUnknownIdPlaysNothingAndPhotosHaveNoPlaybackControls() throws Exception {
		App.startService();
		App.mount(card());
		// 0099 is not in the id list: the first file's name is shown with a total time of 0.
		replay = Robolectric.buildActivity(FileReplayActivity.class, intent(0, "0099")).setup();
		FileReplayActivity activity = replay.get();
		App.idle(10);
		assertEquals("MOVI0003.avi", text(R.id.replay_file_text));
		assertEquals(time(0), text(R.id.replay_totaltime));
		// it stands for the first file, so next plays the second
		activity.findViewById(R.id.replay_next_btn).performClick();
		App.idle(10);
		assertEquals("MOVI0002.avi", text(R.id.replay_file_text));
		assertEquals(time(5), text(R.id.replay_totaltime));
		replay.pause().stop().destroy();

		// Mode 1 is photos; a photo shows no progress row, and its play, fast-forward and rewind
		// buttons are invisible.
		replay = Robolectric.buildActivity(FileReplayActivity.class, intent(1, "0004")).setup();
		activity = replay.get();
		App.idle(10);
		assertEquals("PICT0004.jpg", text(R.id.replay_file_text));
		assertEquals(View.GONE, activity.findViewById(R.id.replay_progress_ctrl).getVisibility());
		for (int id : new int[] { R.id.replay_play_pause_btn, R.id.replay_ff_btn, R.id.replay_fb_btn })
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
	}

	/** A card with three videos of 10, 5 and 1 s and a photo. */
	private static File card() throws IOException {
		// Only the front folder is emptied here; the rear folder is left as mounted.
		File dir = App.card("record=0");
		File front = new File(App.card, "front");
		for (File f : front.listFiles()) f.delete();
		byte[] frame = Files.readAllBytes(new File(App.card, "frame.jpg").toPath());
		byte[] sound = new byte[640000];
		Arrays.fill(sound, 0, 64000, (byte) 1); // the first second differs from the others
		Files.write(new File(front, V3).toPath(), sound);
		// 320000 zero bytes give 5 s at 64000 bytes a second.
		Files.write(new File(front, V2).toPath(), new byte[320000]);
		Files.write(new File(front, V1).toPath(), frame);
		Files.write(new File(front, P4).toPath(), frame);
		return dir;
	}

	/** What FileListActivity hands over for the front videos or photos. */
	private static Intent intent(int mode, String id) {
		// Same extras and '&'-joined lists that FileListActivity puts on its intent for front
		// videos or photos.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), FileReplayActivity.class);
		it.putExtra(FileReplayActivity.EXTRA_FILEMODE, mode);
		it.putExtra(FileReplayActivity.EXTRA_FILE_NAME_LIST, mode == 0 ? "MOVI0003.avi&MOVI0002.avi&MOVI0001.avi" : "PICT0004.jpg");
		it.putExtra(FileReplayActivity.EXTRA_FILE_ID_LIST, mode == 0 ? "0003&0002&0001" : "0004");
		it.putExtra(FileReplayActivity.EXTRA_CURRENT_FILE_ID, id);
		return it;
	}

	/** Notes the positions the camera reports, and hands them on to the screen. */
	private void listen(FileReplayActivity activity) {
		// Clears seeks and replaces the device's media callback. Totals are only forwarded, while
		// positions are recorded and forwarded, so the screen keeps updating.
		seeks.clear();
		UCamDevice.get().setMediaCallback(new UCamDevice.UCamDevcieMediaCallback() {
			@Override
			public void onUpdateAudioTotalTime(int time) {
				activity.onUpdateAudioTotalTime(time);
			}

			@Override
			public void onUpdateAudioSeekTime(int time) {
				seeks.add(time);
				activity.onUpdateAudioSeekTime(time);
			}
		});
	}

	/**
	 * Reads from the current replay screen, so replay must not be null.
	 */
	private String text(int id) {
		return ((TextView) replay.get().findViewById(id)).getText().toString();
	}

	private String speed() {
		// Idles first so a speed change has been drawn, and requires the label to be visible
		// before reading it.
		App.idle(10);
		assertEquals(View.VISIBLE, replay.get().findViewById(R.id.replay_speed_text).getVisibility());
		return text(R.id.replay_speed_text);
	}

	private String time(int s) {
		// Formats seconds the way the screen does, so 10 yields the same string as the total-time
		// label of a 10 s file.
		return UCamUtils.makeTimeString(replay.get(), s);
	}
}
