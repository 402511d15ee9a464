package com.britelix.video;

/**
 * <p>录制视频</p>
 *
 * <p>Description: 支持Mp4格式和Mjpeg格式录像</p>
 *
 */

public final class VideoRecorder {
	/**
	 * Native recording handles, one per format; 0 means no recording is open. Each format keeps
	 * its own handle, so MP4, MJPEG and PCM-to-MJPEG recordings can be open at the same time.
	 */
	private long m_hMp4RecordId = 0;
	private long m_hMJpegRecordId = 0;
	private long m_hMJpegPcmRecordId = 0;

	/**
	 * Static, so one listener is shared by every VideoRecorder, and the last call to
	 * setProcessListener on any instance replaces it for all of them.
	 */
	private static OnProcessListener mOnProcessListener;

	/**
	 * 转换进度回调函数
	 * 
	 */
	public static interface OnProcessListener {

		/**
		 * 当前进度为progress,全程为total
		 * 
		 * @param progress
		 * @param total
		 */
		public void onProccess(int progress, int total);
	};

	/**
	 * 设置转换进度回调函数
	 * 
	 * @param l
	 */
	public void setProcessListener(OnProcessListener l) {
		mOnProcessListener = l;
	}

	/**
	 * 开始保存MP4
	 * 
	 * @param pszPathName 保存路径
	 * @param width 视频宽度
	 * @param height 视频高度
	 * @param videoBitRate 视频码率
	 * @param frameRate 帧率
	 * @param sampleRate 音频采样率
	 * @param channels 音频声道通道数
	 * @return 成功失败
	 */
	public boolean saveMp4Begin(String pszPathName, int width, int height,
			int videoBitRate, int frameRate, int sampleRate, int channels) {
		// Every public method except the isXxxSaving checks this first. When video is not
		// initialized, begin and frame calls return false and finish calls do nothing.
		if (!VideoManager.get().isInitVideo()) {
			return false;
		}
		// This overwrites the handle from any earlier begin, so end that recording with
		// saveMp4Finish before starting another.
		m_hMp4RecordId = nativeSaveMp4Begin(pszPathName, width, height,
				videoBitRate, frameRate, sampleRate, channels);
		if (m_hMp4RecordId == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 保存MP4音视频帧
	 * 
	 * @param frameData 音视频帧数据
	 * @param offset 数据偏移量
	 * @param length 长度
	 * @param totalSize 帧大小
	 * @param frameType 帧类型
	 * @return 成功失败
	 */
	public boolean saveMp4Frame(byte[] frameData, int offset, int length,
			int totalSize, int frameType) {
		if (!VideoManager.get().isInitVideo()) {
			return false;
		}
		// The stored handle is passed as is, including 0 when no recording was begun.
		return nativeSaveMp4Frame(m_hMp4RecordId, frameData, offset, length,
				totalSize, frameType);
	}

	/**
	 * 结束保存MP4
	 * 
	 * @param bCancel 是否取消
	 */
	public void saveMp4Finish(boolean bCancel) {
		if (!VideoManager.get().isInitVideo()) {
			return;
		}
		// The native side takes the cancel flag as an int: 1 cancels, 0 finishes normally.
		nativeSaveMp4Finish(m_hMp4RecordId, bCancel ? 1 : 0);
		// Clearing the handle is what makes isMp4Saving report false after finishing.
		m_hMp4RecordId = 0;
	}

	/**
	 * 获取进行保存MP4的状态
	 * 
	 * @return 进行中或未保存
	 */
	public boolean isMp4Saving() {
		return m_hMp4RecordId != 0;
	}

	/**
	 * 开始保存MJPEG
	 * 
	 * @param pszPathName 保存路径
	 * @param width 视频宽度
	 * @param height 视频高度
	 * @return 成功失败
	 */
	public boolean saveMJpegBegin(String pszPathName, int width, int height) {
		if (!VideoManager.get().isInitVideo()) {
			return false;
		}
		m_hMJpegRecordId = nativeSaveMJpegBegin(pszPathName, width, height);
		if (m_hMJpegRecordId == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 保存MJPEG视频帧
	 * 
	 * @param frameData 视频帧数据
	 * @param width 视频宽度
	 * @param height 视频高度
	 * @param totalSize 帧大小
	 * @param frameType 帧类型
	 * @return 成功失败
	 */
	public boolean saveMJpegFrame(byte[] frameData, int width, int height,
			int totalSize, int frameType) {
		if (!VideoManager.get().isInitVideo()) {
			return false;
		}
		return nativeSaveMJpegFrame(m_hMJpegRecordId, frameData, width, height,
				totalSize, frameType);
	}

	/**
	 * 结束保存MJPEG
	 * 
	 */
	public void saveMJpegFinish() {
		if (!VideoManager.get().isInitVideo()) {
			return;
		}
		nativeSaveMJpegFinish(m_hMJpegRecordId);
		m_hMJpegRecordId = 0;
	}

	/**
	 * 获取进行保存MJPEG的状态
	 * 
	 * @return 保存中或未保存
	 */
	public boolean isMJpegSaving() {
		return m_hMJpegRecordId != 0;
	}

	/**
	 * 开始保存PCM转MJPEG
	 * 
	 * @param pszPathName 保存路径
	 * @param videoBitRate 视频码率
	 * @param frameRate 帧数
	 * @param width 视频宽度
	 * @param height 视频高度
	 * @param sampleRate 音频采样率
	 * @return 成功失败
	 */
	public boolean saveMJpegPcmBegin(String pszPathName, int videoBitRate,
			int frameRate, int width, int height, int sampleRate) {
		if (!VideoManager.get().isInitVideo()) {
			return false;
		}
		m_hMJpegPcmRecordId = nativeSaveMJpegPcmBegin(pszPathName,
				videoBitRate, frameRate, width, height, sampleRate);
		if (m_hMJpegPcmRecordId == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 保存视频数据
	 * 
	 * @param frameData 视频帧数据
	 * @param totalSize 帧大小
	 * @return 成功失败
	 */
	public boolean saveMJpegPcmFrame(byte[] frameData, int totalSize) {
		if (!VideoManager.get().isInitVideo()) {
			return false;
		}
		return nativeSaveMJpegPcmFrame(m_hMJpegPcmRecordId, frameData,
				totalSize);
	}

	/**
	 * 保存音频数据
	 * 
	 * @param frameData 音频帧数据
	 * @param totalSize 帧大小
	 * @return 成功失败
	 */
	public boolean saveMJpegPcmAudio(byte[] frameData, int totalSize) {
		if (!VideoManager.get().isInitVideo()) {
			return false;
		}
		return nativeSaveMJpegPcmAudio(m_hMJpegPcmRecordId, frameData,
				totalSize);
	}

	/**
	 * 结束保存PCM转MJPEG
	 * 
	 */
	public void saveMJpegPcmFinish() {
		if (!VideoManager.get().isInitVideo()) {
			return;
		}
		nativeSaveMJpegPcmFinish(m_hMJpegPcmRecordId);
		m_hMJpegPcmRecordId = 0;
	}

	/**
	 * 当转换进行时该回调函数调用来报告进度
	 * 
	 * @param progress
	 *            当前进度
	 * @param total
	 *            全程数量
	 */
	private static void OnProgressCallback(int progress, int total) {
		// Read the field once into a local so that a concurrent setProcessListener(null) between
		// the null check and the call cannot cause a NullPointerException.
		OnProcessListener listener = mOnProcessListener;
		if (listener != null) {
			listener.onProccess(progress, total);
		}
	}

	private native long nativeSaveMp4Begin(String pszPathName, int width,
			int height, int videoBitRate, int frameRate, int sampleRate,
			int channels);

	private native boolean nativeSaveMp4Frame(long hMp4RecordId,
			byte[] frameData, int offset, int length, int totalSize, int frameType);

	private native void nativeSaveMp4Finish(long hMp4RecordId, int bCancel);

	private native long nativeSaveMJpegBegin(String pszPathName, int width,
			int height);

	private native boolean nativeSaveMJpegFrame(long hMjpegRecordId,
			byte[] frameData, int width, int height, int totalSize,
			int frameType);

	private native void nativeSaveMJpegFinish(long hMjpegRecordId);

	private native long nativeSaveMJpegPcmBegin(String pszPathName,
			int videoBitRate, int frameRate, int width, int height,
			int sampleRate);

	private native boolean nativeSaveMJpegPcmFrame(long hMjpegRecordId,
			byte[] frameData, int totalSize);

	private native boolean nativeSaveMJpegPcmAudio(long hMjpegRecordId,
			byte[] frameData, int totalSize);

	private native void nativeSaveMJpegPcmFinish(long hMjpegRecordId);
}
