package com.britelix.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Frames of the app's own clips, through the video library's preview call: it writes the frame
 * to a temporary JPEG, which is decoded here.
 */
public class MediaMetadataRetriever {
	private String mPath;

	public void setDataSource(String path) {
		mPath = path;
	}

	public Bitmap getFrameAtTime() {
		return getFrameAtTime(-1, 0);
	}

	/**
	 * @param timeUs position in microseconds; below 0 for any frame
	 * @param option kept for the android.media signature; not used
	 */
	public Bitmap getFrameAtTime(long timeUs, int option) {
		if (mPath == null || !new File(mPath).exists()) return null;
		File tmp = null;
		try {
			tmp = File.createTempFile("preview", ".jpg");
			tmp.delete();
			int pos = timeUs > 0 ? (int) (timeUs / 1000) : 0;
			VideoManager.get().GetPreView(mPath, tmp.getAbsolutePath(), 0, 0, pos);
			if (!tmp.exists()) return null;
			return BitmapFactory.decodeFile(tmp.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (tmp != null) tmp.delete();
		}
		return null;
	}
}
