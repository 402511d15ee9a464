/*
 * Reads and writes three integer service settings in a private preferences store named after the
 * package plus a suffix. A getter returns its built-in default until the matching setter has
 * stored a value.
 */
package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

//----------------------------------------------------------------------
// 服务参数类
//----------------------------------------------------------------------
public class UCamServicePreference {
    public static final String SPF_WIFI_MODE = "sica_wifi_mode";
    public static final String SPF_WIFI_AUTOOPEN = "sica_wifi_autoopen";
    public static final String SPF_UDP_PORT = "sica_udp_prot";
    public static final int UDP_PORT = 9000;

    private SharedPreferences mPreference;

    public UCamServicePreference(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, and every instance opens the same store name, so a value
        // written through one instance is read back through another.
        mPreference = context.getSharedPreferences(context.getPackageName() + "_spfserver", 0);
    }

    public int getAutoOpenWifi() {
        return mPreference.getInt(SPF_WIFI_AUTOOPEN, 0);
    }

    public int getUDPPort() {
        // Returns UDP_PORT (9000) until setUDPPort has stored a port.
        return mPreference.getInt(SPF_UDP_PORT, UDP_PORT);
    }

    public int getWIFIMode() {
        return mPreference.getInt(SPF_WIFI_MODE, 0);
    }

    public void setUDPPort(int port) {
        Editor e = mPreference.edit();
        e.putInt(SPF_UDP_PORT, port);
        // commit writes synchronously and blocks the caller until the store is saved; its boolean
        // result is ignored, as in the other setters.
        e.commit();
    }

    public void setAutoOpenWifi(int value) {
        Editor e = mPreference.edit();
        e.putInt(SPF_WIFI_AUTOOPEN, value);
        e.commit();
    }

    public void setWIFIMode(int value) {
        Editor e = mPreference.edit();
        e.putInt(SPF_WIFI_MODE, value);
        e.commit();
    }
}
