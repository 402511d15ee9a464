/*
 * Drives the service's location handling through Robolectric's shadow location manager and checks
 * what reaches the camera's state and the GPS track on disk. Each test starts the service and
 * mounts a card made with record=0, after which the record state reads 1. Fixes are fed in through
 * fix, which advances the main looper two seconds before each fix and a tenth of a second after
 * it. Results are read back through App.state keys and through the day files in the gps folder
 * under the data path.
 */
package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.britelix.carcamera.App;
import com.britelix.carcamera.utils.UCamUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Location fixes to the camera while it records, the first fix sets its clock, the GPS track. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void setUp() {
		// Both location permissions and an enabled GPS provider are set before every test, so the
		// service can ask for updates and simulated fixes are delivered.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		App.stop();
	}

	@Test
	public void fixesGoToTheCameraAndTheTrack() throws Exception {
		File track = new File(UCamUtils.getDataPath(app), "gps");
		// Clearing the track folder first means the later listFiles sees only the day file written
		// by this test.
		UCamUtils.deleteFile(track);
		UCamCoreService service = App.startService();
		App.mount(App.card("record=0"));
		assertEquals("1", App.state("record"));
		service.setGpsStatus(1);
		// Turning GPS on shows as 1 in the camera's set33 state.
		assertEquals("1", App.state("set33"));

		fix(113.5, 22.25, 25, 90, 1600000000000L);
		// 113.5° is 113°30'00" east and 22.25° is 22°15'00" north, and 25 m/s times 3.6 gives the
		// trailing 90 km/h.
		assertEquals("E113.30.00 N22.15.00 90", App.state("text32"));
		fix(-0.125, 51.5, 3, 180, 1600000002000L);
		// A negative longitude shows as W, and 0.125° is 7.5 minutes, written 07.30; 3 m/s is 10.8
		// km/h, shown rounded as 11.
		assertEquals("W000.07.30 N51.30.00 11", App.state("text32"));

		// the first fix's time sets the camera's clock, a few seconds later
		App.idle(5000);
		// The clock takes the first fix's time in whole seconds, so 1600000000000 ms gives
		// 1600000000; the later fix does not move it.
		assertEquals("1600000000", App.state("text19"));

		File[] days = track.listFiles();
		assertEquals(1, days.length);
		List<String> lines = Files.readAllLines(days[0].toPath());
		// Each track line holds longitude, latitude, fix time in ms, then bearing and km/h speed,
		// both times ten: the second fix gives 180° as 1800 and 10.8 km/h as 108.
		assertEquals(List.of("113.5,22.25,1600000000000,900,900", "-0.125,51.5,1600000002000,1800,108"), lines);
		// The written day file must also be accepted by UCamSuperDog's GPS reader.
		assertTrue(UCamSuperDog.get().readGpsFile(days[0].getPath()));
	}

	@Test
	public void onlyRecordingWithGpsOnSendsFixesAndAFixAtZeroSendsZeros() throws Exception {
		UCamCoreService service = App.startService();
		App.mount(App.card("record=0"));
		fix(113.5, 22.25, 25, 90, 1600000000000L);
		// With GPS still off the fix is not passed on, and text32 is never set.
		assertNull(App.state("text32"));

		service.setGpsStatus(1);
		fix(0, 0, 10, 0, 1600000002000L);
		// Once GPS is on, a fix at 0,0 is still sent rather than treated as no fix.
		assertEquals("E000.00.00 N00.00.00 0", App.state("text32"));

		service.switchRec();
		assertEquals("0", App.state("record"));
		fix(113.5, 22.25, 25, 90, 1600000004000L);
		// After recording stops, the new fix does not replace the last text sent.
		assertEquals("E000.00.00 N00.00.00 0", App.state("text32"));
	}

	/** A fix from the GPS, two seconds after the last (the app asks for one every two seconds). */
	private void fix(double lon, double lat, float speed, float bearing, long time) {
		// Advancing the looper two seconds first matches the two-second interval the app asks for.
		App.idle(2000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setTime(time);
		// The elapsed-realtime stamp comes from the simulated clock, so the fix carries the
		// current time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// The short idle lets the service's handlers take the delivered fix before the caller
		// asserts.
		App.idle(100);
	}
}
