/*
 * Keeps a rolling buffer of short MJPEG AVI clips from the front camera and publishes them, or
 * single photos, to a web service. start() launches a chain of RecorderThread objects: each writes
 * up to 130 frames to a file under VIDEO_TMP and then starts its successor through addNewThread,
 * which keeps only the ten newest clips in mRecList and deletes the oldest file. getRecordFiles
 * joins the finished clips around a moment into one AVI, which pubVideoFileFromTime queues in
 * mPubVideoList. PubVideoThread turns each queued file into an MP4 plus thumbnail and hands it to
 * a SendVideoThread for a three-request upload. startOneRecord is a separate path that records
 * video with microphone audio for a given time and queues the result the same way, and pubjpgdata
 * sends one JPEG through SendPictureThread.
 */
package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.britelix.carcamera.utils.BitmapUtils;
import com.britelix.carcamera.utils.HttpUtils;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.carcamera.utils.UCamWiFiManager;
import com.britelix.ucam_car.R;
import com.britelix.video.MediaMetadataRetriever;
import com.britelix.video.VideoManager;
import com.britelix.video.VideoRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecorderPool {

    /**
     * VIDEO_TMP holds the rolling clips, the joined files and one-shot recordings; VIDEO_PUB holds
     * the MP4 and thumbnail files built for upload. delTmpFile empties both.
     */
    public static final String VIDEO_TMP = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCamCar/.video_tmp";
    public static final String VIDEO_PUB = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCamCar/.video_pub";

    public static final String PICTURE_TMP = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCamCar/.picture_tmp";

    /**
     * One clip of the rolling buffer. A Thread can be started only once, so each clip gets a new
     * object. Its time span and path stay readable after run ends, so getRecordFiles can select
     * and join it later.
     */
    class RecorderThread extends Thread {

        private boolean mbRunning = false ;
        private boolean mbExit = false ;
        private long mBeginTime = 0 ;
        private long mEndTime = 0 ;
        /**
         * Session stamp copied from mPoolFlag at creation; isInRange compares it so that clips
         * from an earlier start() are not joined.
         */
        private long mFlag = 0 ;
        private String mPath ;
        private int mWidth;
        private int mHeight;
        /**
         * Reused for every getJpegData call; jpginfo receives the frame width at index 0 and the
         * height at index 1, and index 2 is not read here.
         */
        private byte [] jpgdata = new byte[307200];
        private int[] jpginfo = new int[3];


        RecorderThread(long flag)
        {
            mFlag = flag;
        }

        @Override
        public void run()
        {
            // Set before any check so isRunning reports true for the whole run; every return path
            // below resets it.
            mbRunning = true;

            // When the device is not started, the chain ends here because no successor is added.
            if (!UCamDevice.get().isStartedUcam()) {
                mbRunning = false;
                return;
            }
            // 非前置摄像头或 libvideo 未加载
            if (!UCamDevice.get().isFrontCamera() || !VideoManager.get().isInitVideo()) {
                // Waits 40 ms and then hands over to a new thread, so the chain keeps polling
                // until the front camera and the library are ready, unless stopThread was called.
                try
                {
                    Thread.sleep(40);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                mbRunning = false;
                if (!mbExit) {
                    addNewThread();
                }
                return ;
            }

            // Taken before waiting for the first frame, so the wait counts toward the span that
            // isInRange tests.
            mBeginTime = System.currentTimeMillis();

            int nDataLen = 0;
            // Polls every 10 ms; only a frame or mbExit ends the wait.
            while (true)
            {
                nDataLen = UCamDevice.get().getJpegData(jpgdata, jpginfo);
                if (nDataLen > 0 || mbExit)
                {
                    break;
                }

                try
                {
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // Reached only when the wait ended through mbExit. mEndTime stays 0, so isInRange
            // ignores this clip.
            if (nDataLen <= 0)
            {
                mbRunning = false;
                if (!mbExit) {
                    addNewThread();
                }
                return;
            }

            // The first frame fixes the clip size. A 1280 by 720 frame gives a name like 1280x720_
            // followed by mBeginTime and .avi.
            mWidth = jpginfo[0];
            mHeight = jpginfo[1];
            mPath = VIDEO_TMP + File.separator + mWidth + "x" + mHeight + "_" + mBeginTime + ".avi";

            VideoRecorder vrecord = new VideoRecorder();
            // If the writer cannot be opened, mEndTime stays 0, so this clip is never selected,
            // and a successor takes over.
            if (!vrecord.saveMJpegBegin(mPath, mWidth, mHeight))
            {
                mbRunning = false;
                if (!mbExit) {
                    addNewThread();
                }
                return;
            }

            // 130 passes with a 40 ms sleep each, so a clip covers at least about 5.2 s plus the
            // time spent reading and writing frames.
            int nCount = 65 * 2;
            int nLastFrameLen = nDataLen;

            // Ends early on stop, on leaving the front camera, or on a frame size change; after a
            // size change the successor opens a new file whose name carries the new size.
            while (!mbExit && UCamDevice.get().isFrontCamera())
            {
                nDataLen = UCamDevice.get().getJpegData(jpgdata,jpginfo);
                if (nDataLen > 0)
                {
                    if(jpginfo[0] != mWidth || jpginfo[1] != mHeight)
                        break;

                    vrecord.saveMJpegFrame(jpgdata, nDataLen, 4000002, jpginfo[0], jpginfo[1]);
                    nLastFrameLen = nDataLen;
                }
                else
                {
                    // 没有新帧时重复写入上一帧
                    vrecord.saveMJpegFrame(jpgdata, nLastFrameLen, 4000002, jpginfo[0], jpginfo[1]);
                }

                nCount -= 1;
                if (nCount <= 0)
                {
                    break;
                }

                try
                {
                    Thread.sleep(40);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // The successor starts before this file is finished, so recording goes on while the
            // file is closed; mbRunning stays true until the end, which keeps this clip out of
            // isInRange meanwhile.
            if (!mbExit)
            {
                addNewThread();
            }

            vrecord.saveMJpegFinish();

            // Set only after saveMJpegFinish, which marks the clip as ready to join.
            mEndTime = System.currentTimeMillis();

            mbRunning = false ;
        }

        /**
         * True when the clip is finished, belongs to the given session and overlaps the window: it
         * lies inside it, straddles its start, or straddles its end. With a window 10000 to 38000,
         * a clip 5000 to 12000 passes the second test, a clip 4000 to 40000 also passes the second
         * test, and a clip 40000 to 45000 fails all three.
         */
        public boolean isInRange(long beginTime, long endTime, long flag)
        {
            // mEndTime is still 0 while running or when the clip never finished its file, so those
            // clips are excluded.
            if(isRunning() || mEndTime == 0) {
                return false;
            }

            if(flag != this.mFlag) {
                return false;
            }


            if(mBeginTime >= beginTime &&  mEndTime <= endTime ) {
                return true;
            }

            if(mBeginTime < beginTime  &&  mEndTime > beginTime) {
                return true;
            }

            if(mBeginTime < endTime  &&  mEndTime > endTime)
            {
                return true;
            }

            return false;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public long getFlag() {
            return mFlag;
        }

        public String getPath() {
            return mPath;
        }

        public boolean isRunning()
        {
            return mbRunning ;
        }

        /**
         * Only sets the flag; the loops in run notice it at their next check. A flag set before
         * run begins also takes effect, because run checks it before chaining.
         */
        public void stopThread()
        {
            mbExit = true ;
        }

        /**
         * Clears the flag and starts the thread; a second call throws IllegalThreadStateException
         * because a Thread starts once.
         */
        public void startThread()
        {
            mbExit = false ;
            start();
        }
    }


    /**
     * Drains mPubVideoList, polling every 100 ms until stopThread. For each path it checks the
     * file and the login, converts it to an MP4 in VIDEO_PUB, deletes the source, saves a
     * thumbnail and starts a SendVideoThread. A path stays queued after hand-off; on a later pass
     * its source file is gone, so the existence check removes it, which can happen before its
     * sender ends.
     */
    class PubVideoThread extends Thread {

        private boolean mbRunning = false ;
        private boolean mbExit = false ;

        @Override
        public void run()
        {
            mbRunning = true ;
            // The same broadcast follows every change to the queue, so listeners can reread counts
            // such as getPubVideoFileNum.
            Intent intent = new Intent("com.britelix.ucam_car.USER");

            while(!mbExit)
            {
                // The iterator of ConcurrentLinkedQueue does not throw when paths are added
                // meanwhile and supports remove, so pubVideoFileFrom* can enqueue while this loop
                // runs.
                for (Iterator<String> iterator = mPubVideoList.iterator();
                     iterator.hasNext();)
                {
                    if (mbExit)
                    {
                        break;
                    }
                    String videoPath = iterator.next();

                    if(TextUtils.isEmpty(videoPath))
                    {
                        iterator.remove();
                        mService.sendBroadcast(intent);
                        continue;
                    }

                    File videoFile = new File(videoPath);
                    if(!videoFile.exists())
                    {
                        iterator.remove();
                        mService.sendBroadcast(intent);
                        continue;
                    }

                    // Credentials are reread for each item; "1" is the default passed to get and
                    // means no login, so the path is dropped.
                    UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(mService));
                    String userName = (String) iniUtils.get("sys", "uname", "1");
                    String userToken = (String) iniUtils.get("sys", "utoken", "1");

                    if("1".equals(userName) || "1".equals(userToken))
                    {
                        iterator.remove();
                        mService.sendBroadcast(intent);
                        continue;
                    }

                    PubErrorMsg(mService.getResources().getString(R.string.user_upload_begin));

                    // Dots are stripped from the source name, so v_123.avi becomes v_123avi.mp4,
                    // and the thumbnail below becomes v_123avimp4.jpg.
                    String pubMp4Path = VIDEO_PUB + File.separator + videoFile.getName().replace(".", "") + ".mp4";

                    // Progress reports are ignored; the MP4 is checked right after ConvertToMp4
                    // returns, and the source file is deleted whatever the outcome.
                    VideoManager.get().setCovProcessListener(new VideoManager.OnProcessListener() {
                        @Override
                        public void onProccess(int percent, int childPercent) {

                        }
                    });

                    VideoManager.get().ConvertToMp4(videoFile.getAbsolutePath(), pubMp4Path, 0, 0);
                    videoFile.delete();

                    videoFile = new File(pubMp4Path);
                    if(!videoFile.exists())
                    {
                        iterator.remove();
                        mService.sendBroadcast(intent);
                        continue;
                    }

                    String pubVideoPic = VIDEO_PUB + File.separator + videoFile.getName().replace(".", "") + ".jpg";
                    try {
                        // A frame from getFrameAtTime(0, 2) replaces the default frame when
                        // available. Any exception is swallowed, so the hand-off still happens,
                        // and the sender then drops the item if the JPEG is missing.
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(pubMp4Path);

                        // 取视频帧作为缩略图
                        Bitmap bitmap = media.getFrameAtTime();
                        if(bitmap != null) {
                            Bitmap syncBitmap = media.getFrameAtTime(0, 2);
                            if(syncBitmap != null) {
                                bitmap = syncBitmap;
                            }
                        }
                        if(bitmap != null) {
                            BitmapUtils.saveBitmap(pubVideoPic, bitmap, 960, 540);
                        }
                    } catch (Exception ex) {

                    }
                    // The original queued path is passed as the key that the sender removes from
                    // mPubVideoList when it ends.
                    new SendVideoThread(userName, userToken, videoPath, pubMp4Path, pubVideoPic).startThread();
                }

                if (mbExit)
                {
                    break;
                }

                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            mbRunning = false ;

        }


        public boolean isRunning()
        {
            return mbRunning ;
        }

        public void stopThread()
        {
            mbExit = true;
        }

        public void startThread()
        {
            mbExit = false ;
            start();
        }
    }


    /**
     * Uploads one video in three requests: the MP4 (its reply gives url), the thumbnail (its reply
     * gives pic), then a publish call carrying both URLs and the city. Each request must answer
     * code 1. Any failure shows a toast, removes mPath from the queue, broadcasts and ends. mPath
     * is the queue key, and mVideoPath is the MP4 actually sent.
     */
    class SendVideoThread extends Thread {

        private boolean mbRunning = false ;
        private boolean mbExit = false ;
        private String mName;
        private String mToken;
        private String mVideoPath;
        private String mThumbPath;
        private String mPath;

        SendVideoThread(String name, String token, String path, String videopath, String thumbpath)
        {
            mName = name;
            mToken = token;
            mPath = path;
            mVideoPath = videopath;
            mThumbPath = thumbpath;
        }

        @Override
        public void run()
        {
            mbRunning = true ;
            Intent intent = new Intent("com.britelix.ucam_car.USER");

			/*参数有错误*/
            if(TextUtils.isEmpty(mName) || TextUtils.isEmpty(mToken)||
                    TextUtils.isEmpty(mVideoPath) || TextUtils.isEmpty(mThumbPath)
                    )
            {
                mbRunning = false ;
                mPubVideoList.remove(mPath);
                mService.sendBroadcast(intent);
                Log.e("Hz", "send param is error");
                return;
            }

                /*网络不可用*/
            if(!UCamWiFiManager.isNetworkAvailable(mService))
            {
                mbRunning = false ;
                mPubVideoList.remove(mPath);
                mService.sendBroadcast(intent);
                Log.e("Hz", "send param is error");
                return;
            }


            File file = new File(mVideoPath);
            if(!file.exists())
            {
                mbRunning = false ;
                mPubVideoList.remove(mPath);
                mService.sendBroadcast(intent);
                Log.e("Hz", "send file 1 not exist");
                return;
            }

            File fileThumb = new File(mThumbPath);
            if(!fileThumb.exists())
            {
                mbRunning = false ;
                mPubVideoList.remove(mPath);
                mService.sendBroadcast(intent);
                Log.e("Hz", "send file 2 not exist");
                return;
            }


            // The same length is sent as size in the first upload and again in the publish call.
            long fileLen = file.length();

            Map<String, String> params = new HashMap<String, String>();
            params.put("username", mName);
            params.put("usertoken", mToken);
            params.put("power", "private");
            params.put("size", String.format("%d", fileLen));
            params.put("devicetype", UCamDevice.get().getDeviceName());
            String videoUrl = "";

            String result = HttpUtils.uploadMp4File("https://service.example/api/upload-video.php", params, file, null);


            // When the reply does not parse, these defaults make the step fail with the default
            // message; when msg is empty, PubErrorMsg substitutes it.
            int nCode = 0;
            String strMsg = "上传失败！";
            try {

                JSONObject object  = new JSONObject(result);
                nCode = object.optInt("code");
                strMsg = object.optString("msg");
                videoUrl = object.optString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // mbExit is checked only after the two uploads; the publish step below ignores it.
            if((nCode != 1) || mbExit)
            {
                PubErrorMsg(strMsg);
                mbRunning = false ;
                mPubVideoList.remove(mPath);
                mService.sendBroadcast(intent);
                Log.e("Hz", "send error 1 " + strMsg);
                return;
            }

            // size and power are not sent with the thumbnail; they are put back with the publish
            // fields.
            params.remove("size");
            params.remove("power");
            result = HttpUtils.uploadJpgFile("https://service.example/api/upload-images.php", params, fileThumb, null);

            String thumbUrl = "";

            nCode = 0;
            try {
                JSONObject object  = new JSONObject(result);
                nCode = object.optInt("code");
                strMsg = object.optString("msg");
                thumbUrl = object.optString("pic");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            if((nCode != 1) || mbExit)
            {
                PubErrorMsg(strMsg);
                mbRunning = false ;
                mPubVideoList.remove(mPath);
                mService.sendBroadcast(intent);
                Log.e("Hz", "send error 2 " + strMsg);
                return;
            }


            //视频上传过程
            /**
             * 获取地理位置
             */
            UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(mService));
            // The city from the INI file; the given default is used when none is stored.
            String strLocal = (String) iniUtils.get("sys", "city", "中国");


            params.put("content", "");
            params.put("video_url", videoUrl);
            params.put("video_img", thumbUrl);
            params.put("location", strLocal);
            params.put("power", "private");
            params.put("size", String.format("%d", fileLen));
            params.put("video_data_type", "1");
            params.put("devicetype", UCamDevice.get().getDeviceName());

            result = HttpUtils.submitText("https://service.example/api/publish-video.php", params);
            nCode = 0;

            try {
                JSONObject jsonObject = new JSONObject(result);
                nCode = jsonObject.optInt("code");
                strMsg = jsonObject.optString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(nCode != 1)
            {
                PubErrorMsg(strMsg);
                mbRunning = false ;
                mPubVideoList.remove(mPath);
                mService.sendBroadcast(intent);
                Log.e("Hz", "send error 3 " + strMsg);
                return;
            }

            // On success the server's msg is shown as a toast.
            PubErrorMsg(strMsg);
            mPubVideoList.remove(mPath);
            mService.sendBroadcast(intent);
            mbRunning = false ;
        }



        public boolean isRunning()
        {
            return mbRunning ;
        }

        public void stopThread()
        {
            mbExit = true;
        }

        public void startThread()
        {
            mbExit = false ;
            start();
        }
    }



    /**
     * Publishes one JPEG in the same three-request pattern: the file goes to the image endpoint
     * with size and power through uploadMp4File, its pic becomes post_img, the same file goes
     * again without them through uploadJpgFile, its pic becomes post_thum, and then publish-words
     * is called. Unlike the video sender, it sends no broadcast.
     */
    class SendPictureThread extends Thread {

        private boolean mbRunning = false ;
        private boolean mbExit = false ;
        private String mName;
        private String mToken;
        private String mPath;

        SendPictureThread(String name, String token, String path)
        {
            mName = name;
            mToken = token;
            mPath = path;
        }

        @Override
        public void run()
        {
            mbRunning = true ;

			/*参数有错误*/
            if(TextUtils.isEmpty(mName) || TextUtils.isEmpty(mToken)
                    || TextUtils.isEmpty(mPath)
                    )
            {
                mbRunning = false ;
                mPubPictureList.remove(mPath);
                Log.e("Hz", "send param is error");
                return;
            }

                /*网络不可用*/
            if(!UCamWiFiManager.isNetworkAvailable(mService))
            {
                mbRunning = false ;
                mPubPictureList.remove(mPath);
                Log.e("Hz", "send param is error");
                return;
            }


            File file = new File(mPath);
            if(!file.exists())
            {
                mbRunning = false ;
                mPubPictureList.remove(mPath);
                Log.e("Hz", "send file 1 not exist");
                return;
            }


            long fileLen = file.length();

            Map<String, String> params = new HashMap<String, String>();
            params.put("username", mName);
            params.put("usertoken", mToken);
            params.put("power", "private");
            params.put("size", String.format("%d", fileLen));
            params.put("devicetype", UCamDevice.get().getDeviceName());

            String videoUrl = "";
            String result = HttpUtils.uploadMp4File("https://service.example/api/upload-images.php", params, file, null);

            int nCode = 0;
            String strMsg = "上传失败！";

            try {

                JSONObject object  = new JSONObject(result);
                nCode = object.optInt("code");
                strMsg = object.optString("msg");
                videoUrl = object.optString("pic");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if((nCode != 1) || mbExit)
            {
                PubErrorMsg(strMsg);
                mbRunning = false ;
                mPubPictureList.remove(mPath);
                Log.e("Hz", "send error 1 " + strMsg);
                return;
            }

            String thumbUrl = "";

            params.remove("size");
            params.remove("power");

            result = HttpUtils.uploadJpgFile("https://service.example/api/upload-images.php", params, file, null);

            nCode = 0;
            try {
                JSONObject object  = new JSONObject(result);
                nCode = object.optInt("code");
                strMsg = object.optString("msg");
                thumbUrl = object.optString("pic");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            if((nCode != 1) || mbExit)
            {
                PubErrorMsg(strMsg);
                mbRunning = false ;
                mPubPictureList.remove(mPath);
                Log.e("Hz", "send error 2 " + strMsg);
                return;
            }


            /**
             * 获取地理位置
             */
            UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(mService));
            String strLocal = (String) iniUtils.get("sys", "city", "中国");


            params.put("content", "");
            params.put("post_img", videoUrl);
            params.put("post_thum", thumbUrl);
            params.put("location", strLocal);
            params.put("power", "private");
            params.put("size", String.format("%d", fileLen));
            params.put("devicetype", UCamDevice.get().getDeviceName());

            result = HttpUtils.submitText("https://service.example/api/publish-words.php", params);
            nCode = 0;

            try {
                JSONObject jsonObject = new JSONObject(result);
                nCode = jsonObject.optInt("code");
                strMsg = jsonObject.optString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(nCode != 1)
            {
                PubErrorMsg(strMsg);
                mbRunning = false ;
                mPubPictureList.remove(mPath);
                Log.e("Hz", "send error 3 " + strMsg);
                return;
            }

            PubErrorMsg(strMsg);
            mPubPictureList.remove(mPath);
            mbRunning = false ;
        }



        public boolean isRunning()
        {
            return mbRunning ;
        }

        public void stopThread()
        {
            mbExit = true;
        }

        public void startThread()
        {
            mbExit = false ;
            start();
        }
    }




    /**
     * Microphone settings for startOneRecord: mono 16-bit PCM at 32000 Hz; each read takes 2048
     * bytes, which is 1024 samples, or 32 ms of audio.
     */
    public static final int AUDIO_SAMPLE_RATE = 32000;
    public static final int AUDIO_SAMPLE_LEN = 2048;

    private UCamCoreService mService;
    /**
     * Oldest clip first. The copy-on-write list lets getRecordFiles and stop iterate while
     * recorder threads append from their own threads.
     */
    private CopyOnWriteArrayList<RecorderThread> mRecList = new CopyOnWriteArrayList<RecorderThread>();

    /**
     * Start time of the current recording session, set by start() and copied into each new
     * RecorderThread.
     */
    private long mPoolFlag = 0;

    /**
     * Blocks startOneRecord while the rolling recording is active.
     */
    private boolean mbRecListRunning = false;


    /**
     * Paths waiting for or in upload. pubVideoFileFrom* refuse new entries once the size exceeds
     * 3, so it holds at most 4.
     */
    private ConcurrentLinkedQueue<String> mPubVideoList = new ConcurrentLinkedQueue<String>();
    private PubVideoThread mPubVideoThread = null;


    /**
     * JPEG paths being sent; pubjpgdata refuses new ones once the size exceeds 5, so it holds at
     * most 6.
     */
    private ConcurrentLinkedQueue<String> mPubPictureList = new ConcurrentLinkedQueue<String>();

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the pool; PubErrorMsg
     * posts its toasts there from the worker threads.
     */
    private Handler mHandler = new Handler() ;



    /**
     * State of the one-shot recording: running, a stop request, and a finish flag shared by its
     * audio and video threads.
     */
    private boolean bOneRecordRunning = false;
    private boolean bOneRecordExit = false;
    private boolean bFinishRecord = false;


    RecorderPool(UCamCoreService service) {
        mService = service;
    }

    public void start() {
        mPoolFlag = System.currentTimeMillis();
        addNewThread();
        mbRecListRunning = true;
    }

    /**
     * Every thread is signalled, also one chained but not yet running. They finish their current
     * file and do not chain a new one.
     */
    public void stop() {
        for (RecorderThread thread : mRecList) {
            if (thread != null) {
                thread.stopThread();
            }
        }
        mbRecListRunning = false;
    }

    /**
     * Creates each directory when missing, otherwise deletes only the plain files in it;
     * PICTURE_TMP is left alone.
     */
    public void delTmpFile()
    {
        File videoDir = new File(VIDEO_TMP);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        } else if (videoDir.isDirectory()) {
            File[] videoFiles = videoDir.listFiles();
            if (videoFiles != null) {
                for (int i=0; i<videoFiles.length; i++) {
                    if (videoFiles[i].isFile()) {
                        videoFiles[i].delete();
                    }
                }
            }
        }

        videoDir = new File(VIDEO_PUB);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        } else if (videoDir.isDirectory()) {
            File[] videoFiles = videoDir.listFiles();
            if (videoFiles != null) {
                for (int i=0; i<videoFiles.length; i++) {
                    if (videoFiles[i].isFile()) {
                        videoFiles[i].delete();
                    }
                }
            }
        }
    }


    /**
     * Joins the finished clips of this session that overlap flag ± 14000 ms into v_<now>.avi. It
     * needs at least 3 such clips, joins them in list order (oldest first) at the size of the
     * first one, and returns null when there are too few or a join fails, deleting the partial
     * file in that case.
     */
    String getRecordFiles(long flag)
    {
        long beginTime = flag - 7 * 2 * 1000;
        long endTime = flag + 7 * 2 * 1000;



        ArrayList<RecorderThread> threadList = new ArrayList<RecorderThread>();

        RecorderThread thread = null;
        for (RecorderThread recorded : mRecList) {
            thread = recorded;

            if (thread.isInRange(beginTime, endTime, mPoolFlag))
            {
                threadList.add(thread);
            }
        }

        if (threadList.size() < 3) {
            return null;
        }

        long publishFlag = System.currentTimeMillis();
        String publishPath = VIDEO_TMP + File.separator + "v_" + publishFlag + ".avi";

        // 0 means the output is not opened yet, so a failed JoinMJpegBegin is retried with the
        // next clip. If no positive handle is ever returned, success stays true and the path is
        // returned; pubVideoFileFromTime then relies on its existence check.
        long handler = 0;
        boolean success = true;
        for (int i=0; i<threadList.size(); i++)
        {
            thread = threadList.get(i);

            if(handler == 0) {
                handler = VideoManager.get().JoinMJpegBegin(publishPath, thread.getWidth(), thread.getHeight());
            }

            if(handler > 0) {
                success = VideoManager.get().JoinMJpegFile(handler, thread.getPath());
            }

            if(!success)
            {
                break;
            }
        }

        if (handler > 0) {
            VideoManager.get().JoinMJpegFinish(handler);
        }

        if(!success) {
            File videoFile = new File(publishPath);
            videoFile.delete();
            return null;
        }

        return publishPath;
    }

    /**
     * Called from start and at the end of each RecorderThread run, on that recorder's thread. The
     * new thread is started and then appended; once the list exceeds 10, the head is stopped if
     * still running, its file deleted and its entry removed, so adding the 11th clip drops the
     * first and keeps 10.
     */
    private void addNewThread()
    {
        {
            RecorderThread thread = new RecorderThread(mPoolFlag);
            thread.startThread();
            mRecList.add(thread);

            if(mRecList.size() > 10)
            {
                RecorderThread delthread = mRecList.get(0);
                if (delthread == null) {
                    return;
                }

                String path = delthread.getPath();

                if (delthread.isRunning()) {
                    delthread.stopThread();
                }
                try {
                    if (!TextUtils.isEmpty(path)) {
                        File videoFile = new File(path);
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mRecList.remove(0);
            }
        }
    }



    /**
     * Joins the clips around flag and queues the result for upload. Returns false when the library
     * is not loaded, too few clips exist, the join fails or the queue is full.
     */
    public boolean pubVideoFileFromTime(long flag)
    {
        if (!VideoManager.get().isInitVideo()) {
            Log.e("Hz", "libvide not load");
            return false;
        }
        final String path = getRecordFiles(flag);
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        if(!new File(path).exists())
        {
            return false;
        }

        if(mPubVideoList.size() > 3)
        {
            return false;
        }

        // A path already queued is not added twice, but the call still returns true.
        if(!mPubVideoList.contains(path))
                mPubVideoList.add(path);

        Intent intent = new Intent("com.britelix.ucam_car.USER");

        mService.sendBroadcast(intent);

        // A new worker is created only when none exists or the last one has finished its loop.
        if(mPubVideoThread == null || !mPubVideoThread.isRunning())
        {
            mPubVideoThread = new PubVideoThread();
            mPubVideoThread.startThread();
        }

        return true;
    }


    /**
     * Queues an existing file without joining; the one-shot recording uses it for its result. The
     * same size limit and worker start apply.
     */
    public boolean pubVideoFileFromPath(String path)
    {
        if(!new File(path).exists())
        {
            return false;
        }

        if(mPubVideoList.size() > 3)
        {
            return false;
        }

        if(!mPubVideoList.contains(path))
            mPubVideoList.add(path);

        Intent intent = new Intent("com.britelix.ucam_car.USER");

        mService.sendBroadcast(intent);



        if(mPubVideoThread == null || !mPubVideoThread.isRunning())
        {
            mPubVideoThread = new PubVideoThread();
            mPubVideoThread.startThread();
        }

        return true;
    }


    /**
     * Used for both error and success messages; an empty text becomes the default failure message.
     * The toast is posted so worker threads never show it themselves.
     */
    public void PubErrorMsg(String text)
    {
        if(TextUtils.isEmpty(text)) {
            text =  "上传失败！" ;
        }

        final String msg = text ;

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mService, msg,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    public int getPubPictureFileNum() {

        return mPubPictureList.size();

    }

    public int getPubVideoFileNum() {

        return mPubVideoList.size();

    }

    /**
     * Starts one recording of video and microphone audio lasting about time seconds, with the
     * audio loop capping it at time * 1000 + 1000 ms (10 gives 11000 ms). It is refused while the
     * rolling pool runs or a one-shot is active, and it returns true once the worker thread
     * starts, not when the recording succeeds.
     */
    public boolean startOneRecord(final int time)
    {
        if (!VideoManager.get().isInitVideo()) {
            Log.e("Hz","startOneRecord libvideo not init");
            return false;
        }

        if (mbRecListRunning || bOneRecordRunning)  {
            return false;
        }

        if (!UCamDevice.get().isStartedUcam()) {
            return false;
        }

        if (!UCamDevice.get().isFrontCamera()) {
            return false;
        }


        bOneRecordExit = false;
        Thread thread = new Thread() {
            @Override
            public void run() {

                bOneRecordRunning = true;

                if (!UCamDevice.get().isStartedUcam()) {
                    bOneRecordRunning = false;
                    return ;
                }

                final byte[] mJpgData = new byte[307200];
                final int[] mJpgInfo = new int[3];

                // At most 5 reads with 10 ms sleeps between them: the counter goes 4, 3, 2, 1, 0
                // and the loop ends after the read made at 0.
                int nCount = 4;
                int ret = 0;
                while (true) {
                    ret = UCamDevice.get().getJpegData(mJpgData, mJpgInfo);
                    if (ret > 0 || nCount <= 0) {
                        break;
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    nCount--;
                }

                // 没有取到图像数据
                if(ret <= 0) {
                    bOneRecordRunning = false;
                    return;
                }

                if (!UCamDevice.get().isFrontCamera()) {
                    bOneRecordRunning = false;
                    return ;
                }

                final int mWidth = mJpgInfo[0];
                final int mHeight = mJpgInfo[1];
                final int mFirstLen = ret;

                // The name carries only the time, unlike the rolling clips, whose names carry the
                // size too.
                final String newPath = VIDEO_TMP + File.separator + System.currentTimeMillis() + ".avi";

                final VideoRecorder vrecord = new VideoRecorder();

                if (!vrecord.saveMJpegPcmBegin(newPath, mWidth, mHeight, 512000, AUDIO_SAMPLE_RATE, 1)) {
                    bOneRecordRunning = false;
                    return ;
                }

                // When the AudioRecord does not initialize, recording is not started and the audio
                // loop writes nothing, waiting only for the time limit or bFinishRecord.
                int bufSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                    audioRecord.startRecording();


                // Reset before both loops start; whichever loop ends first sets it and stops the
                // other.
                bFinishRecord = false;

                Thread audioThread = new Thread() {
                    @Override
                    public void run() {
                        long ntime = System.currentTimeMillis();
                        long ncurtime = 0;

                        long maxrecorder = time * 1000 + 1000;
                        byte[] abuf = new byte[AUDIO_SAMPLE_LEN];

                        // The time limit and the front-camera check live only in this loop; the
                        // video loop stops through bFinishRecord.
                        while (!bOneRecordExit && !bFinishRecord && UCamDevice.get().isFrontCamera())
                        {
                            ncurtime = System.currentTimeMillis();
                            if (ncurtime - ntime > maxrecorder) {
                                break;
                            }

                            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                continue;
                            }
                            int readLen = audioRecord.read(abuf, 0, AUDIO_SAMPLE_LEN);
                            // A result of -3 is not written; any other value is passed on as the
                            // length.
                            if (-3 != readLen) {
                                vrecord.saveMJpegPcmAudio(abuf, readLen);
                            }
                        }
                        bFinishRecord = true;
                    }
                };


                Thread videoThread = new Thread() {
                    @Override
                    public void run() {
                        int len = mFirstLen;
                        // Writes a frame about every 39 ms and repeats the last frame when none is
                        // new; a size change ends the recording.
                        while (!bOneRecordExit && !bFinishRecord) {
                            int nLen = UCamDevice.get().getJpegData(mJpgData, mJpgInfo);
                            if (nLen > 0) {
                                if(mJpgInfo[0] != mWidth || mJpgInfo[1] != mHeight) {
                                    break;
                                }
                                vrecord.saveMJpegPcmFrame(mJpgData, nLen);
                                len = nLen;

                            } else {
                                vrecord.saveMJpegPcmFrame(mJpgData, len);
                            }


                            try {
                                Thread.sleep(39);
                            } catch (InterruptedException e)  {
                                e.printStackTrace();
                            }
                        }
                        // A video loop that ended first (stop or frame size change) ends the
                        // audio loop too.
                        bFinishRecord = true;
                    }
                };


                audioThread.start();
                videoThread.start();

                try {
                    // Both threads are joined before the file is finished and the microphone
                    // released.
                    videoThread.join();
                    audioThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                vrecord.saveMJpegPcmFinish();

                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }

                audioRecord.release();

                // The file is queued only when the recording was not stopped through
                // stopOneRecord; a stopped recording stays in VIDEO_TMP.
                if (!bOneRecordExit) {
                    pubVideoFileFromPath(newPath);
                }
                bOneRecordRunning = false ;
            }

        };
        thread.start();
        return true;
    }

    /**
     * Only sets the stop request when a recording is running; the loops notice it at their next
     * check.
     */
    public void stopOneRecord() {
        if(!bOneRecordRunning) {
            return ;
        }
        bOneRecordExit = true;
    }

    /**
     * Returns false as soon as a stop is requested, even while the threads are still finishing the
     * file.
     */
    public boolean isStartOneTecord() {
        if(bOneRecordExit || !bOneRecordRunning) {
            return false;
        }
        return  true;
    }


    /**
     * Returns -1 without a stored login, -2 when the reply is empty or shorter than 4 characters,
     * otherwise the reply's code, or 0 when the reply does not parse.
     */
    public static int checkVolumeStatus(Context context)
    {
        UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(context));
        String userName = (String) iniUtils.get("sys", "uname", "1");
        String userToken = (String) iniUtils.get("sys", "utoken", "1");

        if("1".equals(userName) || "1".equals(userToken))
        {
            return -1;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        params.put("usertoken", userToken);
        params.put("devicetype", UCamDevice.get().getDeviceName());

        String result = HttpUtils.submitText("https://service.example/api/post_check_volume.php", params);

        if(TextUtils.isEmpty(result) || result.length() < 4 ) {
            return -2;
        }

        int nResult = 0;
        try {
            JSONObject jsonObjct = new JSONObject(result);
            nResult = jsonObjct.optInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  nResult;
    }


    /**
     * Refuses without a login or once more than 5 pictures are queued. It saves data through
     * savejpgfile as p_<millis>.jpg in PICTURE_TMP, queues it and starts a sender; the network
     * check is left to SendPictureThread.
     */
    public  boolean pubjpgdata(byte[] data, int width)
    {
        UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(mService));
        String userName = (String) iniUtils.get("sys", "uname", "1");
        String userToken = (String) iniUtils.get("sys", "utoken", "1");

        if("1".equals(userName) || "1".equals(userToken))
        {
            return false;
        }

        if(mPubPictureList.size() > 5)
        {
            return false;
        }


        String publishPath = PICTURE_TMP + File.separator + "p_" + System.currentTimeMillis() + ".jpg";
        if (!BitmapUtils.savejpgfile(publishPath, data, width ))
        {
            return false;
        }


        if(!mPubPictureList.contains(publishPath))
            mPubPictureList.add(publishPath);

        new SendPictureThread(userName, userToken, publishPath).startThread();

        return true;
    }

}
