/*
 * Checks the phone-link and account parts of SettingsActivity against a running service. It
 * chooses Wi-Fi or hotspot mode, whose label reads "Loading…" until the matching system broadcast
 * arrives, and checks that Wi-Fi is switched back on when auto-open is enabled. It moves the UDP
 * discovery server to another port and probes it there, and unbinds the cloud user. Wi-Fi state
 * comes from Robolectric's WifiManager shadow, and the discovery answer uses the SSID set on its
 * connection info. Unbinding is checked against a real loopback socket connected to the device
 * server.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.britelix.carcamera.App.text;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.britelix.carcamera.App;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.ucamservice.UCamServicePreference;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SettingsPhoneLinkTest {
	/**
	 * Loopback is used both as the Wi-Fi address given to the shadow and as the host the phone
	 * socket connects to.
	 */
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

	@After
	public void tearDown() {
		App.stop();
	}

	/** The settings screen on one of its pages, bound to the running service. */
	private static SettingsActivity open(int page) {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The idle lets the activity bind to the running service before the page entry is clicked.
		App.idle(100);
		a.findViewById(page).performClick();
		return a;
	}

	@Test
	public void wifiOrHotspotModeAndAutoOpen() throws Exception {
		App.startService();
		App.mount(App.card("record=0"));
		SettingsActivity a = open(R.id.settings_main_hulian_ll);
		UCamServicePreference net = new UCamServicePreference(a);
		assertEquals("Not set", text(a, R.id.wifi_mode_ctrl));

		// Position 1 chooses the hotspot. Wi-Fi is turned off at once, but the mode is stored only
		// after the hotspot broadcast below arrives.
		SettingsGeneralTest.choose(a, R.id.wifi_mode_ctrl_ll, 1);
		assertEquals("Loading…", text(a, R.id.wifi_mode_ctrl));
		assertFalse(new UCamPreference(a).isFristSetWifiMode());
		assertFalse(wifi.isWifiEnabled());
		// Sends the hotspot state change, named by its action string and carrying state 13. After
		// it, the page stores mode 1 and the device server is running.
		app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra(WifiManager.EXTRA_WIFI_STATE, 13));
		App.idle(600);
		assertEquals(1, net.getWIFIMode());
		assertEquals("Wi-Fi hotspot", text(a, R.id.wifi_mode_ctrl));
		assertTrue(UCamDevice.get().isStartedServer());

		// Position 0 chooses Wi-Fi, which is switched on at once; the enabled broadcast then
		// completes the move to mode 0.
		SettingsGeneralTest.choose(a, R.id.wifi_mode_ctrl_ll, 0);
		assertTrue(wifi.isWifiEnabled());
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		App.idle(600);
		assertEquals(0, net.getWIFIMode());
		assertEquals("Wi-Fi", text(a, R.id.wifi_mode_ctrl));
		assertTrue(UCamDevice.get().isStartedServer());

		// With auto-open on, Wi-Fi that is switched off is back on within an idle of 10000. With
		// auto-open off, it stays off.
		a.findViewById(R.id.switch_autoopen_wifi).performClick();
		assertEquals(1, net.getAutoOpenWifi());
		wifi.setWifiEnabled(false);
		App.idle(10000);
		assertTrue(wifi.isWifiEnabled());

		a.findViewById(R.id.switch_autoopen_wifi).performClick();
		assertEquals(0, net.getAutoOpenWifi());
		wifi.setWifiEnabled(false);
		App.idle(10000);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void udpPortMovesTheDiscoveryServer() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("CarCam");
		shadowOf(info).setInetAddress(LOOPBACK);
		shadowOf(wifi).setConnectionInfo(info);
		App.startService();
		App.mount(App.card("record=0"));
		SettingsActivity a = open(R.id.settings_main_hulian_ll);
		// The port starts at 9000. List item 2 gives 9002 and item 1 gives 9001.
		assertEquals("9000", text(a, R.id.netport_ctrl));
		// The expected discovery answer is the device server port and the SSID joined by a comma,
		// and it stays the same on every port.
		String answer = UCamDevice.get().getServerPort() + ",CarCam";

		a.findViewById(R.id.netport_ctrl_ll).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		App.idle(100);
		assertEquals("9002", text(a, R.id.netport_ctrl));
		assertEquals(9002, new UCamServicePreference(a).getUDPPort());
		// The answer App.probe gets on each new port must match, showing that the discovery server
		// followed the setting.
		assertEquals(answer, App.probe(9002, 5000));

		a.findViewById(R.id.netport_ctrl_ll).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		App.idle(100);
		assertEquals("9001", text(a, R.id.netport_ctrl));
		assertEquals(answer, App.probe(9001, 5000));
	}

	@Test
	public void unbindTheUserAfterConfirming() throws Exception {
		// Stores a bound user and creates a user icon before the service starts, so the page opens
		// showing the nick "Driver One".
		UCamIniUtils netparam = new UCamIniUtils(UCamUtils.getNetParamFile(app));
		netparam.set("sys", "uname", "driver");
		netparam.set("sys", "utoken", "t0k3n");
		netparam.set("sys", "usernick", "Driver One");
		netparam.set("sys", "cloudsize", "2.0G");
		netparam.save();
		File icon = new File(UCamUtils.getUpdatePath(app), "user_img.jpg");
		icon.getParentFile().mkdirs();
		assertTrue(icon.createNewFile());
		App.startService();
		App.mount(App.card("record=0"));
		SettingsActivity a = open(R.id.settings_main_cloud_ll);
		assertEquals("Driver One", text(a, R.id.wifi_unbind_ctrl));

		a.findViewById(R.id.wifi_unbind_ctrl_ll).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Unbind this account?", ((TextView) confirm.findViewById(R.id.message_msg)).getText().toString());
		// Cancel leaves the stored uname untouched.
		confirm.findViewById(R.id.message_cancel).performClick();
		assertEquals("driver", new UCamIniUtils(UCamUtils.getNetParamFile(app)).get("sys", "uname", null));

		// Connects a phone to the device server, and waits until the server has taken it as a
		// client before the unbind.
		try (Socket phone = new Socket(LOOPBACK, UCamDevice.get().getServerPort())) {
			App.waitFor(() -> UCamDevice.get().isStartServerClient());
			a.findViewById(R.id.wifi_unbind_ctrl_ll).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.message_ok).performClick();
			// The 5000 timeout turns a read that never returns into a failure instead of a hang;
			// -1 means the server closed the connection.
			phone.setSoTimeout(5000);
			assertEquals(-1, phone.getInputStream().read()); // the phone is let go
		}
		UCamIniUtils after = new UCamIniUtils(UCamUtils.getNetParamFile(app));
		// Unbinding writes "1" into both uname and utoken rather than removing them, and the page
		// then shows "Not bound" and "0M".
		assertEquals("1", after.get("sys", "uname", null));
		assertEquals("1", after.get("sys", "utoken", null));
		assertEquals("Not bound", text(a, R.id.wifi_unbind_ctrl));
		assertEquals("0M", text(a, R.id.cloud_ctrl));
		assertEquals("Account unbound", ShadowToast.getTextOfLatestToast());
		// The user icon file is deleted, and a com.britelix.ucam_car.USER broadcast is expected to
		// carry usericon set to true.
		assertFalse(icon.exists());
		Intent user = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.britelix.ucam_car.USER".equals(i.getAction())).findFirst().get();
		assertTrue(user.getBooleanExtra("usericon", false));
	}

	@Test
	public void unbindWithNoUserAndNoNetworkIsRefused() throws Exception {
		App.startService();
		App.mount(App.card("record=0"));
		SettingsActivity a = open(R.id.settings_main_cloud_ll);
		// The network is turned off after the page opened. With no user bound, the entry only
		// shows the toast and creates no dialog.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		assertEquals("Not bound", text(a, R.id.wifi_unbind_ctrl));
		a.findViewById(R.id.wifi_unbind_ctrl_ll).performClick();
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
