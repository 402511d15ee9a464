/*
 * Loads a native video library and forwards video cutting, MP4 conversion, MJPEG joining and
 * thumbnail requests to its native methods. startLibVideo unpacks the library from a downloaded
 * zip through checkoutLibVideo when it is missing or a refresh is requested. It then calls
 * loadLib, which loads the file only if its MD5 matches the value stored in the "ver" ini file.
 * Success is kept in the static gInitVideo flag, and every public wrapper returns false, 0 or
 * nothing without touching native code until that flag is set. Progress is passed to listeners
 * held in static fields through the static progress callbacks.
 */
package com.britelix.video;

import android.content.Context;

import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;

import java.io.File;

public class VideoManager {
    public static final String TAG = "Hz-" + "mpeg";

    public interface OnProcessListener {
        abstract void onProccess(int pos, int total);
    }

    public static final String VIDEOZIPNAME = "libvideo.zip";
    public static boolean DEBUG = false;
    public static boolean DEBUG_LIB = false;

    public static boolean bDownLoad = false;

    static {
        // Runs once, when the class is initialized, so only the value DEBUG_LIB has at that moment
        // decides whether the library is loaded by name here.
        if (DEBUG_LIB)
            System.loadLibrary("video_jni");
    }

    /**
     * Created lazily by get() and never replaced afterwards.
     */
    private static VideoManager gVideoManager = null;
    private static boolean gInitVideo = false;
    /**
     * True only while startLibVideo is unpacking, so isExistLibVideo reports the library as absent
     * during that window.
     */
    private static boolean gbUnZip = false;

    public static VideoManager get() {
        if (gVideoManager == null)
            gVideoManager = new VideoManager();
        return gVideoManager;
    }

    public boolean loadLib(Context act) {
        // With DEBUG_LIB the library is assumed to be loaded already by the static block, so the
        // file and checksum checks are skipped.
        if (DEBUG_LIB) {
            gInitVideo = true;
            return gInitVideo;
        }
        // The result is cached: once loading succeeds, later calls return at once without reading
        // the ini file or hashing the library again.
        if (gInitVideo)
            return gInitVideo;

        if (gInitVideo == false) {
            String strVideoLibPath = UCamUtils.getVideoEncodPath(act) + File.separator + "libvideo.so";
            String ver_file = UCamUtils.getVideoEncodPath(act) + File.separator + "ver";
            UCamIniUtils iniUtils = new UCamIniUtils(ver_file);

            // "1" is both the default and the no-checksum marker, so a missing ini file or key
            // leaves the library unloaded.
            String strVer = (String)iniUtils.get("sys", "libvideomd5", "1");
            if ("1".equals(strVer)) {
                gInitVideo = false;
            } else {
                // The library file is loaded only when its MD5 equals the recorded value, so a
                // partly unpacked or replaced file is rejected before System.load.
                boolean bCheckMd5 = UCamUtils.checkMd5(strVideoLibPath, strVer);
                if (!bCheckMd5) {
                    gInitVideo = false;
                } else {
                    try {
                        System.load(strVideoLibPath);
                        gInitVideo = true;
                    } catch (Throwable tr) {
                        tr.printStackTrace();

                        gInitVideo = false;
                    }
                }
            }

            // On any failure the whole encode directory is deleted, so the next startLibVideo
            // finds the library missing and unpacks it again.
            if (!gInitVideo) {
                File videoVer = new File(UCamUtils.getVideoEncodPath(act));
                if (videoVer.exists()) {
                    UCamUtils.deleteFile(videoVer);
                }
            }
        }
        return gInitVideo;
    }

    public boolean isInitVideo() {
        return gInitVideo;
    }

    /**
     * 加载视频动态库，解压
     *
     * @param context
     * @return
     */
    public boolean startLibVideo(Context context, boolean bLastVer, UCamUtils.OnZipListener zipListener) {
        if (DEBUG_LIB)
            return true;

        boolean bCheckPass = true;
        // Unpacks when the library file is absent or when bLastVer asks for the newer archive to
        // replace it.
        if (!isExistLibVideo(context) || bLastVer) {
            gbUnZip = true;
            if (!checkoutLibVideo(context, zipListener))
                bCheckPass = false;
        }
        // Cleared whether unpacking succeeded or not, so isExistLibVideo reports the real file
        // state again.
        gbUnZip = false;

        if (!bCheckPass) {
            return false;
        }

        // Loading and checksum checking happen only after a successful unpack, or straight away
        // when none was needed.
        if (!loadLib(context.getApplicationContext()))
            return false;
        return true;
    }

    /**
     * Returns the "vercode" value from the ini file, or 0 when libvideo.so is absent. For example,
     * with no ini file but the library present, the default "1" gives 1. Text that is not a number
     * makes Integer.valueOf throw NumberFormatException.
     */
    public static int getVideoVerCode(Context context) {
        String strVerCode = "1";
        {
            String ver_file = UCamUtils.getVideoEncodPath(context) + File.separator + "ver";
            UCamIniUtils iniUtils = new UCamIniUtils(ver_file);

            strVerCode = (String)iniUtils.get("sys", "vercode", "1");
        }

        if (strVerCode != null && isExistLibVideo(context))
            return Integer.valueOf(strVerCode);
        return 0;
    }

    public static boolean isExistLibVideo(Context context) {
        if (DEBUG_LIB)
            return true;

        if (gbUnZip)
            return false;
        boolean bExit = true;
        String strLibPath = UCamUtils.getVideoEncodPath(context);
        File fTempVideo = new File(strLibPath + File.separator + "libvideo.so");
        if (!fTempVideo.exists()) {
            bExit = false;
        }
        return bExit;
    }

    public static boolean checkoutLibVideo(Context context, UCamUtils.OnZipListener ziplistener) {

        String strLibPath = UCamUtils.getVideoEncodPath(context);
        String zipfile = UCamUtils.getUpdatePath(context) + File.separator + VIDEOZIPNAME;

        // An empty or missing archive fails here, before any existing library files are deleted.
        if (UCamUtils.getzipsize(zipfile) <= 0) {
            return false;
        }
        File videoVer = new File(strLibPath);
        // Only plain files in the library directory are removed. Subdirectories are kept.
        if (videoVer.exists()) {
            File[] fvers = videoVer.listFiles();
            if (fvers != null && fvers.length > 0) {
                for (int i = 0; i < fvers.length; i++) {
                    if (fvers[i].isFile())
                        fvers[i].delete();
                }
            }
        }
        // The archive is unpacked into the app data path, not the library directory. The check
        // below passes only if the archive's entries place libvideo.so under the encode path.
        boolean bUnzip = UCamUtils.unzip(zipfile, UCamUtils.getAppDataPath(context), ziplistener);
        if (!bUnzip) {
            return false;
        }
        if (!new File(strLibPath + File.separator + "libvideo.so").exists()) {
            return false;
        }

        return true;
    }

    /**
     * These listeners are static, so a setter call replaces the single shared listener whichever
     * instance it is called on. Passing null stops progress reports.
     */
    private static OnProcessListener mCutProcessListener = null;
    private static OnProcessListener mCovProcessListener = null;

    public void setCutProcessListener(OnProcessListener cutProcessListener) {
        mCutProcessListener = cutProcessListener;
    }

    public void setCovProcessListener(OnProcessListener cutProcessListener) {
        mCovProcessListener = cutProcessListener;
    }

    /**
     * Returns whether a listener received the progress, so the caller can tell that nobody is
     * listening.
     */
    public static boolean OnCutProgressCallback(int cur, int total) {
        if (mCutProcessListener != null) {
            mCutProcessListener.onProccess(cur, total);
            return true;
        }
        return false;
    }

    public static boolean OnCovProgressCallback(int cur, int total) {
        if (mCovProcessListener != null) {
            mCovProcessListener.onProccess(cur, total);
            return true;
        }
        return false;
    }

    /**
     * 截取一段视频
     *
     * @param strInFile  源文件名称
     * @param strOutFile 保存文件名称
     * @param fromTime   开始时间
     * @param endTime    结束时间
     * @return
     */
    public boolean InterceptVideo(String strInFile, String strOutFile, long fromTime, long endTime) {
        // The flag is static, so asking the singleton gives the same answer as asking this
        // instance.
        if (!VideoManager.get().isInitVideo())
            return false;
        return nativeMediaIntercept(strInFile, strOutFile, fromTime, endTime);
    }

    /**
     * 转换成mp4
     *
     * @param strInFile  源文件名称
     * @param strOutFile 保存文件名称
     * @return
     */
    public boolean ConvertToMp4(String strInFile, String strOutFile, int camId, int width) {
        if (!VideoManager.get().isInitVideo())
            return false;
        // This wrapper does not expose a time range and always passes -1 for both the start and
        // end times.
        return nativeConvertToMp4(strInFile, strOutFile, camId, width, -1, -1);
    }

    /**
     * 拼接视频开始
     *
     * @param strOutFile 保存文件名称
     * @param camId      相机ID
     * @param width
     * @return
     */
    public long JoinMJpegBegin(String strOutFile, int camId, int width) {
        // Returns 0 when the library is not loaded. Otherwise the returned handle is passed to
        // JoinMJpegFile for each segment and then to JoinMJpegFinish.
        if (!VideoManager.get().isInitVideo())
            return 0;
        return nativeJoinMJpegBegin(strOutFile, camId, width);
    }

    /**
     * 拼接视频一段
     *
     * @param pAvi
     * @param strInFile
     * @return
     */
    public boolean JoinMJpegFile(long pAvi, String strInFile) {
        // pAvi must be a handle returned by JoinMJpegBegin that has not yet been passed to
        // JoinMJpegFinish.
        if (!VideoManager.get().isInitVideo())
            return false;
        return nativeJoinMJpegFile(pAvi, strInFile);
    }

    /**
     * 拼接视频结束
     *
     * @param pAvi
     */
    public void JoinMJpegFinish(long pAvi) {
        // If the library is not loaded, nothing is finished or released for pAvi.
        if (!VideoManager.get().isInitVideo())
            return;
        nativeJoinMJpegFinish(pAvi);
    }

    /**
     * 缩略图
     *
     * @param strInFile
     * @param strOutFile
     * @param camId
     * @param width
     * @param lPos
     * @return
     */
    public int GetPreView(String strInFile, String strOutFile, int camId, int width, int lPos) {
        // Returns 0 without producing a thumbnail when the library is not loaded.
        if (!VideoManager.get().isInitVideo())
            return 0;
        return nativeGetPreView(strInFile, strOutFile, camId, width, lPos);
    }

    /**
     * 截取一段视频
     *
     * @param strInFile  源文件名称
     * @param strOutFile 保存文件名称
     * @param fromTime   开始时间
     * @param endTime    结束时间
     * @return
     */
    public native boolean nativeMediaIntercept(String strInFile, String strOutFile, long fromTime, long endTime);


    /**
     * 转换成mp4
     *
     * @param strInFile  源文件名称
     * @param strOutFile 保存文件名称
     * @return
     */
    public native boolean nativeConvertToMp4(String strInFile, String strOutFile, int camId, int width, long startTime, long endTime);

    /**
     * 拼接视频开始
     *
     * @param strOutFile 保存文件名称
     * @param camId      相机ID
     * @param width
     * @return
     */
    public native long nativeJoinMJpegBegin(String strOutFile, int camId, int width);

    /**
     * 拼接视频一段
     *
     * @param pAvi
     * @param strInFile
     * @return
     */
    public native boolean nativeJoinMJpegFile(long pAvi, String strInFile);

    /**
     * 拼接视频结束
     *
     * @param pAvi
     */
    public native void nativeJoinMJpegFinish(long pAvi);

    /**
     * 缩略图
     *
     * @param strInFile
     * @param strOutFile
     * @param camId
     * @param width
     * @param lPos
     * @return
     */
    public native int nativeGetPreView(String strInFile, String strOutFile, int camId, int width, int lPos);


}
