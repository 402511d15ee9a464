/*
 * Stateless static helpers: every call fetches WifiManager or ConnectivityManager from the given
 * context and answers from it. Connection checks return false, and address or name lookups return
 * "", when a manager or info is missing. Opening the hotspot switches station Wi-Fi off first,
 * then enables the hotspot with a configuration built from the saved one or a new one.
 */
package com.britelix.carcamera.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Wi-Fi station and hotspot helpers over WifiManager and ConnectivityManager. The hotspot calls
 * are hidden WifiManager methods, reached by reflection; where the platform lacks them they fail
 * quietly.
 */
public class UCamWiFiManager {

	/**
	 * Only an open network is defined, so createWifiAp's security step covers just that case.
	 */
	public enum WifiSecurityType {
		WIFICIPHER_NOPASS
	}

	private static WifiManager getWifiManager(Context context) {
		// Taken from the application context, whatever context the caller passes.
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True when any network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = getConnectivityManager(context);
		if (cm == null) return false;
		// Looks at every network type, not just the active one, and returns on the first connected
		// one.
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if (infos != null) {
			for (NetworkInfo info : infos) {
				if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = getConnectivityManager(context);
		if (cm == null) return false;
		// Only the network currently in use counts, unlike in isNetworkAvailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager cm = getConnectivityManager(context);
		if (cm == null) return false;
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isWifiEnabled(Context context) {
		WifiManager wm = getWifiManager(context);
		return wm != null && wm.isWifiEnabled();
	}

	public static void openWifi(Context context) {
		WifiManager wm = getWifiManager(context);
		if (wm != null && !wm.isWifiEnabled()) {
			// Only toggled when the state differs, so repeated calls do nothing.
			wm.setWifiEnabled(true);
		}
	}

	public static void closeWifi(Context context) {
		WifiManager wm = getWifiManager(context);
		if (wm != null && wm.isWifiEnabled()) {
			wm.setWifiEnabled(false);
		}
	}

	public static boolean isWifiApEnabled(Context context) {
		try {
			Method method = WifiManager.class.getMethod("isWifiApEnabled");
			return (Boolean) method.invoke(getWifiManager(context));
		} catch (Throwable e) {
			return false;
		}
	}

	private static WifiConfiguration getWifiApConfiguration(Context context) {
		try {
			Method method = WifiManager.class.getMethod("getWifiApConfiguration");
			return (WifiConfiguration) method.invoke(getWifiManager(context));
		} catch (Throwable e) {
			return null;
		}
	}

	private static boolean setWifiApEnabled(Context context, WifiConfiguration config, boolean enabled) {
		try {
			// The hidden call's result is the return value; a failure is printed and gives false.
			Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(getWifiManager(context), config, enabled);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens the hotspot. A null ssid keeps the hotspot's saved name; the security type is
	 * applied to it.
	 */
	public static boolean createWifiAp(Context context, String ssid, String password, WifiSecurityType type) {
		WifiConfiguration config = null;
		// Without an ssid the saved hotspot configuration is reused; if it cannot be read, a new
		// empty one is used.
		if (ssid == null) {
			config = getWifiApConfiguration(context);
		}
		if (config == null) {
			config = new WifiConfiguration();
		}
		if (ssid != null) {
			config.SSID = ssid;
		}
		// For an open network, key management is reset to NONE and any saved password is cleared.
		// A null type leaves the configuration's security as it was.
		if (type == WifiSecurityType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.clear();
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.preSharedKey = null;
		}
		// Station Wi-Fi is turned off before the hotspot is enabled.
		closeWifi(context);
		return setWifiApEnabled(context, config, true);
	}

	public static void closeWifiAp(Context context) {
		if (isWifiApEnabled(context)) {
			// Disabling passes the saved configuration back; nothing happens if the hotspot
			// already reads as off.
			setWifiApEnabled(context, getWifiApConfiguration(context), false);
		}
	}

	/**
	 * SSID of the network the station is connected to, without quotes; "" when none.
	 */
	public static String getSSID(Context context) {
		WifiManager wm = getWifiManager(context);
		if (wm == null) return "";
		WifiInfo info = wm.getConnectionInfo();
		if (info == null || info.getSSID() == null) return "";
		String ssid = info.getSSID();
		// Quoted names are unwrapped, so "\"Car\"" becomes Car; the platform's unknown-SSID marker
		// becomes "", and any other value is returned as it is.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		} else if (ssid.equals(WifiManager.UNKNOWN_SSID)) {
			ssid = "";
		}
		return ssid;
	}

	public static String getApSSID(Context context) {
		WifiConfiguration config = getWifiApConfiguration(context);
		if (config == null || config.SSID == null) return "";
		return config.SSID;
	}

	/**
	 * IPv4 address of the station; "" when it has none.
	 */
	public static String getWiFiIpAddress(Context context) {
		WifiManager wm = getWifiManager(context);
		if (wm == null) return "";
		WifiInfo info = wm.getConnectionInfo();
		if (info == null) return "";
		int ip = info.getIpAddress();
		// 0 means no address has been assigned.
		if (ip == 0) return "";
		// The int holds the first octet in its low byte: 0x0100A8C0 gives 192.168.0.1.
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	/**
	 * IPv4 address of the hotspot's interface (ap*, wlan*, swlan*, softap*); "" when none.
	 */
	public static String getWiFiApIpAddress(Context context) {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				String name = ni.getName();
				// Only names with these prefixes are checked. The first non-loopback IPv4 address
				// on the first matching interface, in enumeration order, is returned.
				if (!(name.startsWith("ap") || name.startsWith("wlan") || name.startsWith("swlan") || name.startsWith("softap"))) {
					continue;
				}
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
