/*
 * Checks for a newer app build, then either installs a verified cached APK or downloads one. A
 * worker thread fetches the remote app info, keeps only the highest-version APK in the update
 * folder and posts one of two prompts to the UI thread. Both prompts set mDownPath, the download
 * prompt also sets mDownUrl, and the OK handler picks install or download from which of them is
 * set. DownloadTask streams the file and verifies its MD5, then installs the file or deletes it,
 * and finishes the activity in both cases.
 */
package com.britelix.carcamera.server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.ucam_car.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("ResourceAsColor")
public class UpdateActivity extends Activity implements OnClickListener{
	private ProgressBar mProgressDialog;
	private ProgressBar mDownDialog;
	/**
	 * Created on the UI thread at construction, so runnables posted from the worker thread update
	 * views on the main thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set only when a download is needed; while it is empty, OK installs the cached file instead.
	 */
	private String mDownUrl;
	private String mDownPath;
	/**
	 * Expected MD5 from the remote info, checked by DownloadTask after the file is written.
	 */
	private String mDownMd5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		mProgressDialog = (ProgressBar)findViewById(R.id.progress_check);
		mDownDialog = (ProgressBar)findViewById(R.id.progress_download);
		findViewById(R.id.button_cancle).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);
		downUpdateAppFile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs the version check off the UI thread; the check spinner stays shown until a prompt
	 * replaces it.
	 */
	private void downUpdateAppFile(){
		setTitle(R.string.settings_update_check);
		mProgressDialog.setVisibility(View.VISIBLE);
		mDownDialog.setVisibility(View.GONE);
		new Thread(new Runnable(){
			@Override
			public void run() {
				final UCamUtils.AppInfo appinfo = UCamUtils.getAppInfo(UpdateActivity.this);
				// No app info means the check failed, so the activity closes after a toast.
				if(appinfo == null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(UpdateActivity.this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
						}
					});
					finish();
					return;
				}
				// The remote build is the starting candidate, and a cached APK replaces it only
				// with a strictly higher version: remote 12 with cached a.apk at 14 and b.apk at
				// 12 selects a.apk, while a tie keeps the remote filename.
				int latestVercode = appinfo.vercode;
				String latestFilename = appinfo.filename;
				File updatePath = new File(UCamUtils.getUpdatePath(UpdateActivity.this));
				if(updatePath.exists()){
					 File[] tempList = updatePath.listFiles();
				     if(tempList != null){
				        for(int i = 0; i < tempList.length; i++){
				        	if(tempList[i].isFile()){
				        		String tempname = tempList[i].getName();
				        		if(tempname.endsWith(".apk")){
				        			int tempVercode = UCamUtils.getVersionCodeFromApk(UpdateActivity.this, tempList[i].getAbsolutePath(), getPackageName());
				        			if(tempVercode > latestVercode){
				        				latestVercode = tempVercode;
				        				latestFilename = tempname;
				        			}
				        		}
				        	}
				        }
				        
				        // The second pass deletes every other .apk, so at most the chosen file
				        // remains; non-APK files such as updateinfo are kept.
				        for(int j = 0; j < tempList.length; j++){
				        	if(tempList[j].isFile()){
				        		String tempname = tempList[j].getName();
				        		if(tempname.endsWith(".apk") && !tempname.equals(latestFilename)){
				        			tempList[j].delete();
				        		}
				        	}
				        }
				     }
				}
				// Nothing is newer than the installed version code, so the activity reports that
				// and closes.
				if(latestVercode <= UCamUtils.getVersionCode(UpdateActivity.this)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(UpdateActivity.this, R.string.prompt_new_version, Toast.LENGTH_SHORT).show();
						}
					});
					finish();
					return;
				}
				String latestfullPath = UCamUtils.getUpdatePath(UpdateActivity.this) + File.separator + latestFilename;
				final File latestFile = new File(latestfullPath);
				if(latestFile.exists()){
					// The cached file is offered only when its MD5 matches appinfo.md5; otherwise
					// control falls through to the download prompt.
					if(UCamUtils.checkMd5(latestFile.getAbsolutePath(), appinfo.md5)){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// mDownUrl stays unset here, so onClick takes the install branch
								// for this path.
								mDownPath = latestFile.getAbsolutePath();
								StringBuilder updateContent = new StringBuilder();
								try {
									// The release notes come from the updateinfo file written when
									// the download was first prompted, each line followed by a
									// newline.
									String updateInfoFilePath = UCamUtils.getUpdatePath(UpdateActivity.this) + File.separator + "updateinfo";
									File updateInfofile = new File(updateInfoFilePath);
									if(updateInfofile.exists()){
										FileReader fileReader = new FileReader(updateInfofile);  
										BufferedReader br = new BufferedReader(fileReader);  
										String readLine = null; 
										while ((readLine = br.readLine()) != null) {  
											updateContent.append(readLine);
											updateContent.append("\n");
										}
										
										try {  
											br.close();  
										} catch (IOException e) {  
											e.printStackTrace();  
										}  
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								TextView update = (TextView)findViewById(R.id.text_update);
								update.setText(updateContent.toString());
								update.setVisibility(View.VISIBLE);
								mProgressDialog.setVisibility(View.GONE);
								mDownDialog.setVisibility(View.GONE);
								Button okbtn = (Button)findViewById(R.id.button_ok);
								okbtn.setText(getResources().getString(R.string.prompt_install));
							}
						});
					
						return;
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Uses a fixed update server plus the filename unless the info carries its
						// own download URL.
						if(!appinfo.usedurl)
							mDownUrl = "http://updates.example/update/ucamera/ucamcar/"+appinfo.filename;
						else 
							mDownUrl = appinfo.downurl;
						// Downloading into the update folder under the remote filename lets the
						// next check find this file in the scan above.
						mDownPath =  UCamUtils.getUpdatePath(UpdateActivity.this) + File.separator + appinfo.filename;
						mDownMd5 = appinfo.md5;
						// Notes are saved so that a later run which reuses the cached APK can show
						// them; each literal backslash-n pair becomes a line break, so "fix\nmore"
						// written with a real backslash shows as two lines.
						if(!TextUtils.isEmpty(appinfo.updateinfo)){
							try {
								String updateInfoFilePath = UCamUtils.getUpdatePath(UpdateActivity.this) + File.separator + "updateinfo";
								File updateInfofile = new File(updateInfoFilePath);
								if(updateInfofile.exists()){
									updateInfofile.delete();
								}
								FileWriter fileWriter = new FileWriter(updateInfoFilePath);
								fileWriter.flush();
								fileWriter.write(appinfo.updateinfo.replace("\\n", "\n"));
								fileWriter.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						mProgressDialog.setVisibility(View.GONE);
						mDownDialog.setVisibility(View.GONE);
						TextView update = (TextView)findViewById(R.id.text_update);
						if(!TextUtils.isEmpty(appinfo.updateinfo))
							update.setText(appinfo.updateinfo.replace("\\n", "\n"));
						update.setVisibility(View.VISIBLE);
						Button okbtn = (Button)findViewById(R.id.button_ok);
						okbtn.setText(getResources().getString(R.string.prompt_download_title));
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button_cancle:
				finish();
				break;
			case R.id.button_ok:
				// A URL means the download prompt was shown, so the download starts and the
				// buttons are hidden. A path alone means a verified cached APK to install. With
				// neither set the check is still running, and the tap does nothing.
				if(!TextUtils.isEmpty(mDownUrl) && !TextUtils.isEmpty(mDownPath)){
					DownloadTask downloadTask = new DownloadTask(this, mDownPath);
					downloadTask.execute(new String[]{mDownUrl});
					findViewById(R.id.button_ll).setVisibility(View.GONE);
				}else if(!TextUtils.isEmpty(mDownPath)){
					UCamUtils.installApk(this, mDownPath);
					finish();
				}
				break;
		}
	}
	@Override
    public void onBackPressed() {
    	// Back is ignored, so the buttons and the task outcomes are the ways to close this screen.
    	return;
    }
	/** 
     * 异步下载更新文件 
     * @see AsyncTask<Params,Progress,Result> 
     * Params 启动任务执行的输入参数，比如HTTP请求的URL。 
     * Progress 后台任务执行的百分比。 
     * Result 后台执行任务最终返回的结果，比如String。 
     */  
    private class DownloadTask extends AsyncTask<String, Integer, String>{  
        /**
         * A partial wake lock is held from onPreExecute to onPostExecute so the CPU keeps running
         * through the download.
         */
        private PowerManager.WakeLock mWakeLock;  
        private Context context;  
        private String mFilePath;
        /** 
         * 构造函数 
         * @param context   使用Context来更新UI 
         * @param FilePath  文件的路径 
         */  
        public DownloadTask(Context context,String FilePath) {  
            this.context = context;  
            this.mFilePath = FilePath;
        }  
        @Override  
        protected String doInBackground(String... params) {  
            InputStream input = null;  
            HttpURLConnection connection = null;  
            FileOutputStream output = null;  
            try {  
                URL url = new URL(params[0]);  
                connection = (HttpURLConnection) url.openConnection();   
                connection.connect();  
                //判断http status是否为HTTP/1.1 200 OK  
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {  
                    // A non-200 reply ends the task with its status code and message as the error
                    // text.
                    return "Server returned HTTP " + connection.getResponseCode() + " "  
                            + connection.getResponseMessage();  
                }  
                // This is -1 when the server sends no length, and then no progress is published.
                int fileLength = connection.getContentLength();  
                input = connection.getInputStream();  
                output = new FileOutputStream(mFilePath);  
                byte data[] = new byte[4096];  
                long total = 0;  
                int count;  
                while ((count = input.read(data)) != -1) {  
                    if (isCancelled()) { 
                    	try {
                          if(output != null){  
                              output.close();  
                          }  
                          if(input != null){  
                              input.close();  
                          }  
                          } catch (IOException ignored) {  
                          } 
                        if (connection != null) {
							connection.disconnect();
							connection = null;
						}
                        return "foce cancelled"; 
                    }  
                    total += count;  
                    if (fileLength > 0) {
						// total is a long, so total*100 stays exact on large files: 2048 of 8192
						// bytes gives 204800/8192 = 25 percent.
						publishProgress((int) (total * 100 / fileLength));
					}
                    output.write(data, 0, count);  
                }  
            } catch (Exception e) {  
                return e.toString();  
            } finally {  
                try {  
                    if(output != null){  
                        output.close();  
                    }  
                    if(input != null){  
                        input.close();  
                    }  
                    } catch (IOException ignored) {  
                    }  
                if (connection != null) {
					connection.disconnect();
				}  
              
            }  
            // Reached only when the read loop ends normally, because every earlier return leaves
            // before this check.
            if (!UCamUtils.checkMd5(mFilePath, mDownMd5)) {
                return "md5 check failed";
            }
            return null;  
        }  
  
        @Override  
        protected void onPreExecute() {  
            super.onPreExecute();  
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());  
            mWakeLock.acquire();  
            setTitle(R.string.prompt_download_title); 
            findViewById(R.id.text_update).setVisibility(View.GONE);
            mProgressDialog.setVisibility(View.GONE);
            mDownDialog.setVisibility(View.VISIBLE);
            // A max of 100 matches the percentage published from doInBackground.
            mDownDialog.setMax(100);
            mDownDialog.setProgress(0);
        }  
  
        @Override  
        protected void onProgressUpdate(Integer... progress) {  
            super.onProgressUpdate(progress);  
            mDownDialog.setIndeterminate(false);  
            mDownDialog.setProgress(progress[0]);  
        }  
  
        @Override  
        protected void onPostExecute(String result) {  
            mWakeLock.release();  
            if (result != null){  
            	// Removing a failed or mismatched file keeps the next check from reusing it.
            	File downFile = new File(mFilePath);
				if(downFile.exists())
					downFile.delete();
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();  
            }else{ 
                UCamUtils.installApk(UpdateActivity.this, mFilePath); 
            }
            // The activity closes after either outcome; installation runs through
            // UCamUtils.installApk.
            UpdateActivity.this.finish();
        }  
    }  
}
