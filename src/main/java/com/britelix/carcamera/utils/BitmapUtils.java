package com.britelix.carcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

	/**
	 * Saves the bitmap as PNG or JPEG, creating the folder if needed.
	 */
	public static boolean saveBitmap(String path, Bitmap bitmap, boolean png) {
		if (bitmap == null) return false;
		try {
			File f = new File(path);
			if (f.getParentFile() != null && !f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(f);
			boolean ret = bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, out);
			out.flush();
			out.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Saves the bitmap scaled to width x height as a JPEG.
	 */
	public static boolean saveBitmap(String path, Bitmap bitmap, int width, int height) {
		if (bitmap == null) return false;
		Bitmap bm = bitmap;
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			bm = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return saveBitmap(path, bm, false);
	}

	/**
	 * Saves JPEG data as a file: as it is, or scaled to the given width (height kept in
	 * proportion) when width is above 0 and differs from the picture's.
	 */
	public static boolean savejpgfile(String path, byte[] data, int width) {
		if (data == null || data.length == 0) return false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) return false;
		if (width > 0 && bitmap.getWidth() != width) {
			int height = bitmap.getHeight() * width / bitmap.getWidth();
			return saveBitmap(path, bitmap, width, height);
		}
		try {
			File f = new File(path);
			if (f.getParentFile() != null && !f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
