/*
 * Boots the app under Robolectric and starts the core service before ServerActivity is built, so
 * the activity starts with the service already running. The card is mounted only after the
 * activity is set up. The window is then drawn off-screen into a bitmap, and its visible labels
 * and the camera's state are printed.
 */
package com.britelix.carcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britelix.carcamera.server.ServerActivity;
import com.britelix.carcamera.ucamservice.UCamDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host (not a test; README): Robolectric creates ServerApplication, the core
 * service starts, ServerActivity opens, the stand-in camera's card from stubs/ is mounted; then it
 * writes a PNG of the screen to target/screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Set before the activity is built, so its layout is inflated for an 800 by 480 dp
		// landscape screen; that fixes the decor view's size and so the bitmap's.
		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
		App.startService();
		ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
		App.mount(App.card(""));

		View screen = activity.getWindow().getDecorView();
		// createBitmap rejects a width or height of zero, so this relies on setup() having already
		// laid out the decor view.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			// PNG is lossless, so the quality value of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		UCamDevice camera = UCamDevice.get();
		System.out.println("screen: target/screen.png " + bitmap.getWidth() + "x" + bitmap.getHeight());
		System.out.println("controls:" + texts);
		System.out.println("camera: " + (camera.isStartedUcam() ? "started" : "stopped") + ", version "
				+ camera.getVersion() + ", device " + camera.getDeviceId() + ", SD status " + camera.getSDStatus()
				+ (camera.isRecord() ? ", recording" : ", not recording")
				+ (camera.isFrontCamera() ? ", front camera" : ", rear camera"));
	}

	/**
	 * Walks the view tree depth first, parent before children, appending " [text]" for each shown
	 * TextView, buttons included. isShown is false when the view or any ancestor is hidden, so
	 * labels in hidden branches are left out while their siblings are still visited; a shown label
	 * "REC" adds " [REC]".
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView && view.isShown()) texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
