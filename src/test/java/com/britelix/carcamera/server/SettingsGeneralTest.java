/*
 * Checks the general page of SettingsActivity against a running service and a mounted card. Each
 * choice is stored in UCamPreference and, for camera settings, sent as a numbered setting that
 * App.state reads back, while the page label follows the choice. Further cases set the camera
 * clock, format the card through its confirm and progress dialogs, show the camera and app
 * versions, and refuse a format when the card reports no SD card. choose() is also used by
 * SettingsPhoneLinkTest for its list-dialog controls.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.britelix.carcamera.App.text;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.carcamera.App;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralTest {

	@After
	public void tearDown() {
		App.stop();
	}



	/** Clicks a control that opens a list dialog, picks the item at position and confirms. */
	static void choose(SettingsActivity a, int control, int position) {
		a.findViewById(control).performClick();
		// The first idle lets the dialog appear before it is fetched as the latest one; the second
		// lets the confirmed choice be stored, sent and shown.
		App.idle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.message_list);
		// The item is clicked through the adapter's view for that position, so position is the
		// zero-based index in the list.
		list.getAdapter().getView(position, null, list).performClick();
		d.findViewById(R.id.message_ok).performClick();
		App.idle(100);
	}

	@Test
	public void generalChoicesAreSavedAndSentWithTheirCommands() throws Exception {
		App.startService();
		App.mount(App.card("samescreen=1"));
		SettingsActivity a = App.settings();
		UCamPreference pref = new UCamPreference(a);

		// The record length goes out one above its level: level 0 as set12 "1", and later level 2
		// as set12 "3".
		choose(a, R.id.record_ctrl_ll, 0);
		assertEquals(0, pref.getRecordTimeLevel());
		assertEquals("1", App.state("set12"));
		assertEquals("1 minute", text(a, R.id.record_ctrl));
		choose(a, R.id.record_ctrl_ll, 2);
		assertEquals("3", App.state("set12"));
		assertEquals("10 minutes", text(a, R.id.record_ctrl));

		// Collision sensitivity goes out unchanged as set26, and level 0 is labelled "Off".
		choose(a, R.id.collision_ctrl_ll, 1);
		assertEquals(1, pref.getSensorLevle());
		assertEquals("1", App.state("set26"));
		choose(a, R.id.collision_ctrl_ll, 0);
		assertEquals("0", App.state("set26"));
		assertEquals("Off", text(a, R.id.collision_ctrl));

		choose(a, R.id.rotate_ctrl_ll, 1);
		assertEquals(1, pref.getImageStatus());
		assertEquals("1", App.state("set37"));
		choose(a, R.id.rotate_ctrl_ll, 0);
		assertEquals("0", App.state("set37"));

		// Sound recording starts on, so the first click stores and sends 0 as set13 and the second
		// click sends 1.
		a.findViewById(R.id.switch_videosound).performClick();
		assertEquals(0, pref.getRecordAudioStatus());
		assertEquals("0", App.state("set13"));
		a.findViewById(R.id.switch_videosound).performClick();
		assertEquals("1", App.state("set13"));

		// GPS, and parking below, start off, so their first click gives 1 on set33 and set27.
		a.findViewById(R.id.switch_gps).performClick();
		assertEquals(1, pref.getGpsStatus());
		assertEquals("1", App.state("set33"));
		a.findViewById(R.id.switch_gps).performClick();
		assertEquals("0", App.state("set33"));

		a.findViewById(R.id.switch_park).performClick();
		assertEquals(1, pref.getParkStatus());
		assertEquals("1", App.state("set27"));
		a.findViewById(R.id.switch_park).performClick();
		assertEquals("0", App.state("set27"));

		// Only the preference is checked for the floating window switch; no camera setting is read
		// for it.
		a.findViewById(R.id.switch_floatwin).performClick();
		assertEquals(0, pref.getPopWindowStatus());
		a.findViewById(R.id.switch_floatwin).performClick();
		assertEquals(1, pref.getPopWindowStatus());

		// The card was mounted with samescreen=1, and the picture-in-picture row is expected to be
		// visible before its switch is used.
		assertEquals(View.VISIBLE, a.findViewById(R.id.picinpic_ll).getVisibility());
		a.findViewById(R.id.switch_picinpic).performClick();
		assertEquals(0, pref.getPicInPicStatus());
		a.findViewById(R.id.switch_picinpic).performClick();
		assertEquals(1, pref.getPicInPicStatus());

		choose(a, R.id.soundmode_ctrl_ll, 1);
		assertEquals(1, pref.getSoundType());
		assertEquals("Short tones", text(a, R.id.soundmode_ctrl));
		choose(a, R.id.soundmode_ctrl_ll, 2);
		assertEquals(2, pref.getSoundType());
		assertEquals("Speech", text(a, R.id.soundmode_ctrl));
	}

	@Test
	public void setTimeFormatTheCardAndShowTheVersions() throws Exception {
		App.startService();
		App.mount(App.card("version=UCAM-2.5", "front/MOVI2026_01_02_03_04_05_0001.avi",
				"rear/PICT2026_01_02_03_04_06_0001.jpg"));
		// Requests a front video thumbnail so that thumb0_1.jpgs appears under the data path; the
		// format later is expected to delete it.
		UCamDevice.get().sendFileThumbCmd(UCamDevice.FILE_MODE_FRONT_VIDEO, 57, 1);
		File thumb = new File(UCamUtils.getDataPath(App.service.get()), "thumb/thumb0_1.jpgs");
		App.waitFor(thumb::exists);
		SettingsActivity a = App.settings();
		assertEquals("UCAM-2.5", text(a, R.id.version_ctrl));
		assertEquals("1.0", text(a, R.id.appversion_ctrl));

		// the service set the clock when the camera started; mark it, then set it again
		App.signal("set19=-1 version=UCAM-2.6");
		// The signal sets set19 to -1 and changes the version. Waiting for the new version shows
		// the signal was taken in before the time entry is clicked.
		App.waitFor(() -> "UCAM-2.6".equals(UCamDevice.get().getVersion()));
		a.findViewById(R.id.time_ctrl_ll).performClick();
		// Clicking the time entry sends set19 as "0" and shows the sync toast.
		assertEquals("0", App.state("set19"));
		assertEquals("Sync camera clock", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.formatsd_ctrl_ll).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Format the SD card? All recordings will be erased.",
				((TextView) confirm.findViewById(R.id.message_msg)).getText().toString());
		// Cancel leaves the card alone, so the single front recording is still there.
		confirm.findViewById(R.id.message_cancel).performClick();
		assertEquals(1, new File(App.card, "front").list().length);

		a.findViewById(R.id.formatsd_ctrl_ll).performClick();
		confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.message_ok).performClick();
		assertFalse(confirm.isShowing());
		// Confirming empties both the front and rear folders and removes the cached thumbnail.
		assertEquals(0, new File(App.card, "front").list().length);
		assertEquals(0, new File(App.card, "rear").list().length);
		assertFalse(thumb.exists());
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is a new dialog, not the confirm, and it is expected to close within
		// an idle of 10000.
		assertNotSame(confirm, progress);
		assertTrue(progress.isShowing());
		App.idle(10000);
		assertFalse(progress.isShowing());

		// a sync gives the camera the system's clock, whatever set it before
		UCamDevice.get().sendCmdData(19, 0, "1950000000"); // in 2031
		// The sync replaces the later clock. The format emptied the front folder, so its first
		// entry is expected to be the new picture, named with the current year.
		a.findViewById(R.id.time_ctrl_ll).performClick();
		App.service.get().takePicture();
		String year = new SimpleDateFormat("yyyy").format(new Date());
		assertTrue(new File(App.card, "front").list()[0].startsWith("PICT" + year));
	}

	@Test
	public void formatWithoutACardIsRefused() throws Exception {
		App.startService();
		// With sdstatus=0 the card reports no SD card, so the click only shows "No SD card", opens
		// no dialog and leaves the recording in place.
		App.mount(App.card("sdstatus=0", "front/MOVI2026_01_02_03_04_05_0001.avi"));
		SettingsActivity a = App.settings();
		a.findViewById(R.id.formatsd_ctrl_ll).performClick();
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(1, new File(App.card, "front").list().length);
	}
}
