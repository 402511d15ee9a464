/*
 * Tests FileListActivity against cards made by card(). card() mounts a card with record=0, empties
 * its front and rear folders, and writes the named files as copies of the camera's frame.jpg. The
 * tests cover the newest-first list with shortened names, thumbnails and their background threads,
 * highlighting and opening a row, locking, deleting, multi-select, the photo and rear tabs, and an
 * empty list. open() keeps the activity's controller so tearDown can pause, stop and destroy the
 * activity before App.stop.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.britelix.carcamera.App;
import com.britelix.carcamera.utils.ImageMemoryCache;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
	/**
	 * The list shows each name as its four-letter prefix plus its id: this one appears as
	 * MOVI0001.avi.
	 */
	private static final String V1 = "MOVI2026_01_02_10_00_00_0001.avi";
	private static final String V2 = "MOVI2026_01_02_11_00_00_0002.avi";
	private static final String V3 = "LOCK2026_01_02_12_00_00_0003.avi";
	private static final String P4 = "PICT2026_01_02_13_00_00_0004.jpg";
	private static final String P5 = "PICT2026_01_02_14_00_00_0005.jpg";
	/**
	 * Same name as V1, meant for the rear folder, so both cameras can hold a file of that name.
	 */
	private static final String R1 = "MOVI2026_01_02_10_00_00_0001.avi";

	/**
	 * Kept for tearDown and for the pause and resume in the first test; tearDown skips it while
	 * null.
	 */
	private ActivityController<FileListActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
		App.stop();
	}

	@Test
	public void listsTheVideosWithThumbnailsAndOpensOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		App.startService();
		App.mount(card("front/" + V1, "front/" + V2, "front/" + V3, "front/" + P4));
		File thumbs = new File(UCamUtils.getDataPath(app), "thumb");
		// Deleting the thumbnail directory forces every thumbnail of this list to be made afresh.
		UCamUtils.deleteFile(thumbs);
		// Thumbnail threads that already exist are subtracted below, so mine holds only the
		// threads this list started.
		List<Thread> earlier = thumbThreads();
		FileListActivity activity = open();
		List<Thread> mine = thumbThreads();
		mine.removeAll(earlier);

		GridView grid = activity.findViewById(R.id.list_gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.list_nofile).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_ctrl_lock).getVisibility());
		// The photo is left out in video mode, and the videos come newest first.
		assertEquals("LOCK0003.avi MOVI0002.avi MOVI0001.avi", names(grid));

		// thumbnails: the camera writes them on command 57, the list caches them
		App.waitFor(() -> {
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				if (ImageMemoryCache.get().getBitmapFromMemory(item(grid, i).getThumPath(activity, 0)) == null) return false;
			return true;
		});
		assertTrue(new File(thumbs, "thumb0_3.jpgs").isFile());

		// the first tap highlights a row, the second opens it
		assertNotNull(row(grid, 0).getBackground());
		row(grid, 1).performClick();
		assertNotNull(row(grid, 1).getBackground());
		assertNull(row(grid, 0).getBackground());
		// The first tap on another row only moves the highlight; nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		row(grid, 1).performClick();
		Intent replay = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FileReplayActivity.class.getName(), replay.getComponent().getClassName());
		// Mode 0 is videos; the names and ids are joined with '&' in list order, and the current
		// id is the tapped row's.
		assertEquals(0, replay.getIntExtra(FileReplayActivity.EXTRA_FILEMODE, -1));
		assertEquals("LOCK0003.avi&MOVI0002.avi&MOVI0001.avi", replay.getStringExtra(FileReplayActivity.EXTRA_FILE_NAME_LIST));
		assertEquals("0003&0002&0001", replay.getStringExtra(FileReplayActivity.EXTRA_FILE_ID_LIST));
		assertEquals("0002", replay.getStringExtra(FileReplayActivity.EXTRA_CURRENT_FILE_ID));

		// leaving the list ends its thumbnail threads, waiting for work as they are
		assertEquals(4, mine.size());
		controller.pause();
		App.waitFor(() -> mine.stream().noneMatch(Thread::isAlive));
		// Resumed again so the pause in tearDown follows a resumed activity.
		controller.resume();
	}

	@Test
	public void locksAndDeletesFilesOnTheCard() throws Exception {
		App.startService();
		App.mount(card("front/" + V1, "front/" + V2, "front/" + V3));
		FileListActivity activity = open();
		GridView grid = activity.findViewById(R.id.list_gridview);
		File front = new File(App.card, "front");

		// lock and unlock the highlighted file
		row(grid, 1).performClick();
		activity.findViewById(R.id.list_ctrl_lock).performClick();
		// Locking renames the file on the card, swapping MOVI for LOCK and keeping the rest: V2
		// becomes LOCK2026_01_02_11_00_00_0002.avi; a second press swaps it back.
		assertTrue(new File(front, "LOCK" + V2.substring(4)).isFile());
		assertEquals("LOCK0002.avi", item(grid, 1).getFileName());
		activity.findViewById(R.id.list_ctrl_lock).performClick();
		assertTrue(new File(front, V2).isFile());
		assertEquals("MOVI0002.avi", item(grid, 1).getFileName());

		// delete asks first; cancel keeps the file
		row(grid, 2).performClick();
		activity.findViewById(R.id.list_ctrl_delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.message_cancel).performClick();
		assertTrue(new File(front, V1).isFile());
		delete(activity);
		assertFalse(new File(front, V1).exists());
		assertEquals("LOCK0003.avi MOVI0002.avi", names(grid));

		// a protected file stays
		row(grid, 0).performClick();
		delete(activity);
		assertTrue(new File(front, V3).isFile());
		assertEquals("LOCK0003.avi MOVI0002.avi", names(grid));

		// multi-select: both chosen, only the unprotected one goes
		activity.findViewById(R.id.list_ctrl_selected).performClick();
		// In multi-select the lock control is hidden and each row shows its check mark.
		assertEquals(View.GONE, activity.findViewById(R.id.list_ctrl_lock).getVisibility());
		App.idle(100);
		assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.listitem_checked).getVisibility());
		row(grid, 0).performClick();
		row(grid, 1).performClick();
		assertTrue(item(grid, 0).isSelect() && item(grid, 1).isSelect());
		delete(activity);
		assertTrue(new File(front, V3).isFile());
		assertFalse(new File(front, V2).exists());
		assertEquals("LOCK0003.avi", names(grid));
		// Once the delete is done the lock control is back.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_ctrl_lock).getVisibility());
		// the highlight was on the deleted last row: it moves to the row left
		activity.findViewById(R.id.list_ctrl_lock).performClick();
		// Row 0 is the locked 0003, so the lock control now unlocks it: V3 becomes
		// MOVI2026_01_02_12_00_00_0003.avi.
		assertTrue(new File(front, V2.substring(0, 4) + V3.substring(4)).isFile());
	}

	@Test
	public void photosAndTheRearCameraAndAnEmptyList() throws Exception {
		App.startService();
		App.mount(card("front/" + V1, "front/" + P4, "front/" + P5, "rear/" + R1));
		FileListActivity activity = open();
		GridView grid = activity.findViewById(R.id.list_gridview);
		View noFile = activity.findViewById(R.id.list_nofile);

		activity.findViewById(R.id.list_ctrl_image).performClick();
		App.idle(100);
		// Photos come newest first, and the lock control is hidden for them.
		assertEquals("PICT0005.jpg PICT0004.jpg", names(grid));
		assertEquals(View.GONE, activity.findViewById(R.id.list_ctrl_lock).getVisibility());

		// on a double camera a tab turns to the other camera of the one it showed last
		activity.findViewById(R.id.list_ctrl_video).performClick();
		App.idle(100);
		assertEquals("MOVI0001.avi", names(grid));
		assertEquals(activity.getString(R.string.list_video) + activity.getString(R.string.list_rear),
				((TextView) activity.findViewById(R.id.list_ctrl_videotext)).getText().toString());

		// no rear photos on the card
		activity.findViewById(R.id.list_ctrl_image).performClick();
		App.idle(100);
		assertEquals(View.VISIBLE, noFile.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** A card holding only the given files, each a copy of the camera's frame. */
	private static File card(String... files) throws IOException {
		// listFiles returns null for a missing folder, so the mounted card must already hold both
		// front and rear.
		File dir = App.card("record=0");
		for (String d : new String[] { "front", "rear" })
			for (File f : new File(App.card, d).listFiles()) f.delete();
		byte[] frame = Files.readAllBytes(new File(App.card, "frame.jpg").toPath());
		// Each name carries its folder, as in "front/" + V1, and is written under the card root.
		for (String name : files) Files.write(new File(App.card, name).toPath(), frame);
		return dir;
	}

	private static List<Thread> thumbThreads() {
		List<Thread> threads = new ArrayList<>();
		// Matches by thread name among all live threads, so threads from earlier lists are found
		// too.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("MediaAdapterThread")) threads.add(t);
		return threads;
	}

	private FileListActivity open() {
		// setup() runs create, start and resume; the idle lets the list fill before the test reads
		// it.
		controller = Robolectric.buildActivity(FileListActivity.class).setup();
		App.idle(100);
		return controller.get();
	}

	private static void delete(FileListActivity activity) {
		activity.findViewById(R.id.list_ctrl_delete).performClick();
		// Confirms through the latest dialog's OK, then idles so the list reflects the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.message_ok).performClick();
		App.idle(100);
	}

	private static FileListItem item(GridView grid, int i) {
		return (FileListItem) grid.getAdapter().getItem(i);
	}

	/**
	 * A grid only has children for the rows on screen, so the adapter position is shifted by the
	 * first visible one; the short idle first lets pending layout settle.
	 */
	private static View row(GridView grid, int i) {
		App.idle(10);
		return grid.getChildAt(i - grid.getFirstVisiblePosition());
	}

	/**
	 * Adapter file names joined by single spaces, in list order: "LOCK0003.avi MOVI0002.avi" for
	 * two rows.
	 */
	private static String names(GridView grid) {
		ListAdapter a = grid.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) b.append(i > 0 ? " " : "").append(((FileListItem) a.getItem(i)).getFileName());
		return b.toString();
	}
}
