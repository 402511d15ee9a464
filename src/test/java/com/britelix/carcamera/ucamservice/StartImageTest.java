package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.britelix.carcamera.App;
import com.britelix.carcamera.server.ServerActivity;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The service keeps the start-up images the cloud lists. */
@RunWith(RobolectricTestRunner.class)
public class StartImageTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File cloudImages = new File(System.getProperty("cloud.root"), "startimages");
	private final File dir = new File(UCamUtils.getStartImagePath(app));

	@After
	public void tearDown() {
		App.stop();
		for (File d : new File[] { cloudImages, dir }) {
			File[] files = d.listFiles();
			if (files != null) for (File f : files) f.delete();
		}
		cloudImages.delete();
	}

	@Test
	public void serviceDownloadsTheListedImagesAndReplacesThemWhenTheListChanges() throws Exception {
		png("logo.png", 40, 30);
		byte[] jpg = Files.readAllBytes(new File("stubs/ucamserver3_jni/card/frame.jpg").toPath());
		Files.write(new File(cloudImages, "road.jpg").toPath(), jpg);
		App.startService();
		Robolectric.buildActivity(ServerActivity.class).setup();
		UCamPreference pref = new UCamPreference(app);
		App.waitFor(() -> !pref.getStartImageVersion().equals("1"));
		assertArrayEquals(new String[] { "logo.png", "road.jpg" }, names());
		Bitmap logo = decode("logo.png");
		assertEquals(40, logo.getWidth());
		assertEquals(30, logo.getHeight());
		assertEquals(Color.RED, logo.getPixel(3, 3));
		assertEquals("PNG", new String(Files.readAllBytes(new File(dir, "logo.png").toPath()), 1, 3));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
		assertEquals(o.outWidth, decode("road.jpg").getWidth());

		String first = pref.getStartImageVersion();
		new File(cloudImages, "logo.png").delete();
		png("night.png", 20, 20);
		// a camera of another version connects: the next round asks the cloud again
		App.mount(App.card("version=UCAM-2.0"));
		App.idle(5 * 60 * 1000 + 1000);
		App.waitFor(() -> !pref.getStartImageVersion().equals(first));
		assertArrayEquals(new String[] { "night.png", "road.jpg" }, names());
	}

	@Test
	public void aListedNameLeadingOutOfTheStartImageFolderIsNotWritten() throws Exception {
		png("..%2Fescape.png", 10, 10);
		png("logo.png", 10, 10);
		App.startService();
		Robolectric.buildActivity(ServerActivity.class).setup();
		UCamPreference pref = new UCamPreference(app);
		App.waitFor(() -> !pref.getStartImageVersion().equals("1"));
		assertArrayEquals(new String[] { "logo.png" }, names());
		assertFalse(new File(dir.getParentFile(), "escape.png").exists());
	}

	/** An image the cloud lists (its file under the cloud root). */
	private void png(String name, int w, int h) throws Exception {
		cloudImages.mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(cloudImages, name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A downloaded image (decoded from its bytes: BitmapFactory.decodeFile needs java.io opened on Java 17). */
	private Bitmap decode(String name) throws Exception {
		byte[] data = Files.readAllBytes(new File(dir, name).toPath());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private String[] names() {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}
}
