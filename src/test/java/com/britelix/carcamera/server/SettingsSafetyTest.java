/*
 * Robolectric tests of the safety section of the settings screen, which covers driver assistance
 * and the speed-camera alerts. setUp removes any unpacked or downloaded speed-camera data, so each
 * test decides whether the data is present. The first test installs the data from the cloud root
 * and traces each choice into the saved preferences and into the set38 value sent to the camera.
 * Assistance turns on or off as the camera's status arrives and the phone's speed is compared with
 * the chosen threshold. The second test shows that, without the data, the speed-camera controls
 * refuse changes and the speed-camera module never starts.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.britelix.carcamera.App.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.CompoundButton;

import com.britelix.carcamera.App;
import com.britelix.carcamera.ucamservice.UCamSuperDog;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class SettingsSafetyTest {
	/**
	 * The Robolectric application shared by setUp and the tests, which is used for file paths and
	 * system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** No speed-camera data yet: neither unpacked nor downloaded. */
	@Before
	public void setUp() {
		// Both places are cleared because the data counts as present if it is either unpacked or
		// still in its downloaded zip.
		UCamUtils.deleteFile(new File(UCamUtils.getSuperDogPath(app)));
		new File(UCamUtils.getUpdatePath(app), UCamSuperDog.SICADOGZIPNAME).delete();
	}

	@After
	public void tearDown() {
		// Stops the service so the next test starts from a fresh state.
		App.stop();
	}

	/**
	 * Builds the settings activity, lets its startup work run for 100 ms, then opens the safety
	 * section. Callers must start the service and mount a card first.
	 */
	private static SettingsActivity openSafety() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		App.idle(100);
		a.findViewById(R.id.settings_main_anquan_ll).performClick();
		return a;
	}


	@Test
	public void driverAssistanceAndSpeedCameraChoices() throws Exception {
		// Location permission and an enabled GPS provider let the simulated fix below reach the
		// service as the current speed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		App.startService();
		App.mount(App.card("showadas=1"));
		// the speed-camera data as the app downloads and unpacks it
		Files.copy(new File(System.getProperty("cloud.root"), "modules/sicadog.zip").toPath(),
				new File(UCamUtils.getUpdatePath(app), UCamSuperDog.SICADOGZIPNAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Unpacks the copied zip the same way the app does after a download; true means the data
		// is ready.
		assertTrue(UCamSuperDog.checkoutSuperDog(app, null));
		SettingsActivity a = openSafety();
		UCamPreference pref = new UCamPreference(a);

		SettingsGeneralTest.choose(a, R.id.adas_ctrl_ll, 1);
		assertEquals(1, pref.getAdasQysdLevel());
		assertEquals("Always", text(a, R.id.adas_ctrl));
		// Choosing a level does not send set38 by itself. The camera's next status report triggers
		// the decision.
		App.signal("lightdark=1"); // the next status from the camera turns its assistance on
		App.waitFor(() -> "1".equals(App.state("set38")));
		SettingsGeneralTest.choose(a, R.id.adas_ctrl_ll, 3);
		assertEquals("Above 80 km/h", text(a, R.id.adas_ctrl));
		// Level 3 needs more than 80 km/h, and no speed has been reported yet, so assistance goes
		// off.
		App.signal("lightdark=0"); // standing still: off
		App.waitFor(() -> "0".equals(App.state("set38")));
		SettingsGeneralTest.choose(a, R.id.adas_ctrl_ll, 5);
		assertEquals("Above 120 km/h", text(a, R.id.adas_ctrl));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Location speed is in metres per second: 131 / 3.6 ≈ 36.4 m/s, which is above the 120
		// km/h threshold of choice 5.
		fix.setSpeed(131 / 3.6f);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(fix);
		App.signal("lightdark=1"); // at 131 km/h: on
		App.waitFor(() -> "1".equals(App.state("set38")));

		// This switch starts on, so the first click saves 0 and the second saves 1 again.
		a.findViewById(R.id.switch_gdpy).performClick();
		assertEquals(0, pref.getAdasGdpy());
		a.findViewById(R.id.switch_gdpy).performClick();
		assertEquals(1, pref.getAdasGdpy());
		// This switch starts off, the opposite of the one above.
		a.findViewById(R.id.switch_pztx).performClick();
		assertEquals(1, pref.getAdasPztx());
		a.findViewById(R.id.switch_pztx).performClick();
		assertEquals(0, pref.getAdasPztx());

		// Opens the speed-camera subsection that holds the rows below.
		a.findViewById(R.id.dog_main).performClick();
		SettingsGeneralTest.choose(a, R.id.dog_ctrl_ll, 2);
		assertEquals(2, pref.getDogQysdLevel());
		assertEquals("Above 60 km/h", text(a, R.id.dog_ctrl));
		// A non-zero level with the data present starts the speed-camera module.
		assertTrue(UCamSuperDog.get().isStarted());
		SettingsGeneralTest.choose(a, R.id.dog_ctrl_ll, 0);
		assertEquals(0, pref.getDogQysdLevel());
		assertEquals("Off", text(a, R.id.dog_ctrl));

		a.findViewById(R.id.switch_gdcsd).performClick();
		assertEquals(0, pref.getDogGdcsd());
		a.findViewById(R.id.switch_gdcsd).performClick();
		assertEquals(1, pref.getDogGdcsd());
		a.findViewById(R.id.switch_aqxxd).performClick();
		assertEquals(0, pref.getDogAqxxd());

		// Confirming saves the check flag and closes the screen.
		a.findViewById(R.id.adas_check).performClick();
		assertEquals(1, pref.getAdasCheck());
		assertTrue(a.isFinishing());
	}

	@Test
	public void speedCameraChoicesAreRefusedWhileItsDataIsMissing() throws Exception {
		App.startService();
		// No power-saving or driver-assistance capability is reported; only the speed-camera data
		// is missing.
		App.mount(App.card("record=0"));
		SettingsActivity a = openSafety();
		UCamPreference pref = new UCamPreference(a);
		a.findViewById(R.id.dog_main).performClick();

		// The level row shows a toast and opens no choice dialog, so the saved level stays 1.
		a.findViewById(R.id.dog_ctrl_ll).performClick();
		assertEquals("Please download the data update first", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(1, pref.getDogQysdLevel());

		// the switches cannot be turned on: each turn is taken back, the saved choice kept
		for (int id : new int[] { R.id.switch_gdcsd, R.id.switch_aqxxd }) {
			CompoundButton sw = a.findViewById(id);
			assertFalse(sw.isChecked());
			sw.performClick();
			assertFalse(sw.isChecked());
		}
		// Both saved choices stay 1 even though the switches show off.
		assertEquals(1, pref.getDogGdcsd());
		assertEquals(1, pref.getDogAqxxd());
		// The module is not started without its data.
		assertFalse(UCamSuperDog.get().isStarted());
	}
}
