/*
 * Blocking HTTP helpers over HttpURLConnection. submitText and the two upload methods build a
 * request head (and, for uploads, a closing delimiter) and pass it to post. post streams head,
 * file and tail with a fixed length and returns the reply through readReply, while getBitmap
 * fetches and decodes an image. Every method catches its own exceptions and answers null, so
 * callers cannot tell a network error from a non-200 reply.
 */
package com.britelix.carcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 30000;
	private static final String BOUNDARY = "----UCamFormBoundary7d4a6d158c9";

	/**
	 * Shared pool for callers that need these blocking calls off the main thread; nothing in this
	 * class submits to it.
	 */
	public static ExecutorService sThreadPool = Executors.newCachedThreadPool();

	/**
	 * Posts params as an url-encoded form. Returns the reply body, or null on failure.
	 */
	public static String submitText(String url, Map<String, String> params) {
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (sb.length() > 0) sb.append('&');
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
					// A null value still sends its key with an empty value; for example {a: "x y"}
					// gives a=x+y.
					if (entry.getValue() != null) sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
			return post(url, "application/x-www-form-urlencoded; charset=UTF-8", sb.toString().getBytes("UTF-8"), null, new byte[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String uploadMp4File(String url, Map<String, String> params, File file, String fileKey) {
		return uploadFile(url, params, file, fileKey, "video/mp4");
	}

	public static String uploadJpgFile(String url, Map<String, String> params, File file, String fileKey) {
		return uploadFile(url, params, file, fileKey, "image/jpeg");
	}

	/**
	 * Posts params and the file as multipart/form-data; the file goes in the part named fileKey
	 * ("file" when null). Returns the reply body, or null on failure.
	 */
	private static String uploadFile(String url, Map<String, String> params, File file, String fileKey, String contentType) {
		// A missing file returns null before any connection is opened.
		if (file == null || !file.exists()) return null;
		if (fileKey == null) fileKey = "file";
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					sb.append("--").append(BOUNDARY).append("\r\n");
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
					// Keys and values go into the parts as they are, with no escaping.
					sb.append(entry.getValue() == null ? "" : entry.getValue()).append("\r\n");
				}
			}
			sb.append("--").append(BOUNDARY).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"").append(file.getName()).append("\"\r\n");
			sb.append("Content-Type: ").append(contentType).append("\r\n\r\n");
			byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
			// The file part's headers end head; post writes the file bytes next, and then tail
			// closes the body.
			return post(url, "multipart/form-data; boundary=" + BOUNDARY, sb.toString().getBytes("UTF-8"), file, tail);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts head, then the file's bytes (none when null), then tail. Returns the reply body, or
	 * null when the reply is not 200.
	 */
	private static String post(String url, String contentType, byte[] head, File file, byte[] tail) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", contentType);
			// The announced length must equal the bytes written below: head 200, file 1000 and
			// tail 40 bytes give 1240. Fixed-length mode streams the body instead of buffering it
			// in memory.
			conn.setFixedLengthStreamingMode(head.length + (file == null ? 0 : file.length()) + tail.length);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			if (file != null) {
				FileInputStream in = new FileInputStream(file);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				in.close();
			}
			out.write(tail);
			out.close();
			return readReply(conn);
		} finally {
			// Runs on success and on any exception from writing or reading.
			conn.disconnect();
		}
	}

	public static Bitmap getBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// A non-200 reply gives null; decodeStream also yields null for data it cannot decode.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
		return null;
	}

	private static String readReply(HttpURLConnection conn) throws Exception {
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		in.close();
		// The body is decoded as UTF-8 whatever charset the reply declares.
		return bos.toString("UTF-8");
	}
}
