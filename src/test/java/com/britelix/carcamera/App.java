package com.britelix.carcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.britelix.carcamera.server.SettingsActivity;
import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/** Test helper: joins the app's parts as Android would, with the camera and cloud stand-ins. */
public final class App {
	public static ServiceController<UCamCoreService> service;
	public static File card;

	/** The cloud serving, and the core service that ServerApplication started, created and bound. */
	public static UCamCoreService startService() {
		CloudServer.start(new File(System.getProperty("cloud.root")));
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(UCamCoreService.class, started).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UCamCoreService.class),
				service.get().onBind(started));
		return service.get();
	}

	/** Ends the screens, the service and the camera, as between two runs of the app. */
	public static void stop() {
		UCamDevice.get().closeAllActivity();
		if (service != null) service.destroy();
		service = null;
		UCamDevice.get().destoryUCamDevice();
	}

	/**
	 * A camera card (DIR/dummy) made from stubs/ucamserver3_jni/card, with more state lines and the
	 * given files, each a copy of its frame.jpg.
	 */
	public static File card(String state, String... files) throws IOException {
		File dir = Files.createTempDirectory("card").toFile();
		card = new File(dir, "dummy");
		new File(card, "front").mkdirs();
		new File(card, "rear").mkdirs();
		File stub = new File("stubs/ucamserver3_jni/card");
		Files.copy(new File(stub, "state").toPath(), new File(card, "state").toPath());
		signal(state);
		byte[] frame = Files.readAllBytes(new File(stub, "frame.jpg").toPath());
		Files.write(new File(card, "frame.jpg").toPath(), frame);
		for (String name : files) Files.write(new File(card, name).toPath(), frame);
		return dir;
	}

	/** Mounts a card as the system tells it, and waits until the camera has started up. */
	public static void mount(File dir) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dir)));
		idle(600);
		waitFor(() -> UCamDevice.get().isStartedUcam());
		idle(2500);
	}

	/** Forgets the cloud login that netparam keeps, as before any login. */
	public static void logout() {
		UCamIniUtils ini = new UCamIniUtils(UCamUtils.getNetParamFile(RuntimeEnvironment.getApplication()));
		for (String key : new String[] { "uname", "utoken", "uicon", "usernick" }) ini.set("sys", key, "1");
		ini.set("sys", "cloudsize", "0M");
		ini.save();
	}

	/** The settings screen, bound to the running service. */
	public static SettingsActivity settings() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle(100);
		return activity;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Sends a discovery probe to the UDP port; the answer, or null when none comes in time. */
	public static String probe(int port, long waitMs) throws IOException {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			s.setSoTimeout(200);
			byte[] out = "ucam?".getBytes(StandardCharsets.US_ASCII);
			long end = System.currentTimeMillis() + waitMs;
			while (System.currentTimeMillis() < end) {
				s.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), port));
				DatagramPacket in = new DatagramPacket(new byte[256], 256);
				try {
					s.receive(in);
					return new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
				} catch (SocketTimeoutException e) {
					// not (yet) answered
				}
			}
			return null;
		}
	}

	/** The phone's file server: answers each request (a name line) with the length and bytes of data, until closed. */
	public static ServerSocket phoneFiles(byte[] data) throws IOException {
		ServerSocket files = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket s = files.accept()) {
					new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeLong(data.length);
					out.write(data);
				} catch (IOException e) {
					return; // closed: the test ends
				}
			}
		}).start();
		return files;
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds; fails after five seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle(50);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A value of the card's state file, where the camera keeps what it signals and was sent. */
	public static String state(String key) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(card, "state"))) {
			p.load(in);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return p.getProperty(key);
	}

	/** Writes state lines, as the hardware would signal them. */
	public static void signal(String lines) throws IOException {
		try (FileWriter w = new FileWriter(new File(card, "state"), true)) {
			w.write(lines.replace(' ', '\n') + "\n");
		}
	}
}
