package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.britelix.carcamera.App;
import com.britelix.carcamera.server.ServerActivity;
import com.britelix.carcamera.server.SettingsActivity;
import com.britelix.carcamera.utils.HttpUtils;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;
import com.britelix.video.VideoManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String[] LOGIN = { "uname", "utoken", "uicon", "userid", "usernick" };
	private Application app;
	private UCamCoreService service;
	private CloudServer cloud;
	private int uploads;
	private int published;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the microphone gives 2048 bytes each 32 ms, as a real one does
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(32);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		service = App.startService();
		cloud = CloudServer.start(null);
		uploads = cloud.getUploads().size();
		published = cloud.getPublished().size();
		if (!VideoManager.isExistLibVideo(app)) {
			// not downloaded yet: the service's background check fetches it
			service.checkUpdateAll();
			App.idle(3100);
			App.waitFor(() -> VideoManager.getVideoVerCode(app) == 2);
		}
		App.mount(App.card("record=0"));
	}

	@After
	public void tearDown() {
		App.stop();
		UCamIniUtils ini = new UCamIniUtils(UCamUtils.getNetParamFile(app));
		for (String key : LOGIN) ini.remove("sys", key);
		ini.save();
	}

	@Test
	public void oneShotClipIsRecordedConvertedUploadedAndPublished() throws Exception {
		login();
		View share = shareButton();
		share.performClick();
		assertEquals(app.getString(R.string.user_upload_take2, 15), ShadowToast.getTextOfLatestToast());
		// the ticks go on without a false failure, and the bar hides after the 20th
		App.idle(21500);
		assertFalse(ShadowToast.showedToast("上传失败！"));
		assertEquals(View.GONE, share.getRootView().findViewById(R.id.ctrl_progressbar).getVisibility());
		// the clip takes its 15 s (and one more) of frames and sound, then goes up
		waitReal(() -> cloud.getPublished().size() > published);

		Map<String, String> post = cloud.getPublished().get(published);
		assertEquals("publish-video.php", post.get("api"));
		List<Map<String, String>> up = cloud.getUploads();
		assertEquals(uploads + 2, up.size());
		Map<String, String> video = up.get(uploads), thumb = up.get(uploads + 1);
		assertEquals("upload-video.php", video.get("api"));
		assertTrue(video.get("filename").endsWith("avi.mp4"));
		byte[] clip = Files.readAllBytes(new File(video.get("file")).toPath());
		String records = new String(clip, StandardCharsets.ISO_8859_1);
		assertTrue(records.startsWith("VCLP") && records.contains("JPEG") && records.contains("PCM "));
		assertEquals("upload-images.php", thumb.get("api"));
		assertEquals(960, BitmapFactory.decodeFile(thumb.get("file")).getWidth());
		assertEquals(video.get("url"), post.get("video_url"));
		assertEquals(thumb.get("url"), post.get("video_img"));
		App.waitFor(() -> ShadowToast.showedToast("published"));
	}

	@Test
	public void recentClipsAreJoinedUploadedAndPublished() throws Throwable {
		login();
		service.addShareRecordType(); // mode 1: the last clips, kept while the camera runs
		// clips of 130 frames (about 5 s each): two finished, the third begun
		File tmp = new File(RecorderPool.VIDEO_TMP);
		waitReal(() -> tmp.listFiles().length >= 3);
		shareButton().performClick();
		assertEquals(app.getString(R.string.user_upload_take), ShadowToast.getTextOfLatestToast());
		// the third finished: the fourth has two frames
		long frame = new File(App.card, "frame.jpg").length();
		waitReal(() -> tmp.listFiles().length >= 4 && clips(tmp)[3].length() >= 12 + 2 * (8 + frame));
		App.idle(11500); // the upload starts at the 11th tick
		waitReal(() -> cloud.getPublished().size() > published);

		Map<String, String> video = cloud.getUploads().get(uploads);
		assertTrue(video.get("filename").startsWith("v_"));
		byte[] clip = Files.readAllBytes(new File(video.get("file")).toPath());
		assertTrue(clip.length > 3 * 130 * frame);
		assertEquals(video.get("url"), cloud.getPublished().get(published).get("video_url"));

		// the cloud's space runs out: the failed upload is told, and nothing is published
		App.idle(10000);
		cloudFull(video, () -> {
			shareButton().performClick();
			Thread.sleep(6000); // one more clip of the window finishes
			App.idle(11500);
			waitReal(() -> {
				App.idle(10);
				return ShadowToast.showedToast("cloud space is full");
			});
		});
		assertEquals(published + 1, cloud.getPublished().size());
	}

	@Test
	public void photoIsUploadedAndPublishedWithThePictureSetting() throws Throwable {
		login();
		ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = settingsController.get();
		App.idle(100);
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		((Switch) settings.findViewById(R.id.switch_sharerecord_uploadpic)).setChecked(true);
		assertEquals(1, service.getPreference().getSharepicture());
		settingsController.pause().stop().destroy();

		ActivityController<ServerActivity> controller = Robolectric.buildActivity(ServerActivity.class).setup();
		controller.get().findViewById(R.id.ctrl_takepic).performClick();
		controller.pause().stop().destroy();
		waitReal(() -> cloud.getPublished().size() > published);
		Map<String, String> post = cloud.getPublished().get(published);
		assertEquals("publish-words.php", post.get("api"));
		Map<String, String> picture = cloud.getUploads().get(uploads);
		assertEquals(picture.get("url"), post.get("post_img"));
		assertTrue(picture.get("filename").startsWith("p_"));
		assertEquals(new File(App.card, "frame.jpg").length(), new File(picture.get("file")).length());
		App.waitFor(() -> ShadowToast.showedToast("published"));

		// the cloud's space runs out: the failed upload is told, and nothing is published
		cloudFull(picture, () -> {
			ActivityController<ServerActivity> again = Robolectric.buildActivity(ServerActivity.class).setup();
			again.get().findViewById(R.id.ctrl_takepic).performClick();
			again.pause().stop().destroy();
			App.waitFor(() -> ShadowToast.showedToast("cloud space is full"));
		});
		assertEquals(published + 1, cloud.getPublished().size());
	}

	@Test
	public void shareRefusesWithTheMessageOfEachFailure() throws Exception {
		View share = shareButton();
		share.performClick(); // not logged in
		assertEquals(app.getString(R.string.user_upload_no_login), ShadowToast.getTextOfLatestToast());

		// logged in, but again elsewhere since: the cloud no longer knows the token kept here
		login();
		login(false);
		share.performClick();
		App.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.update_cloudspace)));
		assertTrue(share.isEnabled());
		assertEquals(uploads, cloud.getUploads().size());
		ProgressBar bar = share.getRootView().findViewById(R.id.ctrl_progressbar);
		int progress = bar.getProgress();
		App.idle(3000); // no ticks left going
		assertEquals(progress, bar.getProgress());

		// no network
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		share.performClick();
		assertEquals(app.getString(R.string.user_upload_net_noused), ShadowToast.getTextOfLatestToast());
	}

	private void login() throws Exception {
		login(true);
	}

	/** Logs in through the cloud's QR flow, the phone granting it; keeps the user as the app does. */
	private void login(boolean keep) throws Exception {
		Map<String, String> posts = new HashMap<>();
		posts.put("type", "1");
		String url = new JSONObject(HttpUtils.submitText("http://service.example/api/ucam/qr-auth.php", posts)).getString("url");
		cloud.grantLogin(url);
		posts.put("type", "2");
		JSONObject user = new JSONObject(HttpUtils.submitText(url, posts));
		if (!keep) return;
		UCamIniUtils ini = new UCamIniUtils(UCamUtils.getNetParamFile(app));
		ini.set("sys", "uname", user.getString("username"));
		ini.set("sys", "utoken", user.getString("usertoken"));
		ini.set("sys", "uicon", user.getString("avatar"));
		ini.set("sys", "userid", user.getString("user_id"));
		ini.set("sys", "usernick", user.getString("usernick"));
		ini.save();
	}

	/** Runs the steps while an upload kept by the cloud fills its space (as a sparse file), then frees it. */
	private static void cloudFull(Map<String, String> upload, ThrowingRunnable steps) throws Throwable {
		try (RandomAccessFile kept = new RandomAccessFile(upload.get("file"), "rw")) {
			long length = kept.length();
			kept.setLength(1L << 30);
			try {
				steps.run();
			} finally {
				kept.setLength(length);
			}
		}
	}

	/** The share button of the floating window the service shows while no screen is open. */
	private View shareButton() {
		assertTrue(service.isShowFloatWindow());
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			View button = view.findViewById(R.id.ctrl_sharevideo);
			if (button != null) return button;
		}
		throw new AssertionError("no floating window");
	}

	/** Waits up to 40 s for the background threads, the main looper's clock standing still. */
	private static void waitReal(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 800) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	private static File[] clips(File dir) {
		File[] files = dir.listFiles();
		Arrays.sort(files); // WIDTHxHEIGHT_BEGINMILLIS.avi
		return files;
	}
}
