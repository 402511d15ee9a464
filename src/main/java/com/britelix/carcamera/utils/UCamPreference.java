/*
 * Persists the app's camera, recording, warning and device settings in one private
 * SharedPreferences file named after the package plus "_spfserver". Each getter reads one key and
 * returns a fixed default until a value has been stored. Each setter writes one key, or two for
 * the picture-in-picture position, then calls commit(), which writes synchronously and whose
 * result is ignored. Getters and setters are connected only through the SPF_ key constants, so a
 * getter returns exactly what its matching setter last stored.
 */
package com.britelix.carcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 本地静态数据 SharedPreferences 操作。
 */
public class UCamPreference {

    /**
     * These strings are the keys stored on disk. Changing one leaves earlier saved values
     * unreachable, and its getter falls back to its default. The stored text need not match the
     * constant's name: SPF_SSLY_YDZC stores under "sica_ssly_ldzc".
     */
    public static final String SPF_RECORD_TIME = "sica_recoder_time";
    public static final String SPF_AUDIO = "sica_audio";
    public static final String SPF_GPS_INFO = "sica_gpsinfo_set";
    public static final String SPF_IMAGE_STATUS = "sica_image_rotate";
    public static final String SPF_SHOW_POPWINDOW = "sica_popwindow_set";
    public static final String SPF_SHOW_PICINPIC = "sica_picinpic_set";
    public static final String SPF_DUALSCREEN_DISPLAY = "sica_dualscreen_display_set";
    public static final String SPF_PICINPIC_X = "sica_picinpic_x";
    public static final String SPF_PICINPIC_Y = "sica_picinpic_y";
    public static final String SPF_SSLY_QYZL = "sica_ssly_qyzl";
    public static final String SPF_SSLY_YDZC = "sica_ssly_ldzc";
    public static final String SPF_SSLY_PZZC = "sica_ssly_pzzc";
    public static final String SPF_SSLY_GJDY = "sica_ssly_gjdy";
    public static final String SPF_SSLY_GJSJ = "sica_ssly_gjsj";
    public static final String SPF_APP_BEGINTIME = "sica_app_begintime";
    public static final String SPF_G_SENSOR_LEVEL = "sica_gsensor_level";
    public static final String SPF_GSENSOR_UPLOAD = "sica_gsensor_upload";
    public static final String SPF_PARK_JIANKONG = "sica_park_jiankong";
    public static final String SPF_APP_SOUND = "sica_sound_set";
    public static final String SPF_DEVICE_ID = "sica_device_id";
    public static final String SPF_DEVICE_VERSON = "sica_device_version";
    public static final String SPF_WIFIMODE_FIRST = "sica_wifimode_first";
    public static final String SPF_DOG_QYSD = "sica_dog_qysd";
    public static final String SPF_ADAS_GDPY = "sica_adas_gdpy";
    public static final String SPF_ADAS_PZTX = "sica_adas_pztx";
    public static final String SPF_ADAS_CHECK = "sica_adas_check";
    public static final String SPF_ADAS_QYSD = "sica_adas_qysd";
    public static final String SPF_SAVE_YEAR = "sica_save_year";
    public static final String SPF_WIFI_TIMES = "sica_wifi_used_times";
    public static final String SPF_CLEAN_CACHE = "sica_clean_cache";
    public static final String SPF_DOG_GDCSD = "sica_dog_gdcsd";
    public static final String SPF_DOG_AQXXD = "sica_dog_aqxxd";
    public static final String SPF_STARTIMAGE_VERSION = "sica_startimage_version";
    public static final String SPF_SHARERECORD_TYPE = "sica_sharerecord_type";
    public static final String SPF_SHARERECORD_TIME = "sica_sharerecord_time";
    public static final String SPF_SHAREPICTURE = "sica_sharepicture";

    /**
     * Opened once in the constructor and used by every accessor. No method replaces it.
     */
    private SharedPreferences mPreference;

    public UCamPreference(Context context) {
        // MODE_PRIVATE limits the file to this app. Any Context of the same package opens the same
        // file name, so separate instances see each other's committed values.
        mPreference = context.getSharedPreferences(context.getPackageName() + "_spfserver", Context.MODE_PRIVATE);
    }

    /**
     * 获取电子狗区域速度设定。
     */
    public int getDogQysdLevel() {
        return mPreference.getInt(SPF_DOG_QYSD, 1);
    }

    /**
     * 获取电子狗固定测速点。
     */
    public int getDogGdcsd() {
        return mPreference.getInt(SPF_DOG_GDCSD, 1);
    }

    /**
     * 获取电子狗安全行驶点。
     */
    public int getDogAqxxd() {
        return mPreference.getInt(SPF_DOG_AQXXD, 1);
    }

    public int getAdasQysdLevel() {
        // Unlike the dog speed setting, this defaults to 0 while nothing has been stored.
        return mPreference.getInt(SPF_ADAS_QYSD, 0);
    }

    public int getAdasGdpy() {
        return mPreference.getInt(SPF_ADAS_GDPY, 1);
    }

    public int getAdasPztx() {
        return mPreference.getInt(SPF_ADAS_PZTX, 0);
    }

    public int getAdasCheck() {
        // Defaults to 100, the only int default here outside the range 0 to 3.
        return mPreference.getInt(SPF_ADAS_CHECK, 100);
    }
    /**
     * 安全预警区域设定。
     */
    public int getSslyQyzlLevel() {
        return mPreference.getInt(SPF_SSLY_QYZL, 1);
    }

    /**
     * 获取车道偏向声音提示。
     */
    public int getSslyYdzc() {
        return mPreference.getInt(SPF_SSLY_YDZC, 0);
    }

    public int getSslyPzzc() {
        return mPreference.getInt(SPF_SSLY_PZZC, 1);
    }

    /**
     * 获取安全预警高级设置。
     */
    public int getSslyGjdy() {
        // Defaults to 2, while the neighbouring SSLY settings default to 0 or 1.
        return mPreference.getInt(SPF_SSLY_GJDY, 2);
    }

    /**
     * 设防停车震动预警灵敏度。
     */
    public int getSslyGjsj() {
        return mPreference.getInt(SPF_SSLY_GJSJ, 0);
    }

    /**
     * 获取G-Sensor灵敏度。
     */
    public int getSensorLevle() {
        // Defaults to 3 until setSensorLevle has committed a value.
        return mPreference.getInt(SPF_G_SENSOR_LEVEL, 3);
    }

    /**
     * 获取分段视频长度。默认值:1 ,1分钟 5分钟 10分钟
     */
    public int getRecordTimeLevel() {
        return mPreference.getInt(SPF_RECORD_TIME, 1);
    }

    /**
     * 视频录制音频状态.默认值：1 [1-开启 0-禁止]
     */
    public int getRecordAudioStatus() {
        return mPreference.getInt(SPF_AUDIO, 1);
    }

    /**
     * GPS信息显示状态. [1-开启 0-禁用]
     */
    public int getGpsStatus() {
        return mPreference.getInt(SPF_GPS_INFO, 0);
    }

    /**
     * 停车监控状态. [1-开启 0-禁用]
     */
    public int getParkStatus() {
        return mPreference.getInt(SPF_PARK_JIANKONG, 0);
    }

    /**
     * 画面角度. [1-旋转180度 0-禁用]
     */
    public int getImageStatus() {
        return mPreference.getInt(SPF_IMAGE_STATUS, 0);
    }

    /**
     * 画中画提示提示框. [1-开启 0-禁用]
     */
    public int getPopWindowStatus() {
        return mPreference.getInt(SPF_SHOW_POPWINDOW, 1);
    }

    /**
     * 画中画. [1-开启 0-禁用]
     */
    public int getPicInPicStatus() {
        return mPreference.getInt(SPF_SHOW_PICINPIC, 1);
    }

    /**
     * 双屏显示. [1-开启 0-禁用]
     */
    public int getDualscreenStatus() {
        return mPreference.getInt(SPF_DUALSCREEN_DISPLAY, 1);
    }

    /**
     * 应用开机第一次启动时间戳.
     */
    public long getAppBeginTime() {
        // 0 means no timestamp has been stored yet. The key holds a long and must be read as one.
        return mPreference.getLong(SPF_APP_BEGINTIME, 0);
    }

    /**
     * 开机，关机，短按回车声音设置
     */
    public int getSoundType() {
        // The property only chooses the default. With nothing stored, a customer string starting
        // with K2001_NWD, K3001_NWD or K3201_NWD gives 2, so "K3001_NWD_A" yields 2 and "unknow"
        // yields 0. Once setSoundType has run, the stored value is returned whatever the property
        // says.
        String customer = UCamUtils.getProperty("ro.product.nwd.customer", "unknow");
        int level = (customer.startsWith("K2001_NWD") || customer.startsWith("K3001_NWD") || customer.startsWith("K3201_NWD")) ? 2 : 0;
        return mPreference.getInt(SPF_APP_SOUND, level);
    }

    /**
     * 获取用户目前选择的标准时间
     */
    public String getYear(){
        // An empty string means no year has been saved yet.
        return mPreference.getString(SPF_SAVE_YEAR, "");
    }


    public int getWiFiUsedTimes(){
        // Returns the last count stored. setWiFiUsedTimes overwrites rather than adds, so counting
        // up is a read followed by a write in the caller.
        return mPreference.getInt(SPF_WIFI_TIMES, 0);
    }

    /**
     * Gsensor 模式下视频 logo 开关
     */
    public int getGsensorUpload() {
        return mPreference.getInt(SPF_GSENSOR_UPLOAD, 1);
    }

    /**
     * 分享视频
     */
    public int getShareRecordType() {
        return mPreference.getInt(SPF_SHARERECORD_TYPE, 0);
    }

    /**
     * 分享视频时长
     */
    public int getShareRecordTime() {
        return mPreference.getInt(SPF_SHARERECORD_TIME, 0);
    }

    /**
     * 分享照片
     */
    public int getSharepicture() {
        return mPreference.getInt(SPF_SHAREPICTURE, 0);
    }

    /**
     * 获取硬件版本号。
     */
    public String getDeviceVersion(){
        return mPreference.getString(SPF_DEVICE_VERSON, "");
    }

    public boolean isFristSetWifiMode(){
        // Reads true until setFristWifiMode(false) has been committed.
        return mPreference.getBoolean(SPF_WIFIMODE_FIRST, true);
    }

    public boolean isWillCleanCache(){
        // Reads true until setCleanCache(false) has been committed.
        return mPreference.getBoolean(SPF_CLEAN_CACHE, true);
    }

    public String getStartImageVersion() {
        // Stored as a String with default "1", not as an int.
        return mPreference.getString(SPF_STARTIMAGE_VERSION, "1");
    }


    /**
     * 获取本机唯一标识。
     *
     * @return Device ID。
     */
    public String getDeviceID() {
        // Returns "sica" only while no ID has ever been stored. After setDeviceID, even with empty
        // input, it returns the stored string, which may be "".
        return mPreference.getString(SPF_DEVICE_ID, "sica");
    }

    /**
     * 设置电子狗区域速度设定。
     */
    public void setDogQysdLevel(int mode) {
        // Every setter follows this pattern: a fresh editor, the put, then commit(). commit()
        // blocks until the write finishes and returns a success flag that is not checked.
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_DOG_QYSD, mode);
        editor.commit();
    }

    public void setDogGdcsd(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_DOG_GDCSD, mode);
        editor.commit();
    }

    public void setDogAqxxd(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_DOG_AQXXD, mode);
        editor.commit();
    }

    public void setAdasQysdLevel(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_ADAS_QYSD, mode);
        editor.commit();
    }

    public void setAdasGdpy(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_ADAS_GDPY, mode);
        editor.commit();
    }

    public void setAdasPztx(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_ADAS_PZTX, mode);
        editor.commit();
    }

    public void setAdasCheck(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_ADAS_CHECK, mode);
        editor.commit();
    }

    /**
     * 安全预警区域设定。
     */
    public void setSslyQyzlLevel(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_SSLY_QYZL, mode);
        editor.commit();
    }

    /**
     * 设置车道偏向声音提示。
     */
    public void setSslyYdzc(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_SSLY_YDZC, mode);
        editor.commit();
    }

    public void setSslyPzzc(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_SSLY_PZZC, mode);
        editor.commit();
    }

    /**
     * 设置安全预警高级设置。
     */
    public void setSslyGjdy(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_SSLY_GJDY, mode);
        editor.commit();
    }

    /**
     * 设防停车震动预警灵敏度。
     */
    public void setSslyGjsj(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_SSLY_GJSJ, mode);
        editor.commit();
    }

    /**
     * 设置G-Sensor灵敏度。
     */
    public void setSensorLevle(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        // Read back by getSensorLevle, which returns 3 until this runs.
        editor.putInt(SPF_G_SENSOR_LEVEL, mode);
        editor.commit();
    }

    /**
     * 设置分段视频长度。默认值:1 ,1分钟 5分钟 10分钟
     */
    public void setRecordTimeLevel(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_RECORD_TIME, mode);
        editor.commit();
    }

    /**
     * 设置视频录制音频状态.默认值：1 [1-开启 0-禁止]
     */
    public void setRecordAudioStatus(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_AUDIO, mode);
        editor.commit();
    }

    /**
     * 设置GPS信息显示状态. [1-开启 0-禁用]
     */
    public void setGpsStatus(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_GPS_INFO, mode);
        editor.commit();
    }

    /**
     * 设置停车监控状态. [1-开启 0-禁用]
     */
    public void setParkStatus(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_PARK_JIANKONG, mode);
        editor.commit();
    }

    /**
     * 设置画面角度. [1-旋转180度 0-禁用]
     */
    public void setImageStatus(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_IMAGE_STATUS, mode);
        editor.commit();
    }

    /**
     * 设置画中画提示提示框. [1-开启 0-禁用]
     */
    public void setPopWindowStatus(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_SHOW_POPWINDOW, mode);
        editor.commit();
    }

    /**
     * 设置画中画. [1-开启 0-禁用]
     */
    public void setPicInPicStatus(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_SHOW_PICINPIC, mode);
        editor.commit();
    }

    /**
     * 设置双屏显示. [1-开启 0-禁用]
     */
    public void setDualscreenStatus(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_DUALSCREEN_DISPLAY, mode);
        editor.commit();
    }

    /**
     * 设置应用开机第一次启动时间戳.
     */
    public void setAppBeginTime(long time) {
        SharedPreferences.Editor editor = mPreference.edit();
        // Stored as a long. Reading this key with getInt would throw ClassCastException, so it is
        // read only through getAppBeginTime.
        editor.putLong(SPF_APP_BEGINTIME, time);
        editor.commit();
    }

    /**
     * 开机，关机，短按回车声音设置
     */
    public void setSoundType(int mode) {
        SharedPreferences.Editor editor = mPreference.edit();
        // Once committed, this value overrides the property-based default in getSoundType.
        editor.putInt(SPF_APP_SOUND, mode);
        editor.commit();
    }
    /**
     * 保存用户目前选择的标准时间
     */
    public void saveYear(String currentYear){
        SharedPreferences.Editor editor = mPreference.edit();
        // getYear returns this string unchanged.
        editor.putString(SPF_SAVE_YEAR, currentYear);
        editor.commit();
    }

    public void setWiFiUsedTimes(int times){
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_WIFI_TIMES, times);
        editor.commit();
    }

    /**
     * 保存 G-Sensor 警报模式下是否要上传logo
     */
    public void setGsensorUpload(int level) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_GSENSOR_UPLOAD, level);
        editor.commit();
    }

    /**
     * 保存视频类型
     */
    public void setShareRecordType(int level) {
        SharedPreferences.Editor editor = mPreference.edit();
        // Uses the same key as getShareRecordType. The value is stored as given, with no range
        // check.
        editor.putInt(SPF_SHARERECORD_TYPE, level);
        editor.commit();
    }

    /**
     * 保存视频分享时长
     */
    public void setSharerecordTime(int level) {
        SharedPreferences.Editor editor = mPreference.edit();
        // Paired with getShareRecordTime through SPF_SHARERECORD_TIME, although the method names
        // are capitalised differently.
        editor.putInt(SPF_SHARERECORD_TIME, level);
        editor.commit();
    }

    /**
     * 保存照片分享
     */
    public void setSharepicture(int level) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_SHAREPICTURE, level);
        editor.commit();
    }

    /**
     * 保存画中画位置.
     */
    public void savePicPos(int left, int right) {
        // Both coordinates go into one commit, so they are written together. The first argument is
        // read by getPicPosX and the second by getPicPosY.
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putInt(SPF_PICINPIC_X, left);
        editor.putInt(SPF_PICINPIC_Y, right);
        editor.commit();
    }

    public int getPicPosX() {
        // Both axes read 0 until savePicPos has run.
        return mPreference.getInt(SPF_PICINPIC_X, 0);
    }

    public int getPicPosY() {
        return mPreference.getInt(SPF_PICINPIC_Y, 0);
    }

    /**
     * 保存本机唯一标识。
     */
    public void setDeviceID(String imei) {
        // TextUtils.isEmpty treats null and "" alike, so setDeviceID(null) stores "". getDeviceID
        // then returns "" instead of its "sica" default.
        imei = TextUtils.isEmpty(imei) ? "" : imei;
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_DEVICE_ID, imei);
        editor.commit();
    }

    /**
     * 保存硬件版本号。
     */
    public void setDeviceVersion(String imei) {
        // Same null-to-empty rule as setDeviceID. Since the getter's default is also "",
        // getDeviceVersion returns "" either way.
        imei = TextUtils.isEmpty(imei) ? "" : imei;
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putString(SPF_DEVICE_VERSON, imei);
        editor.commit();
    }

    public void setFristWifiMode(Boolean imei) {
        SharedPreferences.Editor editor = mPreference.edit();
        // The Boolean is unboxed for putBoolean, so a null argument throws NullPointerException
        // before anything is written.
        editor.putBoolean(SPF_WIFIMODE_FIRST, imei);
        editor.commit();
    }

    public void setCleanCache(Boolean imei) {
        SharedPreferences.Editor editor = mPreference.edit();
        // The same unboxing applies. Committing false here is what makes isWillCleanCache stop
        // returning its true default.
        editor.putBoolean(SPF_CLEAN_CACHE, imei);
        editor.commit();
    }

    public void setStartImageVersion(String version) {
        SharedPreferences.Editor editor = mPreference.edit();
        // Stored as text. getStartImageVersion returns "1" only while nothing has been stored.
        editor.putString(SPF_STARTIMAGE_VERSION, version);
        editor.commit();
    }

}
