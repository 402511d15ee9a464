/*
 * Tests buying cloud space in UpdateCloudActivity against a CloudServer rooted at the cloud.root
 * directory. The first test logs in through the settings' QR dialog, which the cloud grants for
 * the code the QR holds. It then checks the three goods with the last one recommended and
 * preselected, and pays twice. Each payment must add exactly one cloud order, and the pay dialog's
 * QR must carry that order's code_url. The second test covers paying before any goods have arrived
 * and paying with a token the cloud rejects. tearDown stops the app and logs out, so no test
 * starts logged in.
 */
package com.britelix.carcamera.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.carcamera.App;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;

/** Buying cloud space in UpdateCloudActivity. */
@RunWith(RobolectricTestRunner.class)
public class CloudSpaceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so this start runs once per test.
	 */
	private final CloudServer cloud = CloudServer.start(new File(System.getProperty("cloud.root")));

	@After
	public void tearDown() {
		App.stop();
		App.logout();
	}

	@Test
	public void listsTheGoodsWithTheLastRecommendedAndPayShowsTheOrderQr() throws Exception {
		App.startService();
		login();
		UpdateCloudActivity activity = Robolectric.buildActivity(UpdateCloudActivity.class).setup().get();
		GridView grid = activity.findViewById(R.id.cloud_buy_goods_grid);
		// The goods arrive asynchronously; the wait ends only when all three rows are drawn and
		// the third carries the selection.
		App.waitFor(() -> grid.getChildCount() == 3 && grid.getChildAt(2).findViewById(R.id.cloud_item_frame).isSelected());
		String[][] shown = { { "1024.0M", "￥30", "20", "1G for a year" }, { "5.0G", "￥100", "80", "5G for a year" }, { "10.0G", "￥180", "150", "10G for a year" } };
		for (int i = 0; i < 3; i++) {
			View item = grid.getChildAt(i);
			assertEquals(shown[i][0], text(item, R.id.volume_size));
			assertEquals(shown[i][1], text(item, R.id.price));
			assertEquals(shown[i][2], text(item, R.id.price_discount));
			assertEquals(shown[i][3], text(item, R.id.desc));
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, item.findViewById(R.id.volume_recommend).getVisibility());
			assertEquals(i == 2, item.findViewById(R.id.cloud_item_frame).isSelected());
		}

		// The new order's id follows the chosen item: 3 here with the third one selected, 1 after
		// the first is tapped below; username comes from the login, and paid stays 0 until the QR
		// is paid.
		Map<String, String> order = pay(activity);
		assertEquals("3", order.get("id"));
		assertEquals("driver", order.get("username"));
		assertEquals("0", order.get("paid"));

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Lets the grid redraw so the selection frames reflect the tap before they are checked.
		App.idle(100);
		assertTrue(grid.getChildAt(0).findViewById(R.id.cloud_item_frame).isSelected());
		assertFalse(grid.getChildAt(2).findViewById(R.id.cloud_item_frame).isSelected());
		assertEquals("1", pay(activity).get("id"));
	}

	@Test
	public void payWithoutGoodsOrWithoutAValidLoginGivesItsMessage() {
		App.startService();
		UpdateCloudActivity activity;
		// the cloud is slow (its lock held): pay is pressed before the goods have come
		synchronized (cloud) {
			activity = Robolectric.buildActivity(UpdateCloudActivity.class).setup().get();
			activity.findViewById(R.id.cloud_buy_submit).performClick();
			// Asserted while the cloud's lock is still held, so the goods cannot have arrived and
			// this can only be the no-goods message.
			assertEquals("未选择要购买的商品", ShadowToast.getTextOfLatestToast());
		}
		GridView grid = activity.findViewById(R.id.cloud_buy_goods_grid);
		App.waitFor(() -> grid.getChildCount() == 3);

		// a login the cloud does not know (an old token): the cloud's refusal is shown, no order
		UCamIniUtils ini = new UCamIniUtils(UCamUtils.getNetParamFile(app));
		ini.set("sys", "uname", "driver");
		ini.set("sys", "utoken", "expired");
		ini.save();
		// Order count before the click; equal after it proves the refused pay created no order.
		int orders = cloud.getOrders().size();
		activity.findViewById(R.id.cloud_buy_submit).performClick();
		App.waitFor(() -> "unknown user".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(orders, cloud.getOrders().size());
		// No pay dialog may have been shown at all in this test.
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}

	/** Pays the selected goods; returns the cloud's new order, whose code the pay dialog's QR must show. */
	private Map<String, String> pay(UpdateCloudActivity activity) throws Exception {
		// Counts orders and remembers the latest dialog first; the wait then needs a different
		// dialog that is showing, and the new order must be the one appended at index orders.
		int orders = cloud.getOrders().size();
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.cloud_buy_submit).performClick();
		App.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		List<Map<String, String>> all = cloud.getOrders();
		assertEquals(orders + 1, all.size());
		Map<String, String> order = all.get(orders);
		assertEquals("scan the code to pay", ShadowToast.getTextOfLatestToast());
		ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.qr_image);
		assertEquals(order.get("code_url"), SettingsCloudTest.readQr(qr));
		return order;
	}

	/** The QR login of the settings, granted by the phone. */
	private void login() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_main_cloud_ll).performClick();
		settings.findViewById(R.id.cloud_ctrl_ll).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		ImageView qr = login.findViewById(R.id.qr_image);
		App.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
		cloud.grantLogin(SettingsCloudTest.readQr(qr));
		App.waitFor(() -> !login.isShowing());
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}
}
