/*
 * Shows a small floating window that lists cloud storage plans fetched from a server, lets the
 * user pick one, and submits the chosen plan as a payment order. Each network call runs on its own
 * background thread and hands its results back through mHandler, which runs the posted work on the
 * UI thread. The plan list is parsed into GoodsItem objects held by GoodsItemAdapter, whose
 * selected index is what onClick reads when submitting. A successful order returns a payment URL
 * that showPayDialog renders as a QR code in a dialog.
 */
package com.britelix.carcamera.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.HttpUtils;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCloudActivity extends Activity implements View.OnClickListener {

	private GridView mShopGridView;
	private GoodsItemAdapter mGoodsItemAdapter;
	private String  mPrePlayid = null;
	/**
	 * Created during field initialisation, which happens on the main thread, so every Runnable
	 * posted to it runs on the UI thread in posting order.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Holds at most one QR dialog. The dismiss listener clears it, and onPause and showPayDialog
	 * dismiss it.
	 */
	private 	AlertDialog mPayDialog = null;

	/**
	 * Window features and flags are set before setContentView, because requestWindowFeature fails
	 * once content exists. The two outside-touch flags let taps outside the window reach
	 * onTouchEvent as ACTION_OUTSIDE.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//去除标题栏，
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//允许触摸事件传递到窗口外
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		//接收窗口外的触摸事件
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatecloudspace);

		// Sizes the window from dimension resources and keeps the content behind it undimmed
		// (dimAmount 0).
		final Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.screenBrightness = 1f;
		wl.alpha = 1f; // 设置透明度
		wl.dimAmount = 0f;
		wl.width = (int)getResources().getDimension(R.dimen.dialog_sharepay_widht);
		wl.height = (int)getResources().getDimension(R.dimen.dialog_sharepay_height);
		window.setAttributes(wl);

		mShopGridView = findViewById(R.id.cloud_buy_goods_grid);
		mGoodsItemAdapter = new GoodsItemAdapter(this);
		mShopGridView.setAdapter(mGoodsItemAdapter);
		// A tap only moves the highlight. The purchase itself starts from the submit button.
		mShopGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mGoodsItemAdapter.setSelected(position);
			}
		});

		findViewById(R.id.cloud_buy_submit).setOnClickListener(this);

		// Fills the list asynchronously, so the grid is empty until the server answers.
		getShopping();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps the plan list plus a selected index, where -1 means nothing is chosen.
	 */
	private class GoodsItemAdapter extends BaseAdapter {

		private ArrayList<GoodsItem> datalist;
		private Context mContext;
		private int mSelPosition;

		public GoodsItemAdapter(Context context) {
			super();
			datalist = new ArrayList<GoodsItem>();
			mSelPosition = -1;
			this.mContext = context;
		}

		/**
		 * Out-of-range positions leave the current selection as it is but still refresh the grid.
		 * For example, setSelected(-1) on an empty list keeps -1.
		 */
		public void setSelected(int positon) {
			if(positon >= 0 && positon < datalist.size()) {
				mSelPosition = positon;
			}
			notifyDataSetChanged();
		}

		/**
		 * GoodsItem does not override equals, so contains compares references and two items with
		 * identical fields are both added.
		 */
		public boolean addItem(GoodsItem item) {
			if(!datalist.contains(item)) {
				datalist.add(item);
				return true;
			}
			return false;
		}

		/**
		 * Returns null when no valid row is selected, which onClick turns into a toast.
		 */
		public GoodsItem getSelected() {
			if(mSelPosition >= 0 && mSelPosition < datalist.size()) {
				return datalist.get(mSelPosition);
			}
			return null;
		}

		/**
		 * Does not notify the grid itself. getShopping posts setSelected afterwards, and that call
		 * does the refresh.
		 */
		public void removeAll() {
			datalist.clear();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles row views through the ViewHolder tag, so every field must be reset on each
		 * call, including recommend visibility and selection state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_updatecloudspace_item, parent, false);
				holder = new ViewHolder();
				holder.frame = convertView.findViewById(R.id.cloud_item_frame);
				holder.recommend = convertView.findViewById(R.id.volume_recommend);
				holder.volumeView = convertView.findViewById(R.id.volume_size);
				holder.priceView = convertView.findViewById(R.id.price);
				holder.pricediscountView = convertView.findViewById(R.id.price_discount);
				holder.descView = convertView.findViewById(R.id.desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GoodsItem item = datalist.get(position);
			holder.pricediscountView.setText(item.pricediscount);
			holder.priceView.setText("￥"+item.price);
			// Strikes through the list price, so it reads as the original price next to the
			// discounted one.
			holder.priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.descView.setText(item.desc);
			holder.volumeView.setText(item.volume);
			// volume is taken as a number of megabytes. For example, "2048" is shown as "2.0G"
			// through formatMSize.
			if(!TextUtils.isEmpty(item.volume)) {
				holder.volumeView.setText(formatMSize(Double.valueOf(item.volume)));
			}
			if(item.brecommend) {
				holder.recommend.setVisibility(View.VISIBLE);
			} else {
				holder.recommend.setVisibility(View.GONE);
			}

			if(mSelPosition == position) {
				holder.frame.setSelected(true);
			} else {
				holder.frame.setSelected(false);
			}
			return convertView;
		}

		class ViewHolder {
			TextView volumeView;
			TextView priceView;
			TextView pricediscountView;
			TextView descView;
			View recommend;
			View frame;
		}
	}

	/**
	 * On API 25 and lower, caps the font scale at 1.0 so a larger system text size cannot overflow
	 * the fixed-size window. attachBaseContext covers newer APIs.
	 */
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		Configuration configuration = resources.getConfiguration();
		if(Build.VERSION.SDK_INT <= 25 && configuration.fontScale > 1.0f){
			configuration.fontScale = 1.0f;
			DisplayMetrics displayMetrics = resources.getDisplayMetrics();
			resources.updateConfiguration(configuration, displayMetrics);
		}
		return resources;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// On API 26 and up, the cap is applied by wrapping the base context in one whose
		// configuration has fontScale 1.0.
		if (Build.VERSION.SDK_INT > 25) {
			Configuration configuration = newBase.getResources().getConfiguration();
			configuration.fontScale = 1.0f;
			super.attachBaseContext(newBase.createConfigurationContext(configuration));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// checkPayStatus returns at once while mPrePlayid is null.
		checkPayStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the QR dialog when the activity leaves the foreground. The dismiss listener then
		// nulls the field.
		if(null != mPayDialog && mPayDialog.isShowing()) {
			mPayDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.cloud_buy_submit) {
			final GoodsItem selGoodsItem = mGoodsItemAdapter.getSelected();
			if (null == selGoodsItem) {
				Toast.makeText(this, "未选择要购买的商品", Toast.LENGTH_SHORT).show();
				return;
			}
			// The order request runs off the UI thread. Every view change from it goes through
			// mHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Disables the button while the request is in flight, so repeated taps cannot
					// send several orders.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.cloud_buy_submit).setEnabled(false);
						}
					});
					String rst = "";
					UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(UpdateCloudActivity.this));
					final String username = (String) iniUtils.get("sys", "uname", "1");
					final String usertoken = (String) iniUtils.get("sys", "utoken", "1");
					// "1" is the default returned when no stored name or token exists. In that
					// case the button is re-enabled and nothing is sent or shown.
					if ("1".equals(username) || "1".equals(usertoken)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.cloud_buy_submit).setEnabled(true);
							}
						});
						return;
					}
					UCamPreference preference = new UCamPreference(UpdateCloudActivity.this);
					Map<String, String> params = new HashMap<>();
					params.put("username", username);
					params.put("usertoken", usertoken);
					params.put("volume", selGoodsItem.volume);
					// The order carries the discounted price, not the struck-through list price.
					params.put("price", selGoodsItem.pricediscount);
					params.put("id", selGoodsItem.sid);
					params.put("deviceid", preference.getDeviceID());
					params.put("devicetype", UCamDevice.get().getDeviceName());
					params.put("trade", "NATIVE");
					rst = HttpUtils.submitText("https://api.carcloud.example/api/2020/wechatpay/pay.php", params);
					final String msg;
					String code_url = "";
					// An empty reply, or one of four characters or fewer, is treated as no
					// connection.
					if (TextUtils.isEmpty(rst) || rst.length() <= 4) {
						msg = "未连接到网络， 登录失败！";
					} else {
						String m1 = "未连接到网络， 登录失败！";
						// Only code 1 yields a code_url. On other codes the server's msg is
						// toasted. If parsing fails before msg is read, the default text remains.
						try {
							JSONObject jsonObject = new JSONObject(rst);
							int code = jsonObject.optInt("code");
							m1 = jsonObject.optString("msg");
							if (code == 1) {
								code_url = jsonObject.getString("code_url");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						msg = m1;
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(UpdateCloudActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});

					if (!TextUtils.isEmpty(code_url)) {
						// Copied into a local variable because the Runnable can only capture an
						// effectively final value.
						String url = code_url;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showPayDialog(url);
							}
						});
					}
					// Posted after the dialog Runnable, so the dialog appears before the button is
					// re-enabled.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.cloud_buy_submit).setEnabled(true);
						}
					});
				}

			}).start();
		}
	}

	/**
	 * Fields hold the raw JSON strings. brecommend is set only on the last item of each loaded
	 * list.
	 */
	class GoodsItem {
		String price;
		String desc;
		String pricediscount;
		String sid;
		String volume;
		String type;
		boolean brecommend;
	}

	/**
	 * Replaces any open dialog so that only one QR is shown at a time.
	 */
	public void showPayDialog(String url) {
		if(null != mPayDialog && mPayDialog.isShowing()) {
			mPayDialog.dismiss();
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		View _qrView = inflater.inflate(R.layout.dialog_cloudspace_pay, null);
		ImageView qrImage = (ImageView)_qrView.findViewById(R.id.qr_image);
		float scale = getResources().getDisplayMetrics().density;
		// The QR side is 200 dp in pixels. For example, at density 2.0 it becomes 400 px square.
		int qr_rec = (int) (200 * scale);
		Bitmap qr_bitmap = UCamUtils.generateBitmap(url, qr_rec, qr_rec);
		qrImage.setImageBitmap(qr_bitmap);
		mPayDialog = new AlertDialog.Builder(UpdateCloudActivity.this).create();
		// setContentView is called after show(), so the inflated QR layout replaces the alert's
		// default content.
		mPayDialog.show();
		mPayDialog.setContentView(_qrView);
		mPayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mPayDialog = null;
			}
		});
	}

	/**
	 * Requests the plan list with no parameters. On code 1 it rebuilds the adapter, marks the last
	 * plan as recommended and posts selection of that plan. Other codes post a failure toast.
	 */
	public void getShopping() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				String rst = HttpUtils.submitText("https://api.carcloud.example/api/2020/volume.php", params);
				if (TextUtils.isEmpty(rst) || rst.length() <= 4) {
					return;
				} else {
					try {
						JSONObject jsonObject = new JSONObject(rst);
						int code = jsonObject.optInt("code");
						if(code == 1) {
							mGoodsItemAdapter.removeAll();
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							for(int i=0; i<jsonArray.length();i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								GoodsItem goodsItem = new GoodsItem();
								// getString throws JSONException on a missing key. That ends the
								// loop, the items already added stay, and the catch only logs.
								goodsItem.sid = object.getString("id");
								goodsItem.volume = object.getString("volume");
								goodsItem.price = object.getString("price");
								goodsItem.pricediscount = object.getString("price_discount");
								goodsItem.type = object.getString("type");
								goodsItem.desc = object.getString("desc");
								mGoodsItemAdapter.addItem(goodsItem);
							}
							if (mGoodsItemAdapter.getCount() > 0) {
								GoodsItem goodsItem = (GoodsItem)mGoodsItemAdapter.getItem(mGoodsItemAdapter.getCount() - 1);
								goodsItem.brecommend = true;
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mGoodsItemAdapter.setSelected(mGoodsItemAdapter.getCount() - 1);
								}
							});

						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(UpdateCloudActivity.this, "获取数据失败！", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();
	}
	private void checkPayStatus() {
		// No status request is made while mPrePlayid is null.
		if(null == mPrePlayid) {return;}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("prepayid", mPrePlayid);
				String rst = HttpUtils.submitText("https://api.carcloud.example/api/2020/order-details.php", params);

				if (TextUtils.isEmpty(rst) || rst.length() <= 4) {
					return;
				} else {
					try {
						JSONObject jsonObject = new JSONObject(rst);
						jsonObject.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Takes a byte count. Values below 1 MiB show as a fraction of M, so 524288 gives "0.5M".
	 * Larger values are divided by 1024 while they exceed 1024. For example, 1048576 stops at 1024
	 * with pos 1 and gives "1024K".
	 */
	public static String formatDataSize(double size) {
		String[] Q = { "B", "K", "M", "G", "T", "PB",
				"EB", "ZB", "YB" };
		if(size < 1024 * 1024){
			return String.format("%.1fM", size / (1024 * 1024));
		}
		int pos = 0;
		while(size > 1024){
			size = size / 1024;
			pos++;
		}
		return String.format("%.0f%s", size,Q[pos]);
	}

	/**
	 * Takes megabytes. 512 gives "512.0M", and 2048 is divided once to give "2.0G". Exactly 1024
	 * skips the loop because the test is strict, giving "1024.0M".
	 */
	public static String formatMSize(double size) {
		String[] Q = { "M", "G", "T", "PB",
				"EB", "ZB", "YB" };
		if(size < 1024){
			return String.format("%.1fM", size);
		}
		int pos = 0;
		while(size > 1024){
			size = size / 1024;
			pos++;
		}
		return String.format("%.1f%s", size,Q[pos]);
	}
	/**
	 * ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH, so tapping outside the floating
	 * window closes the activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if(MotionEvent.ACTION_OUTSIDE == action) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
