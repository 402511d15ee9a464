/*
 * Wraps a native speed-alert library and its database file, both kept in an app data directory,
 * behind a single shared instance. startSuperDog can extract a zip package, checks the library and
 * the database against MD5 values from a "ver" ini file, loads the library and starts the native
 * engine. Whenever a check fails it deletes that directory. GPS fixes are pushed in with sendGps
 * or replayed from a file with readGpsFile. The native side calls back through static methods that
 * fan out to the registered callbacks.
 */
package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.util.Log;

import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class UCamSuperDog {
    static final String TAG = "Hz-superdog";
    public static final String SICADOGNAME = "sicadog.mdb";
    public static final String SICADOGZIPNAME = "sicadog.zip";

    /**
     * Callbacks run synchronously on whichever thread makes the native call.
     */
    public interface UCamSuperDogStatusCallback {
        void onAlarmMsg(int type, int speed, int distance);

        void onGpsMsg(int type, int extra);
    }

    // JNI回调函数部分
    private static void onGpsMsgNative(int type, int extra) {
        if (DEBUG)
            Log.d(TAG, "--UCamSuperDog onGpsMsgNative " + type + "  " + extra);

        // Every registered callback receives the event, in registration order.
        for (int index = 0; index < mStatusCallbackList.size(); index++) {
            mStatusCallbackList.get(index).onGpsMsg(type, extra);
        }
    }

    private static void onSuperDogMsgNative(int type, int param1, int param2) {
        if (DEBUG)
            Log.d(TAG, "--UCamSuperDog onSuperDogMsgNative " + type + "  " + param1 + "  " + param2);

        for (int index = 0; index < mStatusCallbackList.size(); index++) {
            mStatusCallbackList.get(index).onAlarmMsg(type, param1, param2);
        }
    }

    /**********************************************************************************************/
    // 变量声明
    /**********************************************************************************************/
    private static boolean DEBUG = false;
    /**
     * The list is static and shared: instance methods fill it and the static native entry points
     * read it.
     */
    private static ArrayList<UCamSuperDogStatusCallback> mStatusCallbackList = new ArrayList<UCamSuperDogStatusCallback>();
    private static UCamSuperDog mUCamSuperDog = null;
    /**
     * Becomes true once System.load succeeds, and gates every native call after that.
     */
    private static boolean mInitSuperDog = false;
    /**
     * Stays true while an extraction is running, which makes isExistSuperDog report the package as
     * absent.
     */
    private static boolean gbUnZip = false;

    /**********************************************************************************************/
    // 访问函数
    /**********************************************************************************************/
    public static UCamSuperDog get() {
        // Creates the single instance lazily on first use.
        if (mUCamSuperDog == null) {
            mUCamSuperDog = new UCamSuperDog();
            if (DEBUG)
                Log.d(TAG, "UCamSuperDog new!");
        }

        return mUCamSuperDog;
    }

    public boolean loadLib(Context context) {
        if (!mInitSuperDog) {
            String libpath = UCamUtils.getSuperDogPath(context) + File.separator + "libucamsuperdog.so";
            UCamIniUtils ucamIniUtils = new UCamIniUtils(UCamUtils.getSuperDogPath(context) + File.separator + "ver");
            // The default "1" stands for a missing key; in that case the library is not loaded.
            String md5 = (String)ucamIniUtils.get("sys", "libdogmd5", "1");
            // The library is loaded only when an expected hash is present and the file matches it.
            if (!"1".equals(md5) && UCamUtils.checkMd5(libpath, md5)){
                try {
                    System.load(libpath);
                    mInitSuperDog = true;
                } catch (Throwable e) {
                    mInitSuperDog = false;
                    e.printStackTrace();
                }
            }

            // On any failure the whole directory is deleted, so isExistSuperDog then returns false
            // and the next start extracts the package again.
            if (!mInitSuperDog){
                File checkDir = new File(UCamUtils.getSuperDogPath(context));
                if (checkDir.exists()){
                    UCamUtils.deleteFile(checkDir);
                }
            }
        }

        // Once loaded, later calls return true without checking again.
        return mInitSuperDog;
    }

    /**********************************************************************************************/
    public void addStatusCallback(UCamSuperDogStatusCallback callback) {
        if (callback == null) return;

        // A callback that is already registered is not added a second time.
        if (!mStatusCallbackList.contains(callback)) {
            mStatusCallbackList.add(callback);
            if (DEBUG)
                Log.d(TAG, "--UCamSuperDog addStatusCallback " + callback.toString());
        }
    }

    public void removeStatusCallback(UCamSuperDogStatusCallback callback) {
        if (callback == null) return;

        mStatusCallbackList.remove(callback);
        if (DEBUG)
            Log.d(TAG, "--UCamSuperDog removeStatusCallback " + callback.toString());
    }

    //----------------------------------------------------------------------
    // 启动测速仪
    //----------------------------------------------------------------------
    public boolean startSuperDog(Context context, boolean first, UCamUtils.OnZipListener listener) {
        // A running engine is stopped first, so a start acts as a restart.
        if (mInitSuperDog && isStarted()) {
            stop();
        }

        // Extraction runs when the database is missing or when first is true; gbUnZip is cleared
        // on both the success and failure paths.
        if (!isExistSuperDog(context) || first) {
            gbUnZip = true;
            if (!checkoutSuperDog(context, listener)) {
                gbUnZip = false;
                return false;
            }
            gbUnZip = false;
        }

        if (!loadLib(context.getApplicationContext()))
            return false;

        File checkFile = new File(UCamUtils.getSuperDogPath(context) + File.separator + SICADOGNAME);
        if (!checkFile.exists())
            return false;

        UCamIniUtils ucamIniUtils = new UCamIniUtils(UCamUtils.getSuperDogPath(context) + File.separator + "ver");
        String md5 = (String)ucamIniUtils.get("sys", "mdbmd5", "1");
        // The database must match the mdbmd5 value; otherwise the directory is deleted and the
        // method returns false.
        if (!"1".equals(md5) && UCamUtils.checkMd5(checkFile.getAbsolutePath(), md5)) {
            return start(checkFile.getAbsolutePath());
        }

        File checkDir = new File(UCamUtils.getSuperDogPath(context));
        if (checkDir.exists()){
            UCamUtils.deleteFile(checkDir);
        }
        return false;
    }

    //----------------------------------------------------------------------
    // 停止测试仪
    //----------------------------------------------------------------------
    public void stopSuperDog() {
        if (mInitSuperDog == false)
            return;
        stop();
    }

    public static boolean isExistSuperDog(Context context) {
        // Reports the package as absent while an extraction is in progress.
        if (gbUnZip)
            return false;

        File checkFile = new File(UCamUtils.getSuperDogPath(context) + File.separator + SICADOGNAME);
        if (!checkFile.exists())
            return false;

        return true;
    }

    /*解压升级包*/
    public static boolean checkoutSuperDog(Context context, UCamUtils.OnZipListener listener) {
        String superDogPath = UCamUtils.getSuperDogPath(context);
        String checkPath = UCamUtils.getUpdatePath(context) + File.separator + SICADOGZIPNAME;

        // Returns false when the zip is missing or its reported size is zero or less.
        if (UCamUtils.getzipsize(checkPath) <= 0) {
            return false;
        }
        //删除原先文件
        File checkDir = new File(superDogPath);
        if (checkDir.exists()){
            // Only plain files are deleted; subdirectories are left in place.
            File []fileArr = checkDir.listFiles();
            if (fileArr != null && fileArr.length > 0){
                for (int i = 0;i < fileArr.length;i++){
                    if (fileArr[i].isFile()){
                        fileArr[i].delete();
                    }
                }
            }
        }
        // Extracts into the app data directory rather than superDogPath; success is judged by
        // whether the database then appears under superDogPath.
        if (!UCamUtils.unzip(checkPath, UCamUtils.getAppDataPath(context), listener))
            return false;

        File checkFile = new File(UCamUtils.getSuperDogPath(context) + File.separator + SICADOGNAME);
        if (!checkFile.exists())
            return false;

        return true;
    }

    public static int getDogVerCode(Context context){
        int vercode = 0;
        //读取版本文件获取版本号
        UCamIniUtils ucamIniUtils = new UCamIniUtils(UCamUtils.getSuperDogPath(context) + File.separator + "ver");
        String sver = (String)ucamIniUtils.get("sys", "vercode", "1");
        // Returns 0 when the package is absent. Integer.valueOf throws NumberFormatException if
        // the stored version is not numeric.
        if (sver != null && isExistSuperDog(context)){
           vercode = Integer.valueOf(sver);
        }
        return vercode;
    }

    public boolean isStarted() {
        if (mInitSuperDog == false) return false;
        return isstart();
    }

    // 发送并设置GPS
    public void sendGps(double gpsx, double gpsy, int speed, float direction) {
        if (mInitSuperDog == false) return;
        setgps(gpsx, gpsy, speed, direction);
    }

    /**
     * Blocks the calling thread for about one second per line, since each fix is followed by a
     * sleep.
     */
    public boolean readGpsFile(String path) {
        File gpsFile = new File(path);

        if (!gpsFile.exists()) {
            return false;
        }

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(gpsFile))) {
            String line = bufferedReader.readLine();
            while (line != null) {
                // Fields 0 and 1 are passed as coordinates, field 4 divided by 10 as speed
                // (integer division, so 123 becomes 12) and field 3 divided by 10 as direction. A
                // line with fewer than five fields throws ArrayIndexOutOfBoundsException, which is
                // not caught here.
                String[] gpsInfo = line.split(",");
                sendGps(Double.valueOf(gpsInfo[0]),
                        Double.valueOf(gpsInfo[1]),
                        Integer.valueOf(gpsInfo[4]) / 10,
                        Float.valueOf(gpsInfo[3]) / 10);
                try {
                    // An interrupt ends the replay early, and the method still returns true.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // interrupted to cancel the replay
                    break;
                }
                line = bufferedReader.readLine();
            }

            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an I/O exception.
        return false;
    }

    /**********************************************************************************************/
    // Native函数
    /**********************************************************************************************/
    private native boolean start(String dogpath);

    /**
     * stop, isstart and setgps are called only when mInitSuperDog is true, and start only after
     * loadLib has succeeded in startSuperDog.
     */
    private native void stop();

    private native boolean isstart();

    private native void setgps(double gpsx, double gpsy, int speed, float avgSpeed);
}
