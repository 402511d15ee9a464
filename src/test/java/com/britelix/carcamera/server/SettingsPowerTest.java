/*
 * Robolectric tests that drive the power-saving section of the settings screen and check the
 * values the service sends to the camera under set40 and set52. The first test walks each control
 * through to its packed value: set40 holds the level in its low bits, with the motion switch at
 * bit 4 and the collision switch at bit 8. set52 holds a voltage choice plus hours times 1024. The
 * second test shows that the section appears only once the camera reports support, and that
 * choosing the level the camera already has sends nothing. Each test starts the service and mounts
 * a card before reading any state.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static com.britelix.carcamera.App.text;

import android.view.View;

import com.britelix.carcamera.App;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsPowerTest {

	@After
	public void tearDown() {
		// Stops the service and card so the next test begins with no camera state left over.
		App.stop();
	}



	@Test
	public void powerSavingChoicesAreSentAsTheServicePacksThem() throws Exception {
		App.startService();
		App.mount(App.card("batssly=1"));
		UCamPreference pref = new UCamPreference(App.service.get());
		assertEquals("257", App.state("set40")); // level 1 | motion 0 << 4 | collision 1 << 8, sent at start
		SettingsActivity a = App.settings();
		assertEquals(View.VISIBLE, a.findViewById(R.id.settings_main_ssly_ll).getVisibility());
		a.findViewById(R.id.settings_main_ssly_ll).performClick();

		SettingsGeneralTest.choose(a, R.id.ssly_qyzl_ctrl_ll, 2);
		assertEquals(2, pref.getSslyQyzlLevel());
		// Level 2 with collision still on gives 2 + 256 = 258.
		assertEquals("258", App.state("set40"));
		assertEquals("Time-lapse", text(a, R.id.ssly_qyzl_ctrl));
		SettingsGeneralTest.choose(a, R.id.ssly_qyzl_ctrl_ll, 0);
		// Level 0 keeps only the collision bit, 256. It also switches set52 to its off form.
		assertEquals("256", App.state("set40"));
		assertEquals("" + 0xFF10, App.state("set52")); // off: power off with the ACC
		SettingsGeneralTest.choose(a, R.id.ssly_qyzl_ctrl_ll, 1);
		assertEquals("257", App.state("set40"));
		assertEquals("" + (18 + 3 * 1024), App.state("set52")); // on again: 12.0 V, 3 hours

		a.findViewById(R.id.switch_ssly_ydzc).performClick();
		assertEquals(1, pref.getSslyYdzc());
		// Turning motion on adds 1 << 4: 1 + 16 + 256 = 273.
		assertEquals("" + (1 | 1 << 4 | 1 << 8), App.state("set40"));
		a.findViewById(R.id.switch_ssly_pzzc).performClick();
		assertEquals(0, pref.getSslyPzzc());
		// This switch starts on, so the click turns collision off and leaves 1 + 16 = 17.
		assertEquals("" + (1 | 1 << 4), App.state("set40"));

		SettingsGeneralTest.choose(a, R.id.ssly_gjdy_ctrl_ll, 4);
		assertEquals(4, pref.getSslyGjdy());
		// Voltage choice 4 moves the low part from 18 to 20, while the hours part stays 3 * 1024.
		assertEquals("" + (20 + 3 * 1024), App.state("set52"));
		assertEquals("12.4 V", text(a, R.id.ssly_gjdy_ctrl));

		SettingsGeneralTest.choose(a, R.id.ssly_gjsj_ctrl_ll, 5);
		assertEquals(5, pref.getSslyGjsj());
		// Choice 5 is 30 hours, so 20 + 30 * 1024 = 30740. The voltage part is kept.
		assertEquals("" + (20 + 30 * 1024), App.state("set52"));
		assertEquals("30 hours", text(a, R.id.ssly_gjsj_ctrl));
		SettingsGeneralTest.choose(a, R.id.ssly_gjsj_ctrl_ll, 1);
		assertEquals("" + (20 + 6 * 1024), App.state("set52"));
		assertEquals("6 hours", text(a, R.id.ssly_gjsj_ctrl));
	}

	@Test
	public void shownOnlyForWhatTheCameraReportsAndTheSameLevelIsNotResent() throws Exception {
		App.startService();
		// The card reports neither power-saving capability, so the settings entry stays hidden.
		App.mount(App.card("tlvssly=0 batssly=0"));
		assertEquals(View.GONE, App.settings().findViewById(R.id.settings_main_ssly_ll).getVisibility());

		// set40=-1 seeds the camera's stored value so that any later send shows up as a change.
		App.signal("tlvssly=1 gsensor=0 set40=-1 version=UCAM-T");
		// Waiting on the reported version ensures the status line has been read before the screen
		// is opened again.
		App.waitFor(() -> "UCAM-T".equals(UCamDevice.get().getVersion()));
		SettingsActivity a = App.settings();
		assertEquals(View.VISIBLE, a.findViewById(R.id.settings_main_ssly_ll).getVisibility());
		a.findViewById(R.id.settings_main_ssly_ll).performClick();
		// With only tlvssly reported, the voltage, hours and collision rows stay hidden.
		assertEquals(View.GONE, a.findViewById(R.id.ssly_gjdy_ctrl_ll).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ssly_gjsj_ctrl_ll).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.switch_ssly_pzzc_ll).getVisibility());

		SettingsGeneralTest.choose(a, R.id.ssly_qyzl_ctrl_ll, 1); // the level it has
		// Still -1: choosing the level already in effect sent no packet.
		assertEquals("-1", App.state("set40"));
		SettingsGeneralTest.choose(a, R.id.ssly_qyzl_ctrl_ll, 2);
		assertEquals("258", App.state("set40"));
	}
}
