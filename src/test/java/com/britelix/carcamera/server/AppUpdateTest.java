/*
 * Drives the app update through its three entry points: the service's own check, the settings
 * entry, and a file the phone pushes over the camera's socket. A cloud directory under the
 * cloud.root system property is the source. offer() builds a real APK with aapt2 and writes
 * offer.properties next to it. Each test starts the service and follows the screen, dialog or
 * toast that comes next. It ends by comparing the install intent's file with the offered APK byte
 * for byte. tearDown stops the app and removes the offer and any downloaded APK or updateinfo, so
 * no test sees another's version.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

/** The app update, from the service's check, UpdateActivity and the settings' entry. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Root of everything offer() writes; tearDown deletes it recursively after each test.
	 */
	private final File cloudUpdate = new File(System.getProperty("cloud.root"), "update");

	@After
	public void tearDown() {
		App.stop();
		deleteAll(cloudUpdate);
		// Only files ending in .apk and the one named updateinfo are removed from the update path;
		// anything else there is kept between tests.
		File[] files = new File(UCamUtils.getUpdatePath(app)).listFiles();
		if (files != null) for (File f : files) if (f.getName().endsWith(".apk") || f.getName().equals("updateinfo")) f.delete();
	}

	@Test
	public void serviceOpensUpdateActivityForAForcedNewerVersionWhichDownloadsAndInstallsIt() throws Exception {
		// The Java literal holds a backslash followed by n, not a line break; the assertion below
		// expects the screen to turn those two characters into a real newline.
		File apk = offer(2, true, "Faster start\\nSmaller clips");
		App.startService();
		App.idle(5000);
		// The service's check runs in the background, so the test waits until it has actually
		// started an activity instead of trusting the idle time alone.
		App.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), opened.getComponent().getClassName());

		// Built from the very intent the service sent, so whatever extras the service put there
		// reach the activity.
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, opened).setup().get();
		TextView ok = activity.findViewById(R.id.button_ok);
		// The OK button only switches to the download title once the offer has been fetched, which
		// makes it the signal that the text below is ready.
		App.waitFor(() -> ok.getText().toString().equals(app.getString(R.string.prompt_download_title)));
		TextView text = activity.findViewById(R.id.text_update);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Faster start\nSmaller clips", text.getText().toString());

		ok.performClick();
		App.waitFor(activity::isFinishing);
		// Clicking OK downloads the APK; the activity finishes when that is done, and only then is
		// the install intent queued.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File got = new File(install.getData().getPath());
		assertEquals(new File(UCamUtils.getUpdatePath(app), apk.getName()), got);
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(got.toPath()));
	}

	@Test
	public void settingsUpdateEntryDownloadsTheNewerVersionAndOffersToInstallIt() throws Exception {
		File apk = offer(3, false, "Three");
		App.startService();
		// not forced: the service's own check leaves it to the user
		App.idle(5000);
		// Without force the check stores its time under checkapptime in the <package>_spftime
		// preferences; a nonzero value proves the check ran, so the null below means it chose not
		// to open anything.
		App.waitFor(() -> app.getSharedPreferences(app.getPackageName() + "_spftime", Context.MODE_PRIVATE).getLong("checkapptime", 0) != 0);
		assertNull(shadowOf(app).getNextStartedActivity());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.update_app_ctrl_ll).performClick();
		App.waitFor(() -> app.getString(R.string.prompt_update).equals(dialogMessage()));
		ShadowDialog.getLatestDialog().findViewById(R.id.message_ok).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		File got = new File(install.getData().getPath());
		assertEquals(new File(UCamUtils.getUpdatePath(app), apk.getName()), got);
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(got.toPath()));
	}

	@Test
	public void updateOfferedByThePhoneIsFetchedFromItAndOfferedToInstall() throws Exception {
		File apk = offer(4, false, "Four");
		byte[] data = Files.readAllBytes(apk.toPath());
		// The APK file stays in the cloud directory but nothing offers it, so the prompt can only
		// come from the phone's message.
		new File(cloudUpdate, "offer.properties").delete(); // only the phone has it
		App.startService();
		App.mount(App.card("record=0"));
		SettingsActivity settings;
		try (ServerSocket files = App.phoneFiles(data);
				Socket phone = new Socket(InetAddress.getLoopbackAddress(), UCamDevice.get().getServerPort())) {
			// The DOWNLOAD line is written only once the device reports its server client
			// connected, so it is read as that client's command.
			App.waitFor(() -> UCamDevice.get().isStartServerClient());
			settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			phone.getOutputStream().write(("DOWNLOAD 1001 127.0.0.1@" + files.getLocalPort() + "@" + apk.getName() + "\n").getBytes());
			// The wait is inside the try so both sockets stay open until the prompt is up.
			App.waitFor(() -> installPrompt(settings) != null);
		}
		// The settings screen is passed as owner because screens from earlier tests can show the
		// same prompt.
		installPrompt(settings).findViewById(R.id.message_ok).performClick();
		File got = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
		assertEquals(new File(UCamUtils.getUpdatePath(app), apk.getName()), got);
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
	}

	@Test
	public void noNewerVersionIsUpToDateAndAFileThatIsNotTheOfferedOneIsNotInstalled() throws Exception {
		// Version 1 is expected to count as not newer: both UpdateActivity and the settings entry
		// must answer with the up-to-date toast.
		offer(1, true, "Same");
		App.startService();
		// Built with no intent; the activity checks by itself and finishes once it finds nothing
		// newer.
		UpdateActivity same = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		App.waitFor(same::isFinishing);
		App.idle(10);
		assertEquals(app.getString(R.string.prompt_new_version), ShadowToast.getTextOfLatestToast());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Clears the earlier toast so the wait below can only be met by the one the settings click
		// produces.
		ShadowToast.reset();
		settings.findViewById(R.id.update_app_ctrl_ll).performClick();
		App.waitFor(() -> app.getString(R.string.prompt_new_version).equals(ShadowToast.getTextOfLatestToast()));

		File apk = offer(2, true, "Two");
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		TextView ok = activity.findViewById(R.id.button_ok);
		App.waitFor(() -> ok.getText().toString().equals(app.getString(R.string.prompt_download_title)));
		// The offer was already read, so the APK the app downloads no longer matches it; the
		// download must fail its md5 check, leave no file in the update path and start no install.
		Files.write(apk.toPath(), "not the offered file".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		ok.performClick();
		App.waitFor(activity::isFinishing);
		assertEquals("Download error: md5 check failed", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(UCamUtils.getUpdatePath(app), apk.getName()).exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The cloud offers an APK of this app with the given version code (made with aapt2, as the build makes the app's). */
	private File offer(int vercode, boolean force, String info) throws Exception {
		File dir = new File(cloudUpdate, "ucamera/ucamcar");
		dir.mkdirs();
		File manifest = new File(cloudUpdate, "AndroidManifest.xml");
		// A minimal manifest whose package is the app's own, so the built APK only differs from
		// the app by its versionCode.
		Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ app.getPackageName() + "\" android:versionCode=\"" + vercode + "\"><application/></manifest>");
		File apk = new File(dir, "ucamcar-" + vercode + ".apk");
		// Needs aapt2 on the PATH and the framework resources at this fixed path; a nonzero exit
		// fails the test at once.
		Process p = new ProcessBuilder("aapt2", "link", "-o", apk.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
				"--manifest", manifest.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		Properties offer = new Properties();
		offer.setProperty("file", apk.getName());
		offer.setProperty("vercode", "" + vercode);
		offer.setProperty("force", force ? "1" : "0");
		offer.setProperty("info", info);
		try (FileOutputStream out = new FileOutputStream(new File(cloudUpdate, "offer.properties"))) {
			offer.store(out, null);
		}
		return apk;
	}

	/** The install prompt this screen shows (screens of earlier tests may still listen to the camera). */
	private Dialog installPrompt(Activity owner) {
		// Every shown dialog is scanned and isShowing is checked as well, so a dismissed prompt is
		// never returned.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView msg = d.findViewById(R.id.message_msg);
			// The dialog's context wraps the activity that created it; comparing its base context
			// with owner picks this screen's prompt out of older screens' ones.
			if (d.isShowing() && msg != null && msg.getText().toString().equals(app.getString(R.string.prompt_update))
					&& ((ContextWrapper) d.getContext()).getBaseContext() == owner) return d;
		}
		return null;
	}

	/**
	 * Returns null when no dialog has been shown yet or when the latest one has no message_msg
	 * view, so the wait above keeps polling instead of failing.
	 */
	private static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView msg = d == null ? null : d.findViewById(R.id.message_msg);
		return msg == null ? null : msg.getText().toString();
	}

	/**
	 * Children are deleted first because File.delete fails on a directory that is not empty;
	 * listFiles gives null for a plain file or a missing path, which ends the recursion.
	 */
	private static void deleteAll(File f) {
		File[] list = f.listFiles();
		if (list != null) for (File c : list) deleteAll(c);
		f.delete();
	}
}
