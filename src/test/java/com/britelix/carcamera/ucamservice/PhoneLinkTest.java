/*
 * Plays the phone app against the camera service over loopback sockets, covering UDP discovery,
 * the line-based command link and the file servers the camera opens for downloads. Each test fakes
 * a Wi-Fi connection named CarCam on the loopback address, starts the service, mounts a card and
 * connects a socket to the server port that UCamDevice reports. Commands go out through send.
 * await reads replies while it keeps running the main looper, and flush queues a marker command
 * behind earlier ones. fetch makes the file servers' request: a file name line, answered by a
 * length-prefixed body or by nothing.
 */
package com.britelix.carcamera.ucamservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.britelix.carcamera.App;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * The discovery port is written to the service's preferences before the service starts.
	 */
	private static final int UDP_PORT = 9003;

	private Application app;
	private Socket phone;
	/**
	 * This reader over the phone socket is set by connectPhone and consumed by await.
	 */
	private BufferedReader fromCamera;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Every test starts with a connection, so discovery has an SSID to report.
		connectWifi("CarCam");
	}

	private static void start() throws IOException {
		App.startService();
		App.mount(App.card("record=0"));
	}

	@After
	public void tearDown() throws IOException {
		// phone stays null in tests that never connect.
		if (phone != null) phone.close();
		App.stop();
	}

	/** The station's connection as the system reports it: this SSID and the loopback address. */
	private void connectWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A null SSID leaves the new WifiInfo blank, which stands for no connection.
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setInetAddress(LOOPBACK);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** The phone app connects to the camera's server. */
	private void connectPhone() throws IOException {
		phone = new Socket(LOOPBACK, UCamDevice.get().getServerPort());
		// The five-second timeout stops a missing reply from blocking a read forever.
		phone.setSoTimeout(5000);
		fromCamera = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
		// Returns only once the service reports its client started, so no command is sent before
		// the service has taken the connection.
		App.waitFor(() -> UCamDevice.get().isStartServerClient());
	}

	private void send(String line) throws IOException {
		OutputStream out = phone.getOutputStream();
		// Commands are UTF-8 lines, each ending in a newline.
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Runs the app until the phone gets a line starting with prefix; the rest of that line. */
	private String await(String prefix) throws IOException {
		// The five-second deadline is wall-clock time, and each pass idles the looper 50 ms so the
		// service can write its reply.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			App.idle(50);
			// Reading only while the reader is ready keeps the loop from waiting on an empty
			// socket; lines with other prefixes are read and dropped.
			while (fromCamera.ready()) {
				String line = fromCamera.readLine();
				if (line.startsWith(prefix)) return line.substring(prefix.length());
			}
		}
		throw new AssertionError("no " + prefix);
	}

	/** Asks a file server for a file: its bytes, or null when the server gives nothing. */
	private static byte[] fetch(String hostAtPort, String name) throws IOException {
		String[] at = hostAtPort.split("@");
		assertEquals("127.0.0.1", at[0]);
		try (Socket s = new Socket(LOOPBACK, Integer.parseInt(at[1]))) {
			s.setSoTimeout(5000);
			s.getOutputStream().write((name + "\n").getBytes(StandardCharsets.UTF_8));
			byte[] all = s.getInputStream().readAllBytes();
			// An empty reply means the server refused the name, as for a path outside its folder.
			if (all.length == 0) return null;
			DataInputStream framed = new DataInputStream(new ByteArrayInputStream(all));
			// The body is an 8-byte big-endian length, read by readLong, followed by exactly that
			// many file bytes.
			long length = framed.readLong();
			byte[] data = framed.readAllBytes();
			assertEquals(length, data.length);
			return data;
		}
	}

	/** Waits until the queued events before it have run: the service toasts a client change. */
	private void flush() throws IOException {
		// CLIENT 1 makes the service toast Phone connected; because lines are handled in order,
		// seeing that toast shows the earlier lines were handled too.
		send("CLIENT 1");
		App.waitFor(() -> "Phone connected".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void discoveryAnswersWithTheServerPortAndSsid() throws Exception {
		new UCamServicePreference(app).setUDPPort(UDP_PORT); // the port chosen in the settings
		start();
		int port = UCamDevice.get().getServerPort();
		// Discovery answers with the server port and the SSID separated by a comma, and it follows
		// a change of SSID.
		assertEquals(port + ",CarCam", App.probe(UDP_PORT, 5000));
		connectWifi("Car Cam 2");
		assertEquals(port + ",Car Cam 2", App.probe(UDP_PORT, 5000));

		connectWifi(null); // no connection: nothing to tell the phone
		// When no answer comes within a second, probe returns null.
		assertNull(App.probe(UDP_PORT, 1000));

		// another app asks for the port by broadcast: answered once
		app.sendBroadcast(new Intent(UCamServiceNet.ACTION_SERVERPORT));
		// Runs at most 20 queued main-looper tasks, so the receiver and its reply broadcast get
		// processed.
		for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
		List<Intent> answers = new ArrayList<>();
		// The sent broadcasts include the request itself, so only those carrying PORT count as
		// answers.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (UCamServiceNet.ACTION_SERVERPORT.equals(sent.getAction()) && sent.hasExtra("PORT")) answers.add(sent);
		assertEquals(1, answers.size());
		assertEquals(port, answers.get(0).getIntExtra("PORT", 0));

		// the service started again at once, as its keeper does: its discovery answers on the same
		// port (each probe, not only the one that ends the old server's last wait)
		App.stop();
		connectWifi("CarCam");
		start();
		// Two probes in a row must each be answered by the new server.
		for (int i = 0; i < 2; i++) assertEquals(UCamDevice.get().getServerPort() + ",CarCam", App.probe(UDP_PORT, 3000));
	}

	@Test
	public void phoneGetsTheSettingsAndItsOwnAreSaved() throws Exception {
		start();
		UCamPreference pref = new UCamPreference(app);
		connectPhone();
		// On connecting, the phone receives the six current settings after the CMD 70020 0 prefix.
		assertEquals("0,1,3,0,0,1", await("CMD 70020 0 "));

		// The six fields are, in order, ADAS level, record time level, sensor level, GPS, park and
		// audio, so 2,0,1,1,1,0 gives ADAS 2 and audio 0.
		send("STATUS 70020 0 2,0,1,1,1,0");
		App.waitFor(() -> pref.getAdasQysdLevel() == 2);
		assertEquals(0, pref.getRecordTimeLevel());
		assertEquals(1, pref.getSensorLevle());
		assertEquals(1, pref.getGpsStatus());
		assertEquals(1, pref.getParkStatus());
		assertEquals(0, pref.getRecordAudioStatus());

		send("STATUS 70020 0 4,2,2,0,1,1");
		App.waitFor(() -> pref.getAdasQysdLevel() == 4);
		assertEquals(2, pref.getRecordTimeLevel());
		assertEquals(2, pref.getSensorLevle());
		// The second command turns GPS off with 0 in the fourth field.
		assertEquals(0, pref.getGpsStatus());

		send("STATUS 70020 0 1,1,0,1,0"); // one field short: ignored
		// flush makes sure the short line was handled before the unchanged values are checked.
		flush();
		assertEquals(4, pref.getAdasQysdLevel());
		assertEquals(2, pref.getRecordTimeLevel());
	}

	@Test
	public void fileServersGiveWholeFilesFromTheirFolderOnly() throws Exception {
		start();
		File video = new File(App.card, "front/MOVI2026_03_04_05_06_07_0001.avi");
		Files.write(video.toPath(), new byte[200000]);
		File gps = new File(UCamUtils.getDataPath(app), "gps/20260304.txt");
		gps.getParentFile().mkdirs();
		// Two track lines go into the gps folder under the data path.
		Files.write(gps.toPath(), "113.9,22.5,0,900,600\n113.91,22.51,0,900,620\n".getBytes(StandardCharsets.US_ASCII));
		connectPhone();

		// The first DOWNFILE names the folder to serve, with 3 as its second field; after the
		// second one the camera replies with the server's address.
		send("DOWNFILE 1 3 " + video.getParent());
		send("DOWNFILE 2 0 ready");
		String media = await("CMD 70025 0 ");
		// The reply's third @-field echoes the 3 sent with the folder.
		assertEquals("3", media.split("@")[2]);
		assertArrayEquals(Files.readAllBytes(video.toPath()), fetch(media, video.getName()));
		// A name that climbs out of the folder gets an empty reply.
		assertNull(fetch(media, "../state"));

		send("DOWNLOAD -1 gps");
		String gpsServer = await("CMD 70028 1 ");
		// Names given to this server are relative to the data path, so they include the gps
		// folder.
		assertArrayEquals(Files.readAllBytes(gps.toPath()), fetch(gpsServer, "gps/20260304.txt"));
		assertNull(fetch(gpsServer, "gps/19990101.txt"));
		File outside = new File(new File(UCamUtils.getDataPath(app)).getParentFile(), "secret.txt");
		Files.write(outside.toPath(), "not for the phone".getBytes(StandardCharsets.US_ASCII));
		// A file one level above the data path is refused even though it exists.
		assertNull(fetch(gpsServer, "../secret.txt"));
	}

	@Test
	public void fileOfferedByThePhoneIsDownloadedToTheUpdateFolder() throws Exception {
		byte[] firmware = new byte[50000];
		// Byte values cycle through i*7 mod 256, so a shifted or truncated copy would not match.
		for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
		try (ServerSocket offer = App.phoneFiles(firmware)) {
			start();
			connectPhone();
			// The offer address is host@port@, with the file name added to the end.
			String at = "127.0.0.1@" + offer.getLocalPort() + "@";

			send("DOWNLOAD 11 " + at + "camera.bin");
			File first = new File(UCamUtils.getUpdatePath(app), "camera.bin");
			// The test waits for the full length and then compares the bytes, which checks that
			// the whole body was copied.
			App.waitFor(() -> first.length() == firmware.length);
			assertArrayEquals(firmware, Files.readAllBytes(first.toPath()));

			// A second DOWNLOAD, with 12 in place of 11, also lands in the update folder.
			send("DOWNLOAD 12 " + at + "data.bin");
			File second = new File(UCamUtils.getUpdatePath(app), "data.bin");
			App.waitFor(() -> second.length() == firmware.length);

			send("DOWNLOAD 11 127.0.0.1@@bad.bin"); // no port: nothing is fetched
			flush();
			// Nothing named bad.bin is created after the flush.
			assertFalse(new File(UCamUtils.getUpdatePath(app), "bad.bin").exists());
		}
	}
}
