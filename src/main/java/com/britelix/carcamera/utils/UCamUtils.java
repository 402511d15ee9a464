/*
 * Static helpers for a car camera app. They resolve and cache storage paths, build a device id,
 * find a readable DEVICELIST folder on removable volumes or mount points, and query update
 * endpoints for app and module versions. They also download, MD5-check and install packages,
 * unpack zips and assets, draw QR bitmaps, and strip tags from MP3 files and join them. Most state
 * is shared statics: two cached directory strings and reused buffers for the coordinate and
 * duration formatters. An AppInfo from getAppInfo carries the downurl and md5 that downLoadFromUrl
 * and checkMd5 take as input.
 */
package com.britelix.carcamera.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.britelix.carcamera.ucamservice.Log;
import com.britelix.ucam_car.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UCamUtils {
	/**
	 * Log tag used by every log call in this class except the one in install, which passes the
	 * literal string "TAG".
	 */
	public static final String TAG = "Hz";
	/**
	 * Gates only the verbose path and mount logging; the "ucamfile not exist" message in
	 * getDeviceFilePath is logged whatever this flag holds.
	 */
	public static boolean DEBUG 		= false;
	public static final int DEFAULT_TIME = 1;
	
	/**
	 * Sent as productid to the new update endpoint and compared with the productid in the reply,
	 * so a reply for another product is discarded.
	 */
	public static final int APP_ID = 200003;
	/**
	 * Cache filled on first use; an empty string means the path has not been resolved yet.
	 */
	public static String   sAppData = "";
	public static String sUserData = "";
	
	/**
	 * Folder names probed in array order under each storage root; the first readable one under a
	 * given root is taken.
	 */
	public static final String DEVICELIST[] = {"dummy","elene","elen2"};

	/*
	 * 程序数据目录 
	 */
	
	public static String getAppDataPath(Context con) {
		// Returns the cached internal files directory when already set, so the Context is only
		// consulted on the first call.
		if (!TextUtils.isEmpty(sAppData)) {
			return sAppData;
		}
		sAppData = con.getFilesDir().getAbsolutePath();
		return sAppData;
	}
	
	/*
	 * 用户数据目录
	 */
	
	public static String getDataPath(Context con) {
		// Prefers the app-specific external files dir; getExternalFilesDir returns null when
		// shared storage is not available, and then a UCamCar folder under the external storage
		// root is used instead. The result is cached either way.
		if (!TextUtils.isEmpty(sUserData)) {
			return sUserData;
		}
		File f = con.getApplicationContext().getExternalFilesDir(null);
		if (f != null) {
			sUserData = f.getAbsolutePath();
		}
		else {
			sUserData = Environment.getExternalStorageDirectory().getAbsolutePath()+"/UCamCar";
		}
		return sUserData;
	}
	
	
	public static String getDownLoadPath(Context con) {
		// The sub-path helpers below only join names onto the cached roots; none of them creates
		// the directory.
		return getDataPath(con)+File.separator+"download";
	}
	
	public static String getUpdatePath(Context con) {
		return getDataPath(con)+File.separator+"updata";
	}

	public static String getDeviceFile(Context con) {
		return getDataPath(con)+File.separator+"device";
	}
	
	public static String getNetParamFile(Context con) {
		return getDataPath(con)+File.separator+"netparam";
	}
	
	
	public static String getSuperDogPath(Context con) {
		return getAppDataPath(con)+File.separator+"sicadog";
	}
	
	public static String getVideoEncodPath(Context con) {
		return getAppDataPath(con)+File.separator+"libvideo";
	}
	
	public static String getStartImagePath(Context con) {
		return getAppDataPath(con)+File.separator+"startimg";
	}

	
	 /**
     * 判断服务类是否开启
     * 
     * @param mContext
     * @param className
     * @return 判断服务类是否开启
     */
    public static boolean isServiceWorked(Context mContext, String className) {
        // Matches the exact fully qualified class name against every running service reported by
        // the system; any exception is logged and treated as not running.
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningServiceInfo> runningService = myManager
                    .getRunningServices(Integer.MAX_VALUE);
            if (runningService != null) {
                for (int i = 0; i < runningService.size(); i++) {
                    if (runningService.get(i).service.getClassName().toString().equals(className)) {
                        return true;
                    }
                }
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    public boolean isTablet(Context context) {
        // The size bits of screenLayout are masked out, so both LARGE and XLARGE screens count as
        // tablets and SMALL and NORMAL do not.
        int layout = context.getResources().getConfiguration().screenLayout;  
        return ((layout&Configuration.SCREENLAYOUT_SIZE_MASK)   >= Configuration.SCREENLAYOUT_SIZE_LARGE);    
    }
    
    public boolean hasIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
        return !TextUtils.isEmpty(tm.getDeviceId());
    }
    
    public static boolean hasSIMCard(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
        // Only ABSENT and UNKNOWN count as no SIM; states such as PIN required or network locked
        // still return true.
        int simState = tm.getSimState();
        if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                return false;
        }
        return true;
    }
    
    public static String getDeviceId(Context context) {
    	// Tries three sources in fixed order and stops at the first non-empty one: the build
    	// serial, then the telephony device id, then the persisted 8-character random id.
    	String id = getSN(context);
    	if (TextUtils.isEmpty(id)) {
    		id = getIMEI(context);
    	}
    	if (TextUtils.isEmpty(id)) {
    		id = getUUID8(context);
    	}
    	return id;
    }
    
    public static String getSN(Context context) {
    	return Build.SERIAL;
    }
   
    public static String getIMEI(Context context) {
		 TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	     return tm.getDeviceId();
    }
    
    /**
     * Reads the 16-hex-digit id stored under sys/uuid16 in the device file. If it is missing, the
     * first three groups of a random UUID (8+4+4 characters, dashes dropped) are joined, then
     * written back with set and save so a later call can read the same value.
     */
    public static String getUUID(Context context) {
    	String id = "";
    	UCamIniUtils ini = new UCamIniUtils(getDeviceFile(context));
    	id = (String)ini.get("sys", "uuid16", "");
    	if (!TextUtils.isEmpty(id)) {
    		return id;
    	}
    	UUID uuid= UUID.randomUUID();
    	String str = uuid.toString();
    	String temp[] = str.split("-");
    	id = temp[0]+temp[1]+temp[2];
    	ini.set("sys", "uuid16", id);
    	ini.save();
    	return id;
    }
    
    /**
     * Same store-or-generate pattern as getUUID, keyed uuid8, keeping only the first 8-character
     * group of a random UUID.
     */
    public static String getUUID8(Context context) {
    	String id = "";
    	UCamIniUtils ini = new UCamIniUtils(getDeviceFile(context));
    	id = (String)ini.get("sys", "uuid8", "");
    	if (!TextUtils.isEmpty(id)) {
    		return id;
    	}
    	UUID uuid= UUID.randomUUID();
    	String str = uuid.toString();
    	String temp[] = str.split("-");
    	id = temp[0];
    	ini.set("sys", "uuid8", id);
    	ini.save();
    	return id;
    }
    
    /**
     * Same pattern keyed uuid4, keeping the third 4-character group; for UUID.randomUUID that
     * group always starts with the version digit 4.
     */
    public static String getUUID4(Context context) {
    	String id = "";
    	UCamIniUtils ini = new UCamIniUtils(getDeviceFile(context));
    	id = (String)ini.get("sys", "uuid4", "");
    	if (!TextUtils.isEmpty(id)) {
    		return id;
    	}
    	UUID uuid= UUID.randomUUID();
    	String str = uuid.toString();
    	String temp[] = str.split("-");
    	id = temp[2];
    	ini.set("sys", "uuid4", id);
    	ini.save();
    	return id;
    }
    
    public static String getVersion(Context context) {
    	// Returns the empty string when the package lookup throws, so callers cannot tell a
    	// failure from an empty versionName.
    	try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
    }
    
    public static int getVersionCode(Context context){
    	// Returns 0 on failure; getAppInfoFromNewUrl sends this value to the server as vercode.
    	try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
    }
   

    /**
     * Uses reflection on StorageManager's getVolumeList, and on each volume's getPath and
     * isRemovable, to walk all storage volumes. Only removable volumes in the MEDIA_MOUNTED state
     * whose root is a readable directory are searched for a DEVICELIST folder. The break leaves
     * only the inner loop, so a match on a later volume overwrites an earlier one. Returns null
     * when nothing matches, and keeps whatever was found if reflection fails part way.
     */
    public static String getDeviceFilePath(Context context) {  
        //获取StorageManager实例  
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);  
        String path = null;
        try {  
            //反射调用方法getVolumeList，这个方法就是获取设备存储列表  
            Object[] result = (Object[]) StorageManager.class.getMethod("getVolumeList").invoke(storageManager);  
            if(result == null){  
                return path;  
            }  
            //遍历方法返回值列表，获得储存设备对象StorageVolume  
            for (int i = 0; i < result.length; i++) {  
            	Object storageVolume = result[i];  
            	//反射调用方法getPath()获得路径  
                String storagePath = (String) storageVolume.getClass().getMethod("getPath").invoke(storageVolume);  
                //反射调用StorageManager的getVolumeState()实例方法，传入路径，可获得设备状态  
                String state = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(storageManager, storagePath);  
                //反射调用方法isRemovable()，判断是内置存储设备还是外界储存设备  
                boolean isRemovable = (Boolean) storageVolume.getClass().getMethod("isRemovable").invoke(storageVolume);  
                
                if (DEBUG) {
                	Log.e(TAG, "path = "+storagePath+" isRemovable = "+isRemovable+" state "+state);
                }
                File file = new File(storagePath);
                if (DEBUG) {
                	Log.e(TAG, "file  "+file.exists()+"  "+file.isDirectory()+"  "+file.canRead());
                }
                // Both the removable flag and the mounted state must hold; a built-in volume is
                // skipped even when it has a matching folder.
                if (isRemovable && Environment.MEDIA_MOUNTED.equals(state)) {
                	if (file.exists() && file.isDirectory() && file.canRead()) {
                		for (int j = 0; j < DEVICELIST.length; j++) {
                			File ucamfile = new File(file.getAbsolutePath()+File.separator+DEVICELIST[j]);
                			if (DEBUG) {
                				Log.e(TAG, "file  "+ucamfile);
                			}
                			if (ucamfile.exists() && ucamfile.canRead()) {
                				path = ucamfile.getAbsolutePath();
                				if (DEBUG) {
                					Log.e(TAG, "ucamfile = "+ucamfile.getAbsolutePath());
                				}
                				break;
                			}
                			else {
                				Log.e(TAG, "ucamfile not exist! "+ucamfile.getAbsolutePath());
                			}
                		}
                	}
                } 
            }     
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return path;
	}  
    
    /**
     * Reads /proc/mounts line by line and takes the second space-separated field as the mount
     * point, then probes each DEVICELIST name under it. As in getDeviceFilePath, a match on a
     * later mount overwrites an earlier one. A line with fewer than two fields throws, the
     * exception is logged, and the path found so far is returned.
     */
    public static String getMountedPath() {
		String path = null;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
			String lineStr;
			while ((lineStr = bufferedReader.readLine()) != null) {
				if (DEBUG) {
					Log.e(TAG, lineStr);
				}
				String items[] = lineStr.split(" ");
				for (int i = 0; i < DEVICELIST.length; i++) {
					File f = new File(items[1]+File.separator+DEVICELIST[i]);
					if (DEBUG) {
						Log.e(TAG, "file  "+f);
					}
				
					if (f.exists() && f.canRead()) {
						path = f.getAbsolutePath();
						break;
					}
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			// Closing in finally releases the proc file on both the normal and the exception path.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
					bufferedReader = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}
    
    /**
     * Checks a single caller-given root and returns the first readable DEVICELIST entry in array
     * order, or null.
     */
    public static String getReceiverDevicePath(String rootPath) {
    	if (DEBUG) {
    		Log.e(TAG, rootPath);
    	}
    	String path = null;
    	for (int j = 0; j < DEVICELIST.length; j++) {
			File ucamfile = new File(rootPath+File.separator+DEVICELIST[j]);
			if (DEBUG) {
				Log.e(TAG, "file  "+ucamfile);
			}
			if (ucamfile.exists() && ucamfile.canRead()) {
				path = ucamfile.getAbsolutePath();
				break;
			}
		}
    	return path;
    }
    
    /**
     * Buffers shared by all calls; each call clears its buffer first and returns a separate String
     * copy.
     */
    private static StringBuffer Lonsb = new StringBuffer();
    private static StringBuffer Latsb = new StringBuffer();

    /**
     * Formats degrees as hemisphere letter plus DDD.MM.SS, with the degrees padded to three digits
     * and the seconds truncated by floor. Example: 116.25 gives du 116, fen 15.0, dufen 15, miao
     * 0, so the result is "E116.15.00". Exactly 0 takes the else branch and gets "W".
     */
    public static String changeLon(double lon) {
		Lonsb.delete(0, Lonsb.length());
		if (lon > 0) {
			Lonsb.append("E");
		} else {
			Lonsb.append("W");
		}
		lon = Math.abs(lon);
		int du = (int) lon;
		double fen = 60 * (lon - du);
		int dufen = (int) fen;
		int miao = (int) Math.floor(60 * (fen - dufen));
		if (du < 10) {
			Lonsb.append("00" + du + ".");
		} else if ((du > 9) && (du < 100)) {
			Lonsb.append("0" + du + ".");
		} else {
			Lonsb.append(du + ".");
		}
		if (dufen < 10) {
			Lonsb.append("0" + dufen + ".");
		} else {
			Lonsb.append(dufen + ".");
		}
		if (miao < 10) {
			Lonsb.append("0" + miao);
		} else {
			Lonsb.append(miao);
		}
		return Lonsb.toString();
	}
    
    /**
     * Same conversion as changeLon, but the degrees are padded to two digits. Example: -8.5 gives
     * "S", du 8, fen 30.0, miao 0, so "S08.30.00". Exactly 0 gets "S".
     */
    public static String changeLat(double Lat) {
		Latsb.delete(0, Latsb.length());
		if (Lat > 0) {
			Latsb.append("N");
		} else {
			Latsb.append("S");
		}
		Lat = Math.abs(Lat);
		int du = (int) Lat;
		double fen = 60 * (Lat - du);
		int dufen = (int) fen;
		int miao = (int) Math.floor(60 * (fen - dufen));
		if (du < 10) {
			Latsb.append("0" + du + ".");
		} else {
			Latsb.append(du + ".");
		}
		if (dufen < 10) {
			Latsb.append("0" + dufen + ".");
		} else {
			Latsb.append(dufen + ".");
		}
		if (miao < 10) {
			Latsb.append("0" + miao);
		} else {
			Latsb.append(miao);
		}
		return Latsb.toString();

	}
    
    /**
     * Reads the system-wide available memory from ActivityManager, not storage, and shifts it
     * right by 20 to give whole MiB. Example: 1610612736 bytes >> 20 = 1536.
     */
    public static long getRomAvailableSize(Context context) {
    	ActivityManager am = (ActivityManager) context
    			.getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    	am.getMemoryInfo(info);
    	return info.availMem>>20;
    }
    
    /**
     * The formatter writes into sFormatBuilder, so the builder must be reset before each use or
     * earlier output would stay at the front.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object sTimeArgs[] = new Object[5];
    
    /**
     * Picks the short format below one hour and the long one from 3600 upward, then supplies five
     * values that either format string can pick from by position. Example: 3725 s gives hours 1,
     * total minutes 62, minutes-in-hour 2, total seconds 3725 and seconds-in-minute 5.
     */
    public static String makeTimeString(Context context, long secs) {
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
        sFormatBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }
    
    public static String getYear(long time) {
    	// A new SimpleDateFormat is made per call and uses the default time zone, so the year is
    	// that of local time.
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy");
		return format.format(c.getTime());
	}
    
    public static boolean isZh(Context context) {  
        Locale locale = context.getResources().getConfiguration().locale;  
        String language = locale.getLanguage();  
        // Compares only the language code, so every Chinese locale matches whatever its region or
        // script.
        if (language.endsWith("zh"))  
            return true;  
        else  
            return false;  
    }

    /**
     * Update description. usedurl is true only when it was built from the JSON endpoint; the HTML
     * parser leaves it false. bforce marks a forced update.
     */
    public static class AppInfo {
    	public boolean usedurl = false;
    	public String  downurl;
    	public String  filename;
    	public String  updateinfo;
    	public String  md5;
    	public int     vercode;
    	public boolean bforce;
    }
    
    /**
     * Module update description, filled only from the module-manage JSON reply.
     */
    public static class AppModuleInfo {
    	public boolean usedurl = false;
    	public String  downurl;
    	public String  filename;
    	public String  md5;
    	public int     vercode;
    	public boolean bforce;
    }
    
    /**
     * Returns null without a network, or when the reply is empty or 4 characters or shorter. The
     * request carries the module id, app uuid, current module version and a cpu_abi. The reply
     * must have a positive code and a matching moduleid before an object is built. A JSONException
     * is logged and not rethrown.
     */
    public static AppModuleInfo getAppModulInfo(Context context, int id, String appuuid, int ver) {
    	if (!UCamWiFiManager.isNetworkAvailable(context)) {
    		return null;
    	}
    	String path = "https://sns.vendor.example/api/ucam/module-manage.php";
    	Map<String,String> params = new HashMap<String, String>();
    	params.put("moduleid", ""+id);
    	params.put("appuuid", appuuid);
    	params.put("moduleversion", ""+ver);

		// On API 21+ the whole SUPPORTED_ABIS list is scanned once per family, so arm wins over
		// x86 and x86 over mips whatever order the list has. If no family matches, cpu_abi is left
		// out of the request.
		if (Build.VERSION.SDK_INT >= 21) {
			boolean found = false;
			String[] abis = android.os.Build.SUPPORTED_ABIS;
			for (String abi : abis) {
				if (abi.startsWith("arm")) {
					found = true;
					params.put("cpu_abi", "arm");
					break;
				}
			}
			if (!found) {
				for (String abi : abis) {
					if (abi.startsWith("x86")) {
						found = true;
						params.put("cpu_abi", "x86");
						break;
					}
				}
			}
			if (!found) {
				for (String abi : abis) {
					if (abi.startsWith("mips")) {
						found = true;
						params.put("cpu_abi", "mips");
						break;
					}
				}
			}
		} else if (android.os.Build.CPU_ABI != null) {
        	if (android.os.Build.CPU_ABI.startsWith("arm")) {
        		params.put("cpu_abi", "arm");
        	}
        	else if (android.os.Build.CPU_ABI.startsWith("x86")) {
        		params.put("cpu_abi", "x86");
        	}
        	else if (android.os.Build.CPU_ABI.startsWith("mips")) {
        		params.put("cpu_abi", "mips");
        	}
        }
    	String response = HttpUtils.submitText(path, params);
		// The length check drops very short replies before JSON parsing is attempted.
		if (TextUtils.isEmpty(response) || response.length() <= 4) {
			return null;
		} 
		AppModuleInfo modulinfo = null;
		try {
			JSONObject object = new JSONObject(response);
			int code = object.optInt("code");
			if (code > 0) {
				int moduleid = object.getInt("moduleid");
				if (moduleid != id) {
					return null;
				}
				modulinfo = new AppModuleInfo();
				modulinfo.usedurl = true;
				modulinfo.downurl  = object.getString("url");
				modulinfo.filename = object.getString("filename");
				modulinfo.md5 = object.getString("md5");
				modulinfo.vercode = object.getInt("moduleversion");
				if (object.getInt("forceupdate") == 1) {
					modulinfo.bforce = true;
				} else {
					modulinfo.bforce = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return modulinfo;
    }
    
    public static AppInfo getAppInfo(Context context) {
    	//如果这个地址没有更新
    	AppInfo info = getAppInfoFromNewUrl(context);
    	if (info == null) {
    		info = getAppInfoFromUrl(context,"https://up.vendor.example/update/ucamera/checknew/ucamcar.html");
    	}
    	return info;
    }
    
    /**
     * Sends APP_ID and the installed versionCode, then accepts the reply only when code is
     * positive and productid equals APP_ID. Note the reply key is fileName here, while the module
     * reply uses filename.
     */
    public static AppInfo getAppInfoFromNewUrl(Context context) {
    	if (!UCamWiFiManager.isNetworkAvailable(context)) {
    		return null;
    	}
    	String path = "https://sns.vendor.example/api/new/app-update.php";
    	Map<String,String> params = new HashMap<String, String>();
    	params.put("productid", ""+APP_ID);
    	String vercode = ""+getVersionCode(context);
    	params.put("vercode", vercode);
    	String response = HttpUtils.submitText(path, params);
		if (TextUtils.isEmpty(response) || response.length() <= 4) {
			return null;
		} 
		AppInfo info = null;
		try {
			JSONObject object = new JSONObject(response);
			int code = object.optInt("code");
			if (code > 0) {
				int productid = object.getInt("productid");
				if (productid != APP_ID) {
					return null;
				}
				info = new AppInfo();
				info.usedurl = true;
				info.downurl  = object.getString("url");
				info.filename = object.getString("fileName");
				info.md5 = object.getString("md5");
				info.updateinfo = object.getString("updateinfo");
				info.vercode = object.getInt("vercode");
				if (object.getInt("forceupdate") == 1) {
					info.bforce = true;
				} else {
					info.bforce = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return info;
    }
    
    /**
     * Parses a text page with KEY=value# markers: VERCODE, VER, MD5, FROCE, URL and INFO, each
     * value ending at the next '#'. Example: "VERCODE=12#" starting at index b yields
     * substring(b+8, end) = "12". A missing marker leaves its field at the default; an empty page
     * or no network returns null.
     */
    public static AppInfo getAppInfoFromUrl(Context context, String path) {
    	if (!UCamWiFiManager.isNetworkAvailable(context)) {
    		return null;
    	}
    	String str = getHtmlFormUrl(path);
     	if (TextUtils.isEmpty(str)) {
    		return null;
    	}
     	int vercodebegin = -1;
    	int vercodeend = -1;
    	AppInfo info = new AppInfo();
    	vercodebegin = str.indexOf("VERCODE=");
    	vercodeend = str.indexOf("#", vercodebegin + 8);
    	// indexOf returns -1 when a marker is absent, and the search for '#' then starts from a
    	// small offset, so the begin > -1 test is what stops a bogus substring.
    	if (vercodebegin > -1 && vercodeend > 0 && vercodeend > vercodebegin) {
    		info.vercode = Integer.valueOf(str.substring(vercodebegin + 8, vercodeend));
    	}
    	int vernamebegin = -1;
    	int vernameend = -1;
    	vernamebegin = str.indexOf("VER=");
    	vernameend = str.indexOf("#", vernamebegin + 4);
    	if (vernamebegin > -1 && vernameend > 0 && vernameend > vernamebegin) {
    		info.filename = str.substring(vernamebegin + 4, vernameend);
    	}
    	int md5begin = -1;
    	int md5end = -1;
    	md5begin = str.indexOf("MD5=");
    	md5end = str.indexOf("#", md5begin + 4);
    	if (md5begin > -1 && md5end > 0 && md5end > md5begin) {
    		info.md5 = str.substring(md5begin + 4, md5end);
    	}
    	int forcebegin = -1;
    	int forceend = -1;
    	forcebegin = str.indexOf("FROCE=");
    	forceend = str.indexOf("#", forcebegin + 6);
    	if (forcebegin > -1 && forceend > 0 && forceend > forcebegin) {
    		info.bforce = "1".equals(str.substring(forcebegin + 6, forceend));
    	}
    	int urlbegin = -1;
    	int urlend = -1;
    	urlbegin = str.indexOf("URL=");
    	urlend = str.indexOf("#", urlbegin + 4);
    	if (urlbegin > -1 && urlend > 0 && urlend > urlbegin) {
    		info.downurl = str.substring(urlbegin + 4, urlend);
    	}
    	int infobegin = -1;
    	int infoend = -1;
    	infobegin = str.indexOf("INFO=");
    	infoend = str.indexOf("#", infobegin + 5);
    	if (infobegin > -1 && infoend > 0 && infoend > infobegin) {
    		info.updateinfo = str.substring(infobegin + 5, infoend);
    	}
    	return info;
    }
	
	/**
	 * Lowercase hex encoding used by checkMd5; each byte becomes exactly two characters, so a
	 * 16-byte MD5 gives 32.
	 */
	private static String bufferToHex(byte[] digest) {
        return bufferToHex(digest, 0, digest.length);
    }
    private static String bufferToHex(byte[] digest, int start, int len) {
        StringBuffer hexString = new StringBuffer(2 * len);
        int end = start + len;
        for (int i = start; i < end; i++) {
            appendHexPair(digest[i], hexString);
        }
        return hexString.toString();
    }
    
    protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    private static void appendHexPair(byte b, StringBuffer hexString) {
        // Masking with 0xf0 first removes the sign extension from the byte's promotion to int.
        // Example: byte 0xA3 gives high index 10 ('a') and low index 3 ('3').
        char highDigit = hexDigits[(b & 0xf0) >> 4];
        char lowDigit = hexDigits[b & 0x0f];
        hexString.append(highDigit);
        hexString.append(lowDigit);
    }
    /**
     * Streams the file through MD5 in 1 KB chunks and compares lowercase hex against the expected
     * value lowercased, so the case of the expected hash does not matter. A missing file, a read
     * error or a null md5 all end as false.
     */
    public static boolean checkMd5(String path, String md5) {
		try {
			File f = new File(path);
			if (!f.exists()) { 
				return false;
			}
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream inputStream = new FileInputStream(f);
			int length=-1;
			byte buffer[] = new byte[1024];
			while((length=inputStream.read(buffer))>0) {
				digest.update(buffer,0,length);
			}
			inputStream.close();
			byte[] md5bytes = digest.digest();
			String str = bufferToHex(md5bytes);
			if(str.equals(md5.toLowerCase())) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}



	/**
	 * Fetches a URL with a 3 s connect timeout and returns the body decoded as UTF-8, with each
	 * line followed by '\n'. Any status other than 200, a malformed URL or an IOException gives
	 * null. No read timeout is set.
	 */
	public static String getHtmlFormUrl(String url) {
		HttpURLConnection connection;
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		try {
			URL httpUrl = new URL(url);
			connection = (HttpURLConnection) httpUrl.openConnection();
			connection.setConnectTimeout(3000);
			connection.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream isStream = connection.getInputStream();
				if (isStream != null) {
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(isStream, "UTF-8"));
					String htmlStr = null;

					StringBuilder stringBuffer = new StringBuilder();

					while ((htmlStr = bufferedReader.readLine()) != null) {
						stringBuffer.append(htmlStr + "\n");
					}
					isStream.close();
					return stringBuffer.toString();
				}
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes any existing file at saveStr first. The parent directory is created only when the
	 * file did not already exist, because an existing file proves the parent exists. Returns true
	 * once the whole stream is copied; for HTTP error statuses getInputStream throws, so such a
	 * download returns false.
	 */
	public static boolean downLoadFromUrl(String urlStr, String saveStr) {
		HttpURLConnection connection;
		File f = new File(saveStr);
		if (f.exists()) {
			f.delete();
		}
		else if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		try {
			URL httpUrl = new URL(urlStr);
			connection = (HttpURLConnection) httpUrl.openConnection();
			connection.setConnectTimeout(3000);
			connection.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			InputStream inputStream = connection.getInputStream();
			if (inputStream != null) {
				byte[] buffer = new byte[1024];
				int c = -1;
				FileOutputStream fileOutputStream = new FileOutputStream(f);
				while((c=inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, c);
				}
				fileOutputStream.close();
				inputStream.close();
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the package info of an APK file without installing it. The versionName is returned
	 * only when the archive's package name equals the expected one; otherwise, or when it cannot
	 * be parsed, the result is "".
	 */
	public static String getVersionNameFromApk(Context context, String apkPath, String packageName) {
		if (TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(packageName)) {
			return "";
		}
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			if (packageInfo.packageName.equals(packageName)) {
				return packageInfo.versionName;
			}
		}
		return "";
	}
	
	/**
	 * Same check as getVersionNameFromApk, returning the versionCode or 0.
	 */
	public static int getVersionCodeFromApk(Context context, String apkPath, String packageName) {
		if (TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(packageName)) {
			return 0;
		}
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			if (packageInfo.packageName.equals(packageName)) {
				return packageInfo.versionCode;
			}
		}
		return 0;
	}
	
	
	/**
	 * Runs pm install -r as root through su, with the command written to su's stdin. Success means
	 * su's stderr, read after the process ends, has no "Failure" text. An exception, for example
	 * when su cannot be started, gives false.
	 */
	public static boolean install(String filePath) {
		DataOutputStream os = null;
		BufferedReader ie = null;
		boolean flag=false;
		try {
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// 路径加单引号，防止被 shell 解析
			String command = "pm install -r '" + String.valueOf(filePath).replace("'", "'\\''") + "'\n";
			os.write(command.getBytes(Charset.forName("utf-8")));
			os.flush();
			// 退出 su shell
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			ie = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String msg = "";
			String line;
			while ((line=ie.readLine()) != null) {
				msg += line;
			}
			Log.d("TAG", "install msg is " + msg);
			if (!msg.contains("Failure")) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (ie != null) {
					ie.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	/**
	 * Hands the APK to the system installer through a VIEW intent on a file URI. NEW_TASK is
	 * needed because the context may not be an Activity. A failure to start the activity is only
	 * logged.
	 */
	public static void installApk(Context context, String path) {
		Intent it = new Intent();
		it.setAction(Intent.ACTION_VIEW);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
		try {
			context.startActivity(it);
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}
	
	/**
	 * Hashes exactly f.length() bytes in 4 KB chunks and stops early if the thread is interrupted.
	 * A partial digest then fails to match, so the result is false. The comparison ignores case on
	 * both sides.
	 */
	public static boolean verifyInstallPackage(String path, String md5) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			File f = new File(path);
			InputStream input = new FileInputStream(f);
			byte[] buffer = new byte[ 4096 ];
			int len;
			long read = 0;
			long toread = f.length();
			while ( read<toread && !Thread.interrupted() ) {
				len = input.read( buffer );
				read += len;

				digest.update( buffer, 0, len );
			}
			input.close();
			String calculated = bytesToHexString(digest.digest()).toLowerCase();

			if ( calculated.equals( md5.toLowerCase() ) ) {
				return true;
			}	            
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null, not "", for a null or empty array. Otherwise it writes two lowercase hex
	 * digits per byte, the high nibble first; shifting happens before masking, so byte 0xFF gives
	 * "ff".
	 */
	public static String bytesToHexString(byte[] bytes) {     
		StringBuilder stringBuilder = new StringBuilder("");     
		if (bytes == null || bytes.length <= 0) {    
			return null;     
		}
		for (int i = 0; i < bytes.length; i++) {         
			int v = bytes[i] >> 4 & 0x0F;   
			stringBuilder.append(Integer.toHexString(v));   
			v = bytes[i] & 0x0F;     
			stringBuilder.append(Integer.toHexString(v));      
		}     
		return stringBuilder.toString(); 
	}
	
	 /**
	  * Buffers the whole source in memory before writing it in one call, so memory use grows with
	  * the file size. Any exception returns false.
	  */
	 public static boolean copyFile(String oldPath,String newPath){
	  try {
		   FileInputStream fi = new FileInputStream(oldPath);
		   FileOutputStream fo = new FileOutputStream(newPath);
		   ByteArrayOutputStream ops=new ByteArrayOutputStream();
		   int len=0;
		   byte [] b=new byte[1024];
		   while((len = fi.read(b))!=-1)
		   {
		    ops.write(b, 0, len);
		   }

		   fo.write(ops.toByteArray());

		   ops.close();
		   fo.close();
		   fi.close();
		   return true;
	  } catch (Exception e) {
		   e.printStackTrace();
		   return false;
	  }
	 }
	 
	/**
	 * Receives unzip progress: 0 at the start, then a percentage after each chunk written, then
	 * 100 at the end.
	 */
	public static interface OnZipListener {
		public void onZipProccess(int err);
	}

	 /**
	  * Sums the uncompressed sizes recorded in the zip entries; unzip uses this as the 100% mark.
	  * A missing file or an IOException gives 0.
	  */
	 public static long getzipsize(String szipfile) {
		 long zipsize = 0;
		 File f = new File(szipfile);
		if (!f.exists()) {
			return 0;
		}

		ZipFile zipFile;
		try {
			zipFile = new ZipFile(f);

			Enumeration<?> es = zipFile.entries();
			ZipEntry zipEntry = null;
			while (es.hasMoreElements()) {
				zipEntry = (ZipEntry) es.nextElement();
				zipsize += zipEntry.getSize();
			}
			zipFile.close();
		} catch (IOException e) {
			return 0;
		}
		return zipsize;
	 }
	
	/**
	 * Streams entries in archive order. Directory entries have their trailing slash cut before the
	 * folder is made. File entries get their parent folders created, then are copied in 1 KB
	 * chunks while progress is reported. Any exception is logged and returns false.
	 */
	public static boolean unzip (String zipPath, String targetPath, OnZipListener onZipLister) {
		File f = new File(zipPath);
		if (!f.exists()) {
			return false;
		}
		long filesize = getzipsize(zipPath);
		InputStream in;
		try {
			if (onZipLister != null) {
				onZipLister.onZipProccess(0);
			}
			long  readsize  = 0;
			ZipEntry zipEntry ;
			ZipInputStream zipInputStream;
			in = new FileInputStream(f);
			zipInputStream = new ZipInputStream(in);
			File targetDir = new File(targetPath + File.separator);
			while ((zipEntry = zipInputStream.getNextEntry())!= null) {
				String szFileName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					szFileName=szFileName.substring (0,szFileName.length()-1);
					File folder = new File(targetPath + File.separator + szFileName);
					// Entries whose canonical path falls outside targetPath, such as names with
					// ../, are skipped and never written.
					if (!isInsideFolder(targetDir, folder)) {
						continue;
					}
					folder.mkdirs();
				}
				else {
					File file = new File(targetPath+File.separator+szFileName);
					if (!isInsideFolder(targetDir, file)) {
						continue;
					}
					file.getParentFile().mkdirs();
					file.createNewFile();
					//获取文件的输出流
					FileOutputStream out = new FileOutputStream(file);
					int len;
					byte[] buffer = new byte[1024];
					//读取（字节）字节到缓冲区
					while((len = zipInputStream.read(buffer)) != -1){
						readsize += len;
						out.write(buffer, 0, len);
						out.flush();
						if (onZipLister != null) {
							// Percentage of total uncompressed size written so far. Example: with
							// filesize 2000 and readsize 500, 500*100/2000 = 25.
							int process = (int) (readsize*100/filesize);
							onZipLister.onZipProccess(process);
						}
					}
					out.close();
				}
			}
			zipInputStream.close();
			if (onZipLister != null) {
				onZipLister.onZipProccess(100);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	/**
	 * Canonical paths resolve "..", "." and symlinks before comparing. Adding the separator to the
	 * base stops /data/out from matching /data/outside. The equality check accepts the base
	 * directory itself.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
	}

	/**
	 * Copies an asset path to newPath recursively. A non-empty list() result is treated as a
	 * directory, created and walked child by child; an empty result is opened as a file. The first
	 * IOException is logged and that branch stops.
	 */
	public static void deepFile(Context cotext, String oldPath, String newPath) {
		try {
			AssetManager am = cotext.getAssets();
			String fileNames[] = am.list(oldPath);//获取assets目录下的所有文件及目录名
			if (fileNames.length > 0) {//如果是目录
				File file = new File(newPath);
				file.mkdirs();//如果文件夹不存在，则递归
				for (String fileName : fileNames) {
					deepFile(cotext,oldPath + File.separator + fileName,newPath + File.separator + fileName);
				}
			} else {//如果是文件
				InputStream is = am.open(oldPath);
				FileOutputStream fos = new FileOutputStream(new File(newPath));
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
					fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
				}
				is.close();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			

		}
	}
	
	/**
	 * Calls the hidden android.os.SystemProperties.get(key, default) through reflection. Passing
	 * the Class object as receiver is harmless because the method is static. Any failure keeps
	 * defaultValue as the result.
	 */
	public static String getProperty(String key, String defaultValue) {
		String value = defaultValue;
		try {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				value = (String)(get.invoke(c, key, defaultValue));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Throwable e) {
			
		}
		return value;
	}
	
	public static Bitmap generateBitmap(String content, int width, int height) {
		QRCodeWriter qrCodeWriter = new QRCodeWriter(); 
		Map<EncodeHintType,String> hints = new HashMap<EncodeHintType,String>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			// Encodes the content as a QR code using UTF-8 and the requested pixel size. Set
			// modules become black pixels and all others white; RGB_565 ignores the alpha byte.
			BitMatrix encode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];  
			boolean first = false;
			int boundleft=0,boundtop=0;
			for (int y = 0; y < height; y++) {  
				for (int x = 0; x < width; x++) {  
					if (encode.get(x, y)) {  
						pixels[y * width + x] = 0x00000000;  
						// Records the first dark pixel in row-major order, the top-left corner of
						// the top-left finder pattern, which gives the width of the white border.
						if (first == false) {
							boundleft = x;
							boundtop  = y;
							first = true;
						}
					} 
					else {  
						pixels[y * width + x] = 0xffffffff;  
					}  
				}  
			}  
			Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width,  width, height, Bitmap.Config.RGB_565);
			// Crops the border down to 20 pixels on every side. Example: 400x400 with the first
			// dark pixel at (50,50) gives left and top 30, so the crop is 340x340 from (30,30). A
			// border of 20 pixels or less returns the bitmap unchanged.
			if (boundleft > 20) {
				boundleft -= 20;
			}
			else {
				return bitmap;
			}
			boundtop -= 20;
			if (boundleft >= 0 && boundtop >= 0) {
				return Bitmap.createBitmap(bitmap, boundleft, boundtop, width-2*boundleft, height-2*boundtop);
			}
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
		}
	    return null;
	}
	
	/**
	 * True only when the server answers 200 within the 3 s connect timeout; every exception gives
	 * false.
	 */
	public static boolean checkInternet(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		HttpURLConnection urlConn;
		try {
			URL u = new URL(url);
			urlConn = (HttpURLConnection) u.openConnection();
			urlConn.setConnectTimeout(3000);
			urlConn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			if(urlConn.getResponseCode() == HttpURLConnection.HTTP_OK){
				return true;
			}
		} catch (Exception e) {
			
		}
		return false;
	}
	
	 /**
     * 分离一个标准的mp3音频文件
     * @param path
     */
    public static String fenLiData(String path) throws IOException {  
        //文件操作对象  
        File inputFile = new File(path);
        // Writes the input with any ID3v2 header removed to path+"01". It then writes that copy to
        // path+"001" with any ID3v1 tag in the last 128 bytes removed, deletes the temporary file
        // and returns the "001" path.
        File tempFile = new File(path+"01");
        File audioFile = new File(path+"001");
        long length;
        //随机访问文件（将一个输入转换为随机访问）  
        RandomAccessFile rafIn = new RandomAccessFile(inputFile, "rw");
        FileOutputStream fos2 = new FileOutputStream(tempFile);
        byte[] tag = new byte[3];
        //找出TAG  
        rafIn.read(tag);
        String tagFlag = new String(tag);
        //找到TAG说明是带有头文件的mp3音频， 需要去掉头文件数据  
        if (tagFlag.equals("ID3")) {
            rafIn.seek(6);
            byte[] bufId3 = new byte[4];
            rafIn.read(bufId3);
            // The ID3v2 size is four synchsafe bytes of 7 bits each, and the 10-byte header is
            // added to it. Example: bytes 00 00 02 01 give 2<<7 + 1 = 257, plus 10 = 267, so audio
            // starts at offset 267.
            length = (bufId3[0]&0xff&0x7F)<<21;
            length += (bufId3[1]&0xff&0x7F)<<14;
            length += (bufId3[2]&0xff&0x7F)<<7;
            length += (bufId3[3]&0xff&0x7F);
            length += 10;
            //到达数据末端，准备读取音频数据  
            rafIn.seek(length);
            byte[] buf = new byte[1024*4];
            int bufLen = 0;
            while ((bufLen = rafIn.read(buf)) != -1) {
                fos2.write(buf, 0, bufLen);
            }
            fos2.close();
            rafIn.close();
            
        } else {
        	//重新设置文件指针  
            rafIn.seek(0); 
            int len = 0;
            byte[] buf = new byte[1024*4];
            while ((len = rafIn.read(buf)) != -1) {
                fos2.write(buf, 0, len);
            }
            fos2.close();
            rafIn.close();
        }
        //去除尾巴  
        RandomAccessFile cutRaf = new RandomAccessFile(tempFile, "rw");
        byte[] cutBuf = new byte[3];
        // An ID3v1 tag occupies the final 128 bytes and starts with "TAG"; only then is that block
        // dropped.
        cutRaf.seek(cutRaf.length() - 128);
        cutRaf.read(cutBuf);
        String endFlag = new String(cutBuf);
        //找到验证信息，去掉数据  
        if (endFlag.equals("TAG")) {
            FileOutputStream fos3 = new FileOutputStream(audioFile);
            cutRaf.seek(0);
            byte[] buf1 = new byte[(int) (cutRaf.length() - 128)];
            cutRaf.read(buf1);
            fos3.write(buf1);
            cutRaf.close();
            fos3.close();
        } else {
            FileOutputStream fos31 = new FileOutputStream(audioFile);
            cutRaf.seek(0);
            int len1 = 0;
            byte[] buf2 = new byte[1024*4];
            while ((len1 = cutRaf.read(buf2)) != -1) {
                fos31.write(buf2, 0, len1);
            }
            cutRaf.close();
            fos31.close();
        }
        if (tempFile.exists()) {
        	tempFile.delete();
        }
        return audioFile.getAbsolutePath();
    }
    

    /**  
     * 合并音乐，需处理头和尾  
     */ 
    public static String hebingMp3(String path1, String path2,String path3,String path4) throws IOException {  
        // Strips the tags from the first three files, then writes their audio back to back into
        // path4. Any old path4 is deleted first, the stripped copies are deleted afterwards, and
        // IOExceptions reach the caller. path4 itself is not passed through fenLiData.
        String path01 = fenLiData(path1);
        String path02 = fenLiData(path2);
        String path03 = fenLiData(path3);
        File firstMp3_6s = new File(path01);
        File secondMp3_6s = new File(path02);
        File thirdMp3_6s = new File(path03);
        Log.e(TAG, "fiel size "+firstMp3_6s.length()+"  "+secondMp3_6s.length()+" "+thirdMp3_6s.length());
        File f = new File(path4);
        if (f.exists()) {
        	f.delete();
        }
        FileOutputStream bFos = new FileOutputStream(f);
        FileInputStream bFis = new FileInputStream(firstMp3_6s);
        byte[] buf = new byte[1024*4];
        int bufLen = 0;
        while ((bufLen = bFis.read(buf)) != -1) {
            bFos.write(buf, 0, bufLen);
        }
        bFis.close();
        bFis = new FileInputStream(secondMp3_6s);
        while ((bufLen = bFis.read(buf)) != -1) {
            bFos.write(buf, 0, bufLen);
          
        }
        bFis.close(); 
        bFis = new FileInputStream(thirdMp3_6s);
        while ((bufLen = bFis.read(buf)) != -1) {
            bFos.write(buf, 0, bufLen);
          
        }
        bFis.close(); 
        bFos.close();
        if (firstMp3_6s.exists()) {
        	firstMp3_6s.delete();
        }
        if (secondMp3_6s.exists()) {
        	secondMp3_6s.delete();
        }
        if (thirdMp3_6s.exists()) {
        	thirdMp3_6s.delete();
        }
        return f.getAbsolutePath();
    } 

    
    /**
     * Removes depth first, because File.delete only removes an empty directory. A null listFiles
     * result, for example when access is denied, skips the children. Failed deletions are not
     * reported.
     */
    public static void deleteFile(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File [] files= file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				}
			}
			file.delete();
		}
	}
    
}
