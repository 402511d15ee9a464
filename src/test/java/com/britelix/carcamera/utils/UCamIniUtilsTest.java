package com.britelix.carcamera.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.britelix.ucam_car.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class UCamIniUtilsTest {

	@Test
	public void netparamIsReadAndSavedByItsRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("UCamCar", context.getString(R.string.app_name));
		String path = UCamUtils.getNetParamFile(context);
		try (FileWriter w = new FileWriter(path)) {
			w.write("loose=dropped\n[sys]\nsn=123\nurl=a=b\nblank= \n [no]\n[user]\nname=me\n");
		}
		UCamIniUtils ini = new UCamIniUtils(path);
		assertEquals("123", ini.get("sys", "sn", "0"));
		assertEquals("none", ini.get("sys", "url", "none"));
		assertEquals("none", ini.get("sys", "blank", "none"));
		assertEquals("none", ini.get("", "loose", "none"));
		ini.set("user", "id", 7);
		ini.set("sys", "sn", "456");
		ini.save();

		UCamIniUtils again = new UCamIniUtils(path);
		assertEquals("456", again.get("sys", "sn", "0"));
		assertEquals("me", again.get("user", "name", ""));
		assertEquals("7", again.get("user", "id", ""));
		assertEquals("[sys]\nsn=456\nblank= \n[user]\nname=me\nid=7\n",
				new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
	}
}
