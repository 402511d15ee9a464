/*
 * Robolectric tests of the service's debug broadcast and of how time changes reach the camera. The
 * debug broadcast is obeyed only once the app holds DUMP. Type 1 sets the log level, type 2 starts
 * or stops a file log, and type 3 starts or stops a UDP net log. The tests check which log lines
 * reach the file and a local socket. Time, timezone and date broadcasts each send the phone's
 * clock to the camera as text19, except for a BTY camera, which gets none.
 */
package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Application;
import android.content.Intent;

import com.britelix.carcamera.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The debug broadcast's log level, file log and net log; time changes set the camera's clock. */
@RunWith(RobolectricTestRunner.class)
public class DebugBroadcastTest {
	/**
	 * Prefix used to pick this test's lines out of everything else the logs carry.
	 */
	private static final String TAG = "DebugBroadcastTest";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Resets the device's logging because the level and sinks would otherwise leak into later
		// tests.
		UCamDevice.get().setLogLevel(0);
		UCamDevice.get().stopFileLog();
		UCamDevice.get().stopNetLog();
		App.stop();
	}

	@Test
	public void debugBroadcastSetsTheLevelTheFileLogAndTheNetLog() throws Exception {
		App.startService();
		File file = new File(System.getProperty("java.io.tmpdir"), "debug-broadcast.log");
		// Removes any earlier log so the existence check below means nothing was written.
		file.delete();
		// from an app without DUMP: ignored (adb's shell and the system hold it)
		debug(new Intent().putExtra("type", 2).putExtra("path", file.getPath()));
		Log.e(TAG, "not kept");
		assertFalse(file.exists());
		// With DUMP granted the same file-log request is obeyed.
		shadowOf(app).grantPermissions(Manifest.permission.DUMP);
		// Port 0 lets the system pick a free port; the socket binds to loopback, where the net log
		// is sent.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			debug(new Intent().putExtra("type", 2).putExtra("path", file.getPath()));
			debug(new Intent().putExtra("type", 3).putExtra("port", socket.getLocalPort()).putExtra("addr", "127.0.0.1"));
			// Level 3 drops the debug line and keeps the warning and the error, in the order
			// written.
			debug(new Intent().putExtra("type", 1).putExtra("level", 3));
			Log.d(TAG, "a detail");
			Log.w(TAG, "a warning");
			Log.e(TAG, "an error");
			assertEquals(List.of(TAG + ": a warning\n", TAG + ": an error\n"), received(socket));

			// a net log without its address, a file log without its path: each is stopped
			debug(new Intent().putExtra("type", 3).putExtra("port", socket.getLocalPort()));
			debug(new Intent().putExtra("type", 2));
			Log.e(TAG, "not kept");
			assertEquals(List.of(), received(socket));
		}
		// The file also holds other log lines, so only this test's lines are compared; they are
		// written without the trailing newline the datagrams carry.
		List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath()));
		lines.removeIf(line -> !line.startsWith(TAG));
		assertEquals(List.of(TAG + ": a warning", TAG + ": an error"), lines);
	}

	@Test
	public void timeChangesSetTheCameraClock() throws Exception {
		App.startService();
		App.mount(App.card("record=0"));
		for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED }) {
			// Resets the camera's clock value so a fresh send is visible after each broadcast.
			App.signal("text19=0");
			app.sendBroadcast(new Intent(action));
			App.idle(200);
			long sent = Long.parseLong(App.state("text19"));
			// text19 carries Unix seconds, so it must lie within 5 s of the current time.
			assertTrue(action, Math.abs(sent - System.currentTimeMillis() / 1000) < 5);
		}
	}

	@Test
	public void aBtyCameraKeepsItsOwnClock() throws Exception {
		App.startService();
		App.mount(App.card("version=BTY-2.0"));
		// Mounting a camera reporting a BTY version sends set14 as 1.
		assertEquals("1", App.state("set14"));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		App.idle(200);
		// No clock value was ever sent to this camera, even after a time change.
		assertNull(App.state("text19"));
	}

	/**
	 * Sends the intent as the debug action and lets the service handle it before the next step.
	 */
	private void debug(Intent intent) {
		app.sendBroadcast(intent.setAction(UCamCoreService.ACTION_DEBUG));
		App.idle(10);
	}

	/** This test's lines among the datagrams that have come (the logs are sent as they are written). */
	private static List<String> received(DatagramSocket socket) throws Exception {
		// Reads datagrams until none arrives for 300 ms, then returns this test's lines in arrival
		// order.
		List<String> lines = new ArrayList<>();
		socket.setSoTimeout(300);
		try {
			while (true) {
				// One datagram per log line; a line longer than 2048 bytes would be cut to the
				// buffer.
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (line.startsWith(TAG)) lines.add(line);
			}
		} catch (SocketTimeoutException e) {
			return lines;
		}
	}
}
