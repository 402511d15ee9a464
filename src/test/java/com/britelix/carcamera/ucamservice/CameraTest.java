/*
 * Robolectric tests of the camera lifecycle as the core service drives it. A mounted card that
 * carries the camera's marker starts the camera and its server, and the stored preferences are
 * pushed to it under their setNN keys. The status line in the foreground notification follows the
 * card and recording states the camera signals. Detaching the matching USB device stops
 * everything. A second test drives photo, record, lock and camera switching from the on-screen
 * controls and from the voice broadcasts, then checks files on the card and the camera's state.
 */
package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.britelix.carcamera.App;
import com.britelix.carcamera.server.ServerActivity;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@After
	public void tearDown() {
		// Stops the service so the next test starts fresh.
		App.stop();
	}

	/**
	 * Reads the status text shown in the foreground notification by inflating its custom view. It
	 * returns null when there is no notification, when foreground has been stopped, or when the
	 * notification has no custom view.
	 */
	private static String status(UCamCoreService service) {
		Notification n = shadowOf(service).getLastForegroundNotification();
		if (n == null || !shadowOf(service).isForegroundStopped() && n.contentView == null) return null;
		if (shadowOf(service).isForegroundStopped()) return null;
		return ((TextView) n.contentView.apply(service, null).findViewById(R.id.statusinfo)).getText().toString();
	}

	/**
	 * A UsbDevice cannot be built through its constructor here, so a shadow instance is created
	 * and its name set by reflection. The test below shows that the service tells devices apart by
	 * this name.
	 */
	private static Intent usb(String action, String name) {
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", name);
		return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device);
	}

	@Test
	public void mountedCardStartsTheCameraAndUsbDetachStopsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UCamCoreService service = App.startService();
		app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, "/dev/bus/usb/001/002"));
		// Renaming the card's dummy file leaves a mounted card without it, and the camera does not
		// start from that card.
		File nocamera = App.card("");
		new File(nocamera, "dummy").renameTo(new File(nocamera, "other"));
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.fromFile(nocamera)));
		App.idle(600);
		assertFalse(UCamDevice.get().isStartedUcam());

		App.mount(App.card("record=0"));
		assertTrue(UCamDevice.get().isStartedUcam());
		// The record-time level is sent one higher, so a stored level 2 goes out as "3".
		int level = service.getPreference().getRecordTimeLevel();
		assertEquals("" + (level + 1), App.state("set12"));
		assertEquals("" + service.getPreference().getGpsStatus(), App.state("set33"));
		assertEquals("" + service.getPreference().getSensorLevle(), App.state("set26"));
		assertEquals("" + service.getPreference().getParkStatus(), App.state("set27"));
		assertEquals("" + service.getPreference().getRecordAudioStatus(), App.state("set13"));
		// The camera's clock value is sent as the camera starts.
		assertNotNull(App.state("text19"));
		// The service starts recording as soon as the camera starts.
		assertEquals("1", App.state("record"));
		assertEquals(service.getString(R.string.status_record), status(service));
		assertTrue(UCamDevice.get().isStartedServer());
		assertTrue(UCamDevice.get().getServerPort() > 0);

		// Each sdstatus value maps to its own status line: 0 no card, 2 full, 3 error. Value 1
		// with record=0 shows not recording.
		App.signal("sdstatus=0");
		App.waitFor(() -> service.getString(R.string.status_storage_state_null).equals(status(service)));
		App.signal("sdstatus=2");
		App.waitFor(() -> service.getString(R.string.status_storage_state_full).equals(status(service)));
		App.signal("sdstatus=3");
		App.waitFor(() -> service.getString(R.string.status_storage_state_error).equals(status(service)));
		App.signal("sdstatus=1 record=0");
		App.waitFor(() -> service.getString(R.string.status_norecord).equals(status(service)));

		// Detaching a device with a different name leaves the camera running.
		app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_DETACHED, "/dev/bus/usb/001/009"));
		App.idle(10);
		assertTrue(UCamDevice.get().isStartedUcam());
		app.sendBroadcast(usb(UsbManager.ACTION_USB_DEVICE_DETACHED, "/dev/bus/usb/001/002"));
		// Detaching the device attached at the start removes the notification and stops both the
		// camera and its server.
		App.waitFor(() -> status(service) == null);
		assertFalse(UCamDevice.get().isStartedUcam());
		assertFalse(UCamDevice.get().isStartedServer());
	}

	@Test
	public void photoRecordLockAndSwitchFromTheScreenAndByVoice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		App.startService();
		// Two clips a minute apart; the lock command below acts only on the later one.
		App.mount(App.card("record=0", "front/MOVI2026_12_16_10_20_30_0001.avi", "front/MOVI2026_12_16_10_21_30_0002.avi"));
		ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
		App.idle(100);

		activity.findViewById(R.id.ctrl_takepic).performClick();
		// One photo control click writes one PICT…jpg file into front.
		assertEquals(1, new File(App.card, "front").list((d, n) -> n.startsWith("PICT") && n.endsWith(".jpg")).length);
		assertEquals("1", App.state("record"));
		activity.findViewById(R.id.ctrl_takevideo).performClick();
		assertEquals("0", App.state("record"));
		activity.findViewById(R.id.ctrl_takevideo).performClick();
		assertEquals("1", App.state("record"));

		// The voice commands arrive as broadcasts to the service and act like the screen controls.
		app.sendBroadcast(new Intent(UCamCoreService.SOUND_CLOSE_VIDEORECORDING));
		App.idle(10);
		assertEquals("0", App.state("record"));
		app.sendBroadcast(new Intent(UCamCoreService.SOUND_OPEN_TAKEPICTURE));
		App.idle(10);
		assertEquals(2, new File(App.card, "front").list((d, n) -> n.startsWith("PICT")).length);
		app.sendBroadcast(new Intent(UCamCoreService.SOUND_OPEN_LOCKFILE));
		App.idle(10);
		// Locking renames the latest clip from MOVI to LOCK and leaves the earlier clip as it was.
		assertTrue(new File(App.card, "front/LOCK2026_12_16_10_21_30_0002.avi").exists());
		assertTrue(new File(App.card, "front/MOVI2026_12_16_10_20_30_0001.avi").exists());
		app.sendBroadcast(new Intent(UCamCoreService.SOUND_OPEN_SWITCHREAR));
		App.idle(10);
		assertEquals("0", App.state("front"));
		// Asking for the rear camera again keeps it on rear rather than toggling back.
		app.sendBroadcast(new Intent(UCamCoreService.SOUND_OPEN_SWITCHREAR));
		App.idle(10);
		assertEquals("0", App.state("front"));
		app.sendBroadcast(new Intent(UCamCoreService.SOUND_OPEN_SWITCHFRONT));
		App.idle(10);
		assertEquals("1", App.state("front"));
	}
}
