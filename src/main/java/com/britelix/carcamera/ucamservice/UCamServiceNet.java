/*
 * Runs the phone's network side for a camera service: it switches between joining a WiFi network
 * (mode 0) and hosting an access point (mode 1), keeps that mode in preferences, and reacts to
 * WiFi, access-point and connectivity broadcasts. Those broadcasts post delayed messages to a
 * main-thread handler, which starts a UDP discovery server on its own HandlerThread that answers
 * each datagram with the device server port and the current SSID. TCP threads serve files from a
 * directory on the first free port from 9600, and a receive thread downloads one named file from
 * such a server. startWiFiManager must run before any of the broadcasts reach this object, and
 * stopWiFiManager undoes it.
 */
package com.britelix.carcamera.ucamservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.britelix.carcamera.utils.UCamWiFiManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class UCamServiceNet {
	/**
	 * Message codes for mHandler: a conditional start of the UDP server, and a stop-wait-start of
	 * it.
	 */
	private static final int HANDEL_START_SERVER = 1;
	private static final int HANDEL_RESTART_SERVER = 2;
	/**
	 * UDP receive buffer size; a longer datagram is cut to this many bytes by
	 * DatagramSocket.receive.
	 */
	private static final int MAX_DATA_PACKET_LENGTH = 1024;
	private static boolean DEBUG = true;
	static final String TAG = "Hz-server";

	/**
	 * The same action serves as a request (no PORT extra) and as the reply (with PORT extra); the
	 * receiver answers only intents without PORT, so its own reply is not answered again.
	 */
	public static final String ACTION_SERVERPORT = "com.britelix.carcamera.SERVERPORT";

	private UCamCoreService mService;
	private UCamServicePreference mServicePreference;

	public UCamServiceNet(UCamCoreService mService) {
		this.mService = mService;
		mServicePreference = new UCamServicePreference(mService);
	}

	/**
	 * Returns true only when the stored port changed; a running UDP server keeps the port it bound
	 * at start until it is restarted.
	 */
	public boolean setUDPPort(int port) {
		if (mServicePreference.getUDPPort() != port) {
			mServicePreference.setUDPPort(port);
			return true;
		}
		return false;
	}

	public int getUDPPort() {
		return mServicePreference.getUDPPort();
	}

	public int getWiFiMode() {
		return mServicePreference.getWIFIMode();
	}

	/**
	 * Goes by the stored mode, not by which radio is on; getSSID below checks the radios instead.
	 */
	public String getWiFiName() {
		if (mServicePreference.getWIFIMode() == 1)
			return UCamWiFiManager.getApSSID(mService);
		return UCamWiFiManager.getSSID(mService);
	}

	public String getWiFiIP() {
		if (mServicePreference.getWIFIMode() == 1)
			return UCamWiFiManager.getWiFiApIpAddress(mService);
		return UCamWiFiManager.getWiFiIpAddress(mService);
	}

	public void startWiFiManager() {
		// The receiver is registered before switching radios so the state broadcasts that
		// retNetWork causes arrive and schedule the UDP server.
		registerWiFiReceiver();
		retNetWork(mServicePreference.getWIFIMode(), false);
	}

	public void stopWiFiManager() {
		unregisterWiFiReceiver();
		stopDatagramServer();
		UCamDevice.get().stopServer();
		Log.d(TAG, "stopWiFiManager");
	}

	/**
	 * Turns off the radio of the other mode, then opens the chosen one when autoOpen is true, or
	 * when it is off and the auto-open preference is 1; for example mode 1 with autoOpen false and
	 * the access point already on only closes WiFi.
	 */
	public void retNetWork(int wifiMode, boolean autoOpen) {
		Log.d(TAG, "retNetWork " + wifiMode + " " + autoOpen);
		UCamDevice.get().stopServer();
		if (wifiMode == 1) {
			UCamWiFiManager.closeWifi(mService);
			if (autoOpen
					|| (!UCamWiFiManager.isWifiApEnabled(mService) && mServicePreference
							.getAutoOpenWifi() == 1)) {
				UCamWiFiManager.createWifiAp(mService, null, null,
						UCamWiFiManager.WifiSecurityType.WIFICIPHER_NOPASS);
			}
		} else {
			UCamWiFiManager.closeWifiAp(mService);
			if (autoOpen
					|| (!UCamWiFiManager.isWifiEnabled(mService) && mServicePreference
							.getAutoOpenWifi() == 1)) {
				UCamWiFiManager.openWifi(mService);
			}
		}
		// the phone server was stopped for the change: serve again while the camera runs
		if (UCamDevice.get().isStartedUcam()) UCamDevice.get().startServer();
	}

	public boolean isAutoOpenWifi() {
		return mServicePreference.getAutoOpenWifi() == 1 ? true : false;
	}

	public boolean isOpenWiFi() {
		if (mServicePreference.getWIFIMode() == 1) {
			return UCamWiFiManager.isWifiApEnabled(mService);
		} else {
			return UCamWiFiManager.isWifiEnabled(mService);
		}
	}

	/**
	 * Checks the station radio first, then the access point, and returns an empty string when
	 * neither is on.
	 */
	public String getSSID() {
		if (UCamWiFiManager.isWifiEnabled(mService)) {
			return UCamWiFiManager.getSSID(mService);
		} else if (UCamWiFiManager.isWifiApEnabled(mService)) {
			return UCamWiFiManager.getApSSID(mService);
		}
		return "";
	}

	/**
	 * Keeps register and unregister paired; Android throws IllegalArgumentException when
	 * unregistering a receiver that is not registered.
	 */
	private boolean mbRegisterWiFiReceiver = false;

	private void registerWiFiReceiver() {
		if (!mbRegisterWiFiReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
			filter.addAction(ACTION_SERVERPORT);
			mService.registerReceiver(mWIFIReceiver, filter);
			mbRegisterWiFiReceiver = true;
		}
	}

	private void unregisterWiFiReceiver() {
		if (mbRegisterWiFiReceiver) {
			mService.unregisterReceiver(mWIFIReceiver);
			mbRegisterWiFiReceiver = false;
		}
	}
	
	/**
	 * Sleeps 3 s on the caller's thread between stop and start; an interrupt is only logged and
	 * the start still happens.
	 */
	public void restartServer() {
		UCamDevice.get().stopServer();
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		UCamDevice.get().startServer();
	}

	public void restartDatagramServer() {
		stopDatagramServer();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		startDatagramServer();
	}

	/**
	 * Built without a looper, so it runs on the looper of the thread that creates this object. The
	 * receiver removes any pending start before sending a new one, so a burst of broadcasts leaves
	 * only the last start pending.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDEL_START_SERVER:
				if (DEBUG)
					Log.d(TAG, "HANDEL_START_SERVER");
				// Starts only when a station link is up or the access point is on;
				// startDatagramServer also returns early if the server is already running.
				if (UCamWiFiManager.isWiFiConnected(mService)
						|| UCamWiFiManager.isWifiApEnabled(mService)) {
					startDatagramServer();
				}
				break;
			case HANDEL_RESTART_SERVER:
				restartDatagramServer();
				break;
			}
		}
	};

	final BroadcastReceiver mWIFIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG) {
				Log.d(TAG, "WIFIReceiver " + action);
			}
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					if (DEBUG)
						Log.d(TAG, "wifi connected ");
					// WiFi turning on records mode 0 and schedules the server start 9 s later.
					mServicePreference.setWIFIMode(0);
					mHandler.removeMessages(HANDEL_START_SERVER);
					mHandler.sendEmptyMessageDelayed(HANDEL_START_SERVER, 9000);
				} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
					if (DEBUG)
						Log.d(TAG, "wifi disconnected ");
					// Stops the server only while still in mode 0, so WiFi turning off in
					// access-point mode leaves the server running.
					if (mServicePreference.getWIFIMode() == 0)
						stopDatagramServer();
				}
				if (DEBUG)
					Log.d(TAG, "wifiState " + wifiState);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// A connectivity change replaces any pending start with one 2 s away; for example
				// WiFi enabled at 0 s schedules 9 s, and a change at 3 s moves the start to 5 s.
				if (UCamWiFiManager.isWiFiConnected(mService)
						|| mServicePreference.getWIFIMode() == 1) {
					mHandler.removeMessages(HANDEL_START_SERVER);
					mHandler.sendEmptyMessageDelayed(HANDEL_START_SERVER, 2000);
				}
			} else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
				int apState = intent.getIntExtra("wifi_state", -1);
				// 13: access point enabled, 11: access point disabled
				if (apState == 13) {
					if (DEBUG)
						Log.d(TAG, "wifiap connected");
					// Access point on records mode 1, so later UDP replies report the access
					// point's SSID and address.
					mServicePreference.setWIFIMode(1);
					mHandler.removeMessages(HANDEL_START_SERVER);
					mHandler.sendEmptyMessageDelayed(HANDEL_START_SERVER, 9000);
				} else if (apState == 11) {
					if (DEBUG)
						Log.d(TAG, "wifiap disconnected");
					if (mServicePreference.getWIFIMode() == 1)
						stopDatagramServer();
				}
				if (DEBUG)
					Log.d(TAG, "wifiApState " + apState + " wifimode "
							+ mServicePreference.getWIFIMode());
			} else if (ACTION_SERVERPORT.equals(action) && !intent.hasExtra("PORT")) {
				// The reply carries the device server port read at the moment of the request.
				Intent intent2 = new Intent(ACTION_SERVERPORT);
				int port = UCamDevice.get().getServerPort();
				intent2.putExtra("PORT", port);
				context.sendBroadcast(intent2);
			}
		}
	};

	/**
	 * At most one server of each kind is kept; starting another closes the previous one if it is
	 * still running.
	 */
	private FileServerThread mMediaFileThread = null;
	private FileServerThread mGpsFileThread = null;

	/**
	 * Serves one file per connection: the client sends a file name line, gets an 8-byte big-endian
	 * length from writeLong and then the raw bytes, and the connection is closed; an empty,
	 * missing or out-of-directory name gets the connection closed with no reply.
	 */
	class FileServerThread extends Thread {
		ServerSocket mServerSocket = null;
		private boolean mbServerRunning = false;
		private boolean mbServerExitFlag = false;
		private String mFilePath;
		private int mFileNum;
		private static final int Buffer = 8192;

		public FileServerThread(String path, int filenum) {
			mFilePath = path;
			mFileNum = filenum;
			// The port is bound here, before start, so getMediaServerInfo can report it right
			// away.
			createSocket();
		}

		/**
		 * Tries ports 9600 to 9699 in order; if all are taken the socket stays null, getServerPort
		 * returns -1 and run exits at once. The 60 s accept timeout throws SocketTimeoutException
		 * outside the per-client try, so the server ends after a minute with no client.
		 */
		private void createSocket() {
			int i = 9600;
			while (mServerSocket == null && i < 9700) {
				try {
					mServerSocket = new ServerSocket(i);
					mServerSocket.setSoTimeout(60000);
				} catch (IOException e) {
					mServerSocket = null;
					i++;
				}
			}
		}

		public int getServerPort() {
			if (mServerSocket != null)
				return mServerSocket.getLocalPort();
			return -1;
		}

		public int getFileNum() {
			return mFileNum;
		}

		@Override
		public void run() {
			mbServerRunning = true;
			try {
				while (!mbServerExitFlag) {
					// 循环监听等待客户端的连接
					// 方法accept()侦听并接受到此套接字的连接,此方法在连接传入之前一直阻塞
					if (mServerSocket == null)
						break;
					Socket socket = mServerSocket.accept();
					if (socket == null) {
						if (DEBUG)
							Log.d(TAG, "FileServerThread auto close ");
						break;
					}
					if (DEBUG)
						Log.d(TAG, "FileServerThread send begin ");
					BufferedReader br = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));
					DataOutputStream out = new DataOutputStream(
							socket.getOutputStream());
					try {
						// An empty first line or a closed stream ends this client; the loop waits
						// for the next one.
						String filename = br.readLine();
						if (TextUtils.isEmpty(filename)) {
							socket.close();
							continue;
						}
						if (DEBUG)
							Log.d(TAG, "FileServerThread send begin "
									+ filename);
						File mfile = new File(mFilePath + File.separator
								+ filename);
						// only serve files inside the server directory
						String dirPath = new File(mFilePath).getCanonicalPath()
								+ File.separator;
						if (mfile.exists()
								&& mfile.getCanonicalPath().startsWith(dirPath)) {
							out.writeLong(mfile.length());
							out.flush();
							if (DEBUG)
								Log.d(TAG, "FileServerThread send lenght "
										+ mfile.length());
							int size = 0;
							try (FileInputStream fis = new FileInputStream(mfile)) {
								int len;
								byte[] buf = new byte[Buffer];
								// close() from another thread stops the copy mid-file, so the
								// client then gets fewer bytes than the length it was sent.
								while ((len = fis.read(buf)) >= 0
										&& !mbServerExitFlag) {
									if (len > 0) {
										out.write(buf, 0, len);
										out.flush();
										size += len;
									}
								}
							}
							out.close();
							br.close();
							if (DEBUG)
								Log.d(TAG, "FileServerThread send size " + size);
						} else {
							socket.close();
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						socket.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (mServerSocket != null && !mServerSocket.isClosed()) {
						mServerSocket.close();
						mServerSocket = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mbServerRunning = false;
			}
			if (DEBUG)
				Log.d(TAG, "FileServerThread  Close Server -----");
		}

		public boolean isRunning() {
			return mbServerRunning;
		}

		/**
		 * Closing the server socket makes a blocked accept throw, which ends run through its outer
		 * catch.
		 */
		public void close() {
			mbServerExitFlag = true;
			try {
				if (mServerSocket != null && !mServerSocket.isClosed()) {
					mServerSocket.close();
					mServerSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void DownLoadFile(String ipport, String path, Intent intent) {
		if(DEBUG)
			Log.d(TAG, "DownLoadFile  " + ipport);
		if (TextUtils.isEmpty(ipport) || TextUtils.isEmpty(path))
			return;
		// format: address@port@filename
		String[] splits = ipport.split("@");
		if (splits.length < 3 || TextUtils.isEmpty(splits[0]) || TextUtils.isEmpty(splits[1])
				|| TextUtils.isEmpty(splits[2]))
			return;
		FileRecvThread fthread = new FileRecvThread(splits[0], splits[1], path, splits[2], intent);
		fthread.start();
	}

	class FileRecvThread extends Thread {
		private static final int Buffer = 8192;
		private String addr, filename, path;
		private int port;
		private Intent mIntent;
		
		public FileRecvThread(String addr, String port, String path, String filename, Intent intent) {
			this.addr = addr;
			this.port = Integer.valueOf(port);
			this.path = path;
			this.filename = filename;
			this.mIntent = intent;
		}

		/**
		 * When the server closes without replying, as it does for an unknown name, readLong throws
		 * EOFException and run only logs it, so no file is created.
		 */
		private long request(Socket socket, String name) throws IOException {
			DataInputStream dis;
			dis = new DataInputStream(socket.getInputStream());
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			pw.println(name);
			pw.flush();
			return dis.readLong();
		}

		private void receiveFile(Socket socket, String filename)
				throws Exception {
			int bufferSize = Buffer;
			byte[] buf = new byte[bufferSize];
			int len = 0;
			BufferedInputStream is = new BufferedInputStream(
					socket.getInputStream());
			try (FileOutputStream fos = new FileOutputStream(filename)) {
				// Reads until the sender closes; the announced length only has to be non-negative
				// for the copy to start, and the intent is broadcast after end of stream.
				while ((len = is.read(buf)) >= 0) {
					fos.write(buf, 0, len);
					fos.flush();
				}
			}
			is.close();
			if(DEBUG)
				Log.d(TAG, "success receiveFile  " + filename);
			if(mIntent != null)
			{
				mService.sendBroadcast(mIntent);
			}
		}

		@Override
		public void run() {
			try {
				Socket socket = new Socket(addr, port);
				try {
					long len = 0;
					String toFileName = path + File.separator + filename;
					len = request(socket, filename);
					if (len >= 0) {
						receiveFile(socket, toFileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true once a thread is started, even if no port could be bound; a previous server
	 * that already stopped is simply replaced.
	 */
	public boolean StartMediaServer(String path, int num) {
		if (DEBUG)
			Log.d(TAG, "FileServerThread  StartMediaServer num " + num + " "
					+ path);
		if (TextUtils.isEmpty(path))
			return false;
		if (mMediaFileThread != null && mMediaFileThread.isRunning()) {
			mMediaFileThread.close();
		}
		mMediaFileThread = new FileServerThread(path, num);
		mMediaFileThread.start();
		return true;
	}

	/**
	 * Yields "address@port@count"; the port is -1 when binding failed. The GPS form below has no
	 * count.
	 */
	public String getMediaServerInfo() {
		if (mMediaFileThread == null)
			return null;
		return getWiFiIP() + "@" + mMediaFileThread.getServerPort() + "@"
				+ mMediaFileThread.getFileNum();
	}

	public boolean StartGpsFileServer(String path, int num) {
		if (DEBUG)
			Log.d(TAG, "FileServerThread  StartGpsServer num " + num + " "
					+ path);
		if (TextUtils.isEmpty(path))
			return false;
		if (mGpsFileThread != null && mGpsFileThread.isRunning()) {
			mGpsFileThread.close();
		}
		mGpsFileThread = new FileServerThread(path, num);
		mGpsFileThread.start();
		return true;
	}

	public String getGpsFileServerInfo() {
		if (mGpsFileThread == null)
			return null;
		return getWiFiIP() + "@" + mGpsFileThread.getServerPort();
	}

	/**
	 * Answers each datagram on the preferred UDP port with "port,ssid" for the current mode, sent
	 * back to the sender's address and port.
	 */
	class DatagramServerRunnable implements Runnable {
		DatagramSocket mDatagramSocket = null;
		private boolean mbDatagramServerRunning = false;
		private boolean mbDatagramServerExitFlag = false;

		@Override
		public void run() {
			if (DEBUG) {
				Log.d(TAG,
						"runDatagramServer begin "
								+ mServicePreference.getUDPPort());
			}
			try {
				byte[] data = new byte[MAX_DATA_PACKET_LENGTH];
				// Binding fails when the port is in use; that exception ends the runnable through
				// the outer catch and isRunning stays false.
				mDatagramSocket = new DatagramSocket(
						mServicePreference.getUDPPort());
				mDatagramSocket.setReuseAddress(true);
				// DatagramSocket.setBroadcast(boolean
				// on)判断发送模式是否设置为广播模式
				mDatagramSocket.setBroadcast(true);
				mDatagramSocket.setSoTimeout(6000);
				DatagramPacket dataPacket = new DatagramPacket(data,
						MAX_DATA_PACKET_LENGTH);
				while (!mbDatagramServerExitFlag) {
					// isRunning turns true only once the socket is bound and the loop entered.
					mbDatagramServerRunning = true;
					try {
						if (DEBUG) {
							Log.v(TAG, "Wait for recv udp");
						}
						mDatagramSocket.receive(dataPacket);
						// The request content is only logged; any datagram gets a reply.
						String strMsg = new String(dataPacket.getData())
								.trim();
						if (DEBUG) {
							Log.v(TAG, dataPacket.getAddress().getHostAddress()
									.toString() + ":" + strMsg);
						}
						String ssid, ipAddress;
						if (mServicePreference.getWIFIMode() == 1) {
							ssid = UCamWiFiManager.getApSSID(mService);
							ipAddress = UCamWiFiManager
									.getWiFiApIpAddress(mService);
						} else {
							ssid = UCamWiFiManager.getSSID(mService);
							ipAddress = UCamWiFiManager
									.getWiFiIpAddress(mService);
						}
						// No reply is sent while the address or SSID is not known yet.
						if (TextUtils.isEmpty(ipAddress)
								|| TextUtils.isEmpty(ssid)) {
							continue;
						}
						int cam_num = UCamDevice.get()
								.getServerPort();
						// For example server port 8080 and SSID Cam give "8080,Cam", encoded with
						// the platform default charset.
						String sendData = cam_num + "," + ssid;
						byte[] sendBytes = sendData.getBytes();
						DatagramPacket sendPacket = new DatagramPacket(
								sendBytes, sendBytes.length,
								dataPacket.getAddress(), dataPacket.getPort());
						try {
							mDatagramSocket.send(sendPacket);
							if (DEBUG) {
								Log.d(TAG, "send msg " + sendData);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (SocketTimeoutException e) {
						// no request yet; check the exit flag again
					} catch (IOException e) {
						// Any other IOException, including the SocketException raised when close()
						// shuts the socket during receive, ends the loop.
						e.printStackTrace();
						Log.d(TAG, "recv msg error");
						break;
					}
				}
				if (!mDatagramSocket.isClosed())
					mDatagramSocket.close();
				mDatagramSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			mbDatagramServerRunning = false;
			if (DEBUG) {
				Log.e(TAG, "runDatagramServer finish");
			}
		}

		public boolean isRunning() {
			return mbDatagramServerRunning;
		}

		public void close() {
			mbDatagramServerExitFlag = true;
			// frees the port at once (the waiting receive ends), so a restart can bind it again
			DatagramSocket socket = mDatagramSocket;
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * The HandlerThread is made on the first start and quit on stop, so each start after a stop
	 * gets a new thread.
	 */
	private HandlerThread mDatagramServerThread = null;
	private Handler mDatagramServerHandler = null;
	private DatagramServerRunnable mDatagramServerRunnable = null;

	public void startDatagramServer() {
		// Goes by the radio of the stored mode, not by which radio is actually on.
		if (!isOpenWiFi()) {
			return;
		}
		if (mDatagramServerRunnable != null
				&& mDatagramServerRunnable.isRunning()) {
			return;
		}
		if (mDatagramServerThread == null) {
			mDatagramServerThread = new HandlerThread(
					"DatagramServerHandlerThread");
			mDatagramServerThread.start();
			mDatagramServerHandler = new Handler(
					mDatagramServerThread.getLooper());
		}
		mDatagramServerRunnable = new DatagramServerRunnable();
		mDatagramServerHandler.post(mDatagramServerRunnable);
		if (DEBUG) {
			Log.e(TAG, "startDatagramServer");
		}
	}

	public boolean isDatagramServerRunning() {
		return mDatagramServerRunnable != null
				&& mDatagramServerRunnable.isRunning();
	}

	/**
	 * Closing the runnable ends its blocking receive, removeCallbacks drops it if it has not run
	 * yet, and quit lets the looper end once the runnable returns. With no runnable the thread is
	 * left as it is.
	 */
	public void stopDatagramServer() {
		if (mDatagramServerThread == null)
			return;
		if (mDatagramServerRunnable != null) {
			mDatagramServerRunnable.close();
			mDatagramServerHandler.removeCallbacks(mDatagramServerRunnable);
			mDatagramServerThread.quit();
			mDatagramServerThread = null;
			mDatagramServerHandler = null;
			mDatagramServerRunnable = null;
		}
		if (DEBUG) {
			Log.e(TAG, "stopDatagramServer");
		}
	}

	/**
	 * A value of 1 means on, as isAutoOpenWifi and retNetWork read it.
	 */
	public int getAutoOpenWifi() {
		return mServicePreference.getAutoOpenWifi();
	}

	public void setAutoOpenWifi(int open) {
		mServicePreference.setAutoOpenWifi(open);
	}
}
