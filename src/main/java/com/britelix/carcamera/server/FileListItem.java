/*
 * Wraps a device file name and reads everything from fixed positions in it. A LOCK prefix in the
 * first four characters marks protection, characters 4 to 23 hold the date-time text, and the four
 * characters before the first '.' are the numeric id; mbSelect tracks the multi-select check.
 */
package com.britelix.carcamera.server;

import android.content.Context;

import com.britelix.carcamera.utils.UCamUtils;

class FileListItem {
	
	private String mName;
	private boolean mbSelect;

	public FileListItem(String name) {
		super();
		mName = name;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setSelect(boolean bSelect) {
		mbSelect = bSelect;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getId() {
		if (mName != null) {
			return mName.substring(mName.indexOf(".")-4, mName.indexOf("."));
		}
		return null;
	}
	
	public String getFileName() {
		if (mName != null) {
			// Keeps the four-character prefix plus the id and extension, dropping the middle of
			// the name.
			return mName.substring(0,4) + mName.substring(mName.indexOf(".")-4, mName.length());
		}
		return null;
	}
	
	public String getDataTime() {
		if (mName != null) {
			return mName.substring(4,24);
		}
		return null;
	}
	
	public boolean isProtected() {
		if (mName != null) {
			return mName.startsWith("LOCK");
		}
		return false;
	}
		
	public boolean isSelect() {
		return mbSelect;
	}
	
	public boolean isSsly() {
		if (mName != null) {
			return mName.startsWith("SSLY", 24);
		}
		return false;
	}

	/**
	 * Uses the id as an int, so id 0012 in mode 1 gives thumb1_12.jpgs in the thumb folder under
	 * the data path.
	 */
	String getThumPath(Context context, int mode) {
		return UCamUtils.getDataPath(context) +"/thumb/"+"thumb" + mode + "_" + Integer .parseInt(getId())+ ".jpgs";
	}
}
