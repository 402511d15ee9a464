/*
 * Exercises the cloud page of SettingsActivity against a CloudServer rooted at the directory named
 * by the cloud.root system property. To log in, the page opens a server session and draws that
 * session's code as a QR image. readQr decodes the image with ZXing, and cloud.grantLogin with the
 * decoded code completes the login. The name, token and cloud size then land in the net parameter
 * ini file and appear on the page. Other cases cover a login that finishes while another page is
 * open, the share length, mode and picture-upload preferences, and refusing the login without a
 * network.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.britelix.carcamera.App;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;
import com.britelix.video.VideoManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import cloud.CloudServer;

/** The cloud settings: QR login, user and cloud space, share mode and length, picture upload, space offer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCloudTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each test instance gets its own server, and its session list is counted before and after a
	 * click to tell whether the page opened a new login session.
	 */
	private final CloudServer cloud = CloudServer.start(new File(System.getProperty("cloud.root")));

	@After
	public void tearDown() {
		App.stop();
		App.logout();
	}

	@Test
	public void qrLoginIsStoredOnceThePhoneGrantsItAndShowsTheUserAndCloudSpace() throws Exception {
		App.startService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		TextView user = settings.findViewById(R.id.wifi_unbind_ctrl);
		TextView space = settings.findViewById(R.id.cloud_ctrl);
		assertEquals(app.getString(R.string.user_unbind), user.getText().toString());
		assertEquals("0M", space.getText().toString());

		// not logged in: the cloud space entry shows the login QR
		int sessions = cloud.getSessions().size();
		// Sessions are counted before the click, so the session this dialog opens sits at index
		// sessions in the list.
		settings.findViewById(R.id.cloud_ctrl_ll).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		ImageView qr = login.findViewById(R.id.qr_image);
		// The QR is drawn asynchronously and can only be decoded once the image is shown and holds
		// a BitmapDrawable.
		App.waitFor(() -> qr.isShown() && qr.getDrawable() instanceof BitmapDrawable);
		List<String> opened = cloud.getSessions();
		assertEquals(sessions + 1, opened.size());
		String code = readQr(qr);
		// The text decoded from the QR must equal the code of the session that was just opened.
		assertEquals(opened.get(sessions), code);
		App.idle(1500);
		// After waiting 1500 without a grant, uname still reads "1", the same value an unbind
		// leaves, so waiting alone stores no user.
		assertEquals("1", new UCamIniUtils(UCamUtils.getNetParamFile(app)).get("sys", "uname", "1"));

		// The server-side grant is what completes the login. The dialog then closes, the page
		// shows the nick "Driver", and the stored uname is "driver".
		cloud.grantLogin(code);
		App.waitFor(() -> !login.isShowing());
		App.waitFor(() -> user.getText().toString().equals("Driver"));
		assertEquals("1024.0M", space.getText().toString());
		UCamIniUtils ini = new UCamIniUtils(UCamUtils.getNetParamFile(app)); // saved before the user is shown
		assertEquals("driver", ini.get("sys", "uname", "1"));
		assertNotEquals("1", ini.get("sys", "utoken", "1"));

		// logged in: the same entry offers more cloud space
		settings.findViewById(R.id.cloud_ctrl_ll).performClick();
		// Clicking the same entry while logged in opens a different dialog, whose share_update_bt
		// starts UpdateCloudActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_update_bt).performClick();
		assertEquals(UpdateCloudActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anotherPageOpenedWhileTheLoginCompletesKeepsTheScreen() throws Exception {
		App.startService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		settings.findViewById(R.id.cloud_ctrl_ll).performClick();
		ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.qr_image);
		App.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
		// Switches to the general page while the QR is still waiting, so the grant arrives after
		// the cloud page has been left.
		settings.findViewById(R.id.settings_main_tongyong_ll).performClick();
		cloud.grantLogin(readQr(qr));
		// the user's details come after the page is gone
		App.waitFor(() -> "1024.0M".equals(new UCamIniUtils(UCamUtils.getNetParamFile(app)).get("sys", "cloudsize", "")));
		// The short idle lets the rest of the login work settle before the cloud page is reopened
		// and expected to show the saved nick.
		App.idle(100);
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		assertEquals("Driver", ((TextView) settings.findViewById(R.id.wifi_unbind_ctrl)).getText().toString());
	}

	@Test
	public void shareModeShareLengthAndPictureUploadAreKept() {
		App.startService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		UCamPreference pref = new UCamPreference(app);
		// sharing needs the video library: the page's own entry fetches it from the cloud
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		// Fetches the video library. The wait needs both the library on disk and a version label
		// other than "v0".
		settings.findViewById(R.id.sharerecord_update_libvideo_ll).performClick();
		TextView libVersion = settings.findViewById(R.id.libvideo_data_version);
		App.waitFor(() -> VideoManager.isExistLibVideo(app) && !libVersion.getText().toString().equals("v0"));

		TextView length = settings.findViewById(R.id.sharerecord_time_ctrl);
		assertEquals("15 seconds", length.getText().toString());
		settings.findViewById(R.id.sharerecord_time_ctrl_ll).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.message_list);
		// Position 1 of the length list is stored as 1 and shown as "30 seconds"; the starting
		// value reads "15 seconds".
		list.getAdapter().getView(1, null, list).performClick();
		dialog.findViewById(R.id.message_ok).performClick();
		assertEquals(1, pref.getShareRecordTime());
		assertEquals("30 seconds", length.getText().toString());

		Switch upload = settings.findViewById(R.id.switch_sharerecord_uploadpic);
		assertFalse(upload.isChecked());
		// The upload switch starts unchecked, so a single click stores 1.
		upload.performClick();
		assertEquals(1, pref.getSharepicture());

		settings.findViewById(R.id.settings_main_hulian_ll).performClick();
		TextView mode = settings.findViewById(R.id.sharerecord_mode_ctrl);
		assertEquals("Record a new clip", mode.getText().toString());
		// The mode entry opens no dialog: one click moves the stored type from 0 to 1 and the
		// label to "Share recent footage".
		settings.findViewById(R.id.sharerecord_mode_ctrl_ll).performClick();
		assertEquals(1, pref.getShareRecordType());
		assertEquals("Share recent footage", mode.getText().toString());
	}

	@Test
	public void withoutNetworkTheLoginIsNotOpened() {
		App.startService();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Both the default-network flag and the active network info are cleared before the screen
		// is built, so the screen sees no network.
		cm.setDefaultNetworkActive(false);
		cm.setActiveNetworkInfo(null);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		int sessions = cloud.getSessions().size();
		// The user entry is clicked here. Offline it shows the no-network toast rather than a
		// login dialog.
		settings.findViewById(R.id.wifi_unbind_ctrl_ll).performClick();
		assertEquals(app.getString(R.string.user_upload_net_noused), ShadowToast.getTextOfLatestToast());
		// Passes if no dialog was ever created or if the latest one is not showing.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		App.idle(1000);
		// After idling 1000 the session count is unchanged, so no login session was requested from
		// the server.
		assertEquals(sessions, cloud.getSessions().size());
	}

	/**
	 * Copies the bitmap's ARGB pixels row by row into one array, with the stride equal to the
	 * width. ZXing reads them as a luminance source and binarizes them, and the decoded text is
	 * returned. decode throws if no code is found, which fails the calling test.
	 */
	static String readQr(ImageView view) throws Exception {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}
}
