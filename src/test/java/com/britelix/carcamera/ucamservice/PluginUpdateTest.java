/*
 * Checks how the service gets its two plug-ins, the video library and UCamSuperDog's data, from
 * the CloudServer test server. Each is downloaded as a zip into the update path, unpacked into its
 * folder and loaded. setUp deletes both unpacked folders and both zips so each test starts at
 * version 0. One test relies on the service's background check after startup. The other uses the
 * update entries in SettingsActivity and rewrites the served sicadog.zip through rezip to try a
 * zip without folder entries and data whose md5 no longer matches. The version each settings page
 * shows is the visible result.
 */
package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.britelix.carcamera.App.text;

import android.app.Application;

import com.britelix.carcamera.App;
import com.britelix.carcamera.server.ServerActivity;
import com.britelix.carcamera.server.SettingsActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// neither plug-in unpacked nor downloaded yet
		UCamUtils.deleteFile(new File(UCamUtils.getVideoEncodPath(app)));
		UCamUtils.deleteFile(new File(UCamUtils.getSuperDogPath(app)));
		// Removing the zips too means both plug-ins have to be fetched again.
		new File(UCamUtils.getUpdatePath(app), "libvideo.zip").delete();
		new File(UCamUtils.getUpdatePath(app), "sicadog.zip").delete();
	}

	@After
	public void tearDown() {
		App.stop();
	}

	@Test
	public void backgroundCheckDownloadsUnpacksAndLoadsBothPlugins() {
		App.startService();
		ActivityController<ServerActivity> server = Robolectric.buildActivity(ServerActivity.class).setup();
		// The looper is advanced 3.1 s first; the wait then polls until both plug-ins report
		// version 2 and are running.
		App.idle(3100);
		App.waitFor(() -> VideoManager.getVideoVerCode(app) == 2 && VideoManager.get().isInitVideo() && UCamSuperDog.get().isStarted());
		assertTrue(new File(UCamUtils.getUpdatePath(app), "libvideo.zip").isFile());
		// A sound file from the dog data zip shows the zip was unpacked, not only downloaded.
		assertTrue(new File(UCamUtils.getSuperDogPath(app), "sound_gap_300.mp3").isFile());
		assertEquals(2, UCamSuperDog.getDogVerCode(app));
		// without the downloaded zip: the unpacked library is used, and an update of it keeps it
		assertTrue(new File(UCamUtils.getUpdatePath(app), "libvideo.zip").delete());
		assertTrue(VideoManager.get().startLibVideo(app, false, null));
		// Asking for an update with no zip returns false, while the version stays 2.
		assertFalse(VideoManager.get().startLibVideo(app, true, null));
		assertEquals(2, VideoManager.getVideoVerCode(app));

		// The server screen is taken down before the settings screen is built.
		server.pause().stop().destroy();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		// The cloud entry opens the page showing the video library's version, and the anquan entry
		// opens the dog data's page.
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		assertEquals("v2", text(settings, R.id.libvideo_data_version));
		settings.findViewById(R.id.settings_main_anquan_ll).performClick();
		assertEquals("v2", text(settings, R.id.dog_data_version));
		controller.pause().stop().destroy();
	}

	@Test
	public void settingsEntriesUpdateThePluginsAndDropDataWithAWrongMd5() throws Exception {
		App.startService();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		// With no library yet, the page shows v0.
		assertEquals("v0", text(settings, R.id.libvideo_data_version));
		settings.findViewById(R.id.sharerecord_update_libvideo_ll).performClick();
		// The update entry downloads, unpacks and loads the library; the page then shows v2, and
		// libvideo.so exists.
		App.waitFor(() -> "v2".equals(text(settings, R.id.libvideo_data_version)));
		assertTrue(VideoManager.get().isInitVideo());
		assertTrue(new File(UCamUtils.getVideoEncodPath(app), "libvideo.so").isFile());
		// already the cloud's version
		settings.findViewById(R.id.sharerecord_update_libvideo_ll).performClick();
		// A second update, with nothing newer on the cloud, ends in the prompt_new_version toast.
		App.waitFor(() -> app.getString(R.string.prompt_new_version).equals(ShadowToast.getTextOfLatestToast()));

		// a zip without folder entries, as some archivers write it
		File served = new File(CloudServer.start(null).getRoot(), "modules/sicadog.zip");
		// The cloud server's own file gets rewritten, so the good bytes are kept here and put back
		// in finally even if a step fails.
		byte[] good = Files.readAllBytes(served.toPath());
		File mdb = new File(UCamUtils.getSuperDogPath(app), "sicadog.mdb");
		try {
			// The same content without directory entries must still unpack and start the dog.
			Files.write(served.toPath(), rezip(good, false));
			settings.findViewById(R.id.settings_main_anquan_ll).performClick();
			assertEquals("v0", text(settings, R.id.dog_data_version));
			settings.findViewById(R.id.update_dog_data_ctrl_ll).performClick();
			App.waitFor(() -> "v2".equals(text(settings, R.id.dog_data_version)));
			assertTrue(UCamSuperDog.get().isStarted());

			// the cloud offers version 3, whose database does not match the md5 in its ver
			Files.write(served.toPath(), rezip(good, true));
			settings.findViewById(R.id.update_dog_data_ctrl_ll).performClick();
			// The test waits for sicadog.mdb to vanish, which marks that the mismatched version 3
			// was rejected.
			App.waitFor(() -> !mdb.exists());
			settings.findViewById(R.id.settings_main_cloud_ll).performClick(); // before the version is shown again
			App.idle(1100);
		} finally {
			Files.write(served.toPath(), good);
		}
		// After the rejection the whole dog folder is gone and the dog is stopped, so the page
		// falls back to v0 rather than keeping v2.
		assertFalse(new File(UCamUtils.getSuperDogPath(app)).exists());
		assertFalse(UCamSuperDog.get().isStarted());
		settings.findViewById(R.id.settings_main_anquan_ll).performClick();
		assertEquals("v0", text(settings, R.id.dog_data_version));
		controller.pause().stop().destroy();
	}


	/** The zip without its folder entries; bad: a point added to its database and vercode 3, its md5s left as they were. */
	private static byte[] rezip(byte[] zip, boolean bad) throws Exception {
		// Entries are copied by name into a new zip with default compression, and directories are
		// skipped.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
				ZipOutputStream z = new ZipOutputStream(out)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.isDirectory()) continue;
				byte[] data = in.readAllBytes();
				// Appending a point changes the database's bytes, so its md5 no longer matches the
				// one listed in ver.
				if (bad && e.getName().endsWith("sicadog.mdb")) {
					data = (new String(data, StandardCharsets.UTF_8) + "114.010000,22.540000,1,40\n").getBytes(StandardCharsets.UTF_8);
				} else if (bad && e.getName().endsWith("/ver")) {
					// Only the vercode is raised, to 3, so the cloud offers a version newer than
					// the installed 2.
					data = new String(data, StandardCharsets.UTF_8).replace("vercode=2", "vercode=3").getBytes(StandardCharsets.UTF_8);
				}
				z.putNextEntry(new ZipEntry(e.getName()));
				z.write(data);
				z.closeEntry();
			}
		}
		// The bytes are taken only after the try has closed the ZipOutputStream, which writes the
		// zip's central directory.
		return out.toByteArray();
	}
}
