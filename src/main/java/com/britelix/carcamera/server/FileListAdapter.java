/*
 * Backs a list view of camera files held as FileListItem entries, tracking one highlighted row and
 * an optional multi-select mode. Protect and delete actions send file commands to UCamDevice, then
 * rename or drop the local entries and refresh the view. When the device supports thumbnails,
 * getView puts cache misses on a bounded deque that a background thread drains: it decodes
 * thumbnail files into ImageMemoryCache or asks the device for them, then posts UPDATE_ITEM to a
 * Handler that refreshes the list. startThumThread must run before any row needs a thumbnail,
 * because it creates the deque that addToLoadQueue locks on.
 */
package com.britelix.carcamera.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.utils.Deque;
import com.britelix.carcamera.utils.ImageMemoryCache;
import com.britelix.ucam_car.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

	private Context mContext;
	private String mYear;
	private List<FileListItem>  mFileListItems = new ArrayList<FileListItem>();
	private LayoutInflater mLayoutInflater;
	private boolean mbMultSelect = false;
	/**
	 * Index of the highlighted row; the protect and delete actions act on this row.
	 * setHighLightPosition keeps it in range, which yields -1 only when the list is empty.
	 */
	private int mHighLightPosition = 0;
	private int mFileMode;

	public FileListAdapter(Context context, int mode) {
		super();
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mFileMode = mode;
        // The year read here gates the date column in getView: a row shows its date text only when
        // that text starts with this string, so an empty or missing value blanks every date.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName()+"_spfserver", Context.MODE_PRIVATE);
        mYear = sharedPreferences.getString("sica_save_year", "");
	}
	
	public void cleanFiles(){
		mFileListItems.clear();
		mHighLightPosition = 0;
		mbMultSelect = false;
		updateView();
	}

	public void cleanStatus(){
		mHighLightPosition = 0;
		mbMultSelect = false;
		updateView();
	}

	/**
	 * Does not notify the view; updateView must follow for the new item to show.
	 */
	public void addFile(FileListItem item){
		mFileListItems.add(item);
	}

	@Override
	public boolean isEmpty() {
		return (mFileListItems.size()==0);
	}
	
	public void updateView() {
		notifyDataSetChanged();
	}
	
	/**
	 * Entering or leaving multi-select clears every item's checkmark, so no selection carries
	 * over.
	 */
	public void setMultSelect(boolean bMult) {
		mbMultSelect = bMult;
		for (int i = 0; i < mFileListItems.size(); i++) {
			FileListItem fileListItem = mFileListItems.get(i);
			fileListItem.setSelect(false);
		}
		updateView();
	}
	
	public boolean isMultSelect() {
		return mbMultSelect;
	}
		
	public void protectedSelectFile() {
		// -1 comes from setHighLightPosition on an empty list; both guards keep get() from
		// throwing.
		if (mHighLightPosition == -1 || mFileListItems.size() ==0) {
			return;
		}
		FileListItem item = mFileListItems.get(mHighLightPosition);
		if (item!=null) {
			boolean isProtect = item.isProtected();
			// The id is the four characters before the first '.', parsed as an int; a non-numeric
			// id throws NumberFormatException before anything is sent.
			int id = Integer.parseInt(item.getId());
			int cmd;
			// The command depends on the current state: 22 for a protected item, 21 otherwise.
			if (isProtect) {
				cmd = 22;
			}else {
				cmd = 21;
			}
			UCamDevice.get().sendFileCmd(mFileMode,cmd,id,null,false);
			// The local rename mirrors the toggle, because isProtected tests the LOCK prefix: LOCK
			// becomes MOVI and MOVI becomes LOCK.
			if (isProtect) {
				item.setName(item.getName().replace("LOCK", "MOVI")); // cancel protected
			}else {
				item.setName(item.getName().replace("MOVI", "LOCK")); // set protected
			}
			updateView();
		}
	}
	
	public void deleteSelectFile() {
		if (isMultSelect()) {
			if (mFileListItems.size() != 0) {
				// Matches are gathered first so that removals cannot disturb the index loop;
				// protected items are skipped even when checked.
				List <FileListItem> cacheFileListItems = new ArrayList<FileListItem>();
				for (int i = 0; i < mFileListItems.size(); i++) {
					FileListItem fileListItem = mFileListItems.get(i);
					if (fileListItem != null && fileListItem.isProtected() == false && fileListItem.isSelect()) {
						cacheFileListItems.add(fileListItem);
					}
				}
				for (int i = 0; i < cacheFileListItems.size(); i++) {
					FileListItem item = cacheFileListItems.get(i);
					int id = Integer.parseInt(item.getId());
					UCamDevice.get().sendFileCmd(mFileMode,20,id,null,false);
					ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath(mContext, mFileMode)); // Delete this thumb imge
					mFileListItems.remove(item);
				}
				// Re-clamps the highlight, since the removals may have left it past the new end of
				// the list.
				setHighLightPosition(mHighLightPosition);
			}
			// Also runs on an empty list, so the adapter always leaves multi-select after a
			// delete.
			setMultSelect(false);
		}else {
			if (mHighLightPosition == -1 || mFileListItems.size() ==0) {
				return;
			}
			FileListItem item = mFileListItems.get(mHighLightPosition);
			if (item.isProtected()) {
				return;
			}
			int id = Integer.parseInt(item.getId());
			UCamDevice.get().sendFileCmd(mFileMode,20,id,null,false);
			ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath(mContext, mFileMode)); // Delete this thumb imge
			mFileListItems.remove(item);
			updateView();
			// Example: deleting row 3 highlights row 2; deleting row 0 gives -1, which is clamped
			// back to 0.
			setHighLightPosition(mHighLightPosition-1);  // Move high light to the before item
		}
	}

	@Override
	public int getCount() {
		return mFileListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Same extraction as FileListItem.getId: for a name whose '.' sits at index 28, it returns
	 * characters 24 to 27.
	 */
	public static String getIdByName(String fileName) {
        if (fileName != null) {
            return fileName.substring(fileName.indexOf(".") - 4, fileName.indexOf("."));
        }
        return null;
    }

    @Override
	public View getView(int position,View convertView,ViewGroup parent) {
    	try {
			ViewHolder holder = null;
			// Rows are inflated once and then recycled; the ViewHolder tag keeps the child views
			// so later calls skip findViewById.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.activity_filelist_item, parent, false);
				convertView.setOnClickListener(mItemClick);
				holder = new ViewHolder();
				holder.mThumbImage = (ImageView)convertView.findViewById(R.id.listitem_thumb_image);
				holder.mStatusImage = (ImageView)convertView.findViewById(R.id.listitem_satus);
				holder.mFileName = (TextView)convertView.findViewById(R.id.listitem_title);
				holder.mFileDataTime = (TextView)convertView.findViewById(R.id.listitem_datatime);
				holder.mCheckBox = (ImageView)convertView.findViewById(R.id.listitem_checked);
				holder.mCheckBox.setOnClickListener(mCheckboxClick);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			FileListItem item = mFileListItems.get(position);		
			// The default icon for the mode is set first, so a recycled row never keeps another
			// file's thumbnail while its own is loading.
			if (mFileMode != UCamDevice.FILE_MODE_FRONT_VIDEO && mFileMode != UCamDevice.FILE_MODE_REAR_VIDEO) {
				holder.mThumbImage.setImageResource(R.drawable.ic_list_picture);
			}else {
				holder.mThumbImage.setImageResource(R.drawable.ic_list_video);
			}
			if (UCamDevice.get().isSupportThumb()) {
				Bitmap bm = ImageMemoryCache.get().getBitmapFromMemory(item.getThumPath(mContext, mFileMode));
				if (bm != null) {
					holder.mThumbImage.setImageBitmap(bm);
				}else {
					// A cache miss goes to the front of the queue, so rows just made visible load
					// before older requests.
					addToLoadQueue(item , true);// Show default image first
				}
			}
			holder.mFileName.setText(item.getFileName());
			// Positions are stored on the title and the checkbox so the click listeners can find
			// the item behind a recycled row.
			holder.mFileName.setTag(position);
			String time = item.getDataTime();
			if (!(TextUtils.isEmpty(time)) && !(TextUtils.isEmpty(mYear)) && time.startsWith(mYear)) {
				holder.mFileDataTime.setText(time);
			} else {
				holder.mFileDataTime.setText("");
			}
			holder.mCheckBox.setTag(position);
			if (mFileMode == UCamDevice.FILE_MODE_FRONT_VIDEO || mFileMode == UCamDevice.FILE_MODE_REAR_VIDEO){
				if(UCamDevice.get().isTimelapsevideo() || UCamDevice.get().isBatterySsly()) {
					if (item.isProtected()) {
						holder.mStatusImage.setImageResource(R.drawable.ic_file_ssyl_lock);
					} else {
						holder.mStatusImage.setImageResource(R.drawable.ic_file_ssly);
					}
                }else {
					if (item.isProtected()) {
						holder.mStatusImage.setImageResource(R.drawable.ic_file_normal_lock);
					}else {
						holder.mStatusImage.setImageBitmap(null);
					}
                }
				holder.mStatusImage.setVisibility(View.VISIBLE);
			}else {
				holder.mStatusImage.setVisibility(View.GONE);
			}
			if (mbMultSelect) {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				if (item.isSelect()) {
					holder.mCheckBox.setImageResource(R.drawable.ic_check_yes);
				}else {
					holder.mCheckBox.setImageResource(R.drawable.ic_check_no);
				}
			}else {
				holder.mCheckBox.setVisibility(View.GONE);
			}
			// Other rows get their background cleared because a recycled view may still carry the
			// highlight from an earlier position.
			if (position==mHighLightPosition) {
				convertView.setBackgroundResource(R.color.white_30);
				convertView.setSelected(true);
			}else {
				convertView.setBackground(null);
			}
		}catch (IndexOutOfBoundsException e) {
		}
    	
		return convertView;
	}

	static class ViewHolder {
		ImageView mThumbImage;
		ImageView mStatusImage;
		TextView mFileDataTime;
		TextView mFileName;
		ImageView mCheckBox;
	}
	
	/**
	 * Clamps the low end first, then the high end: with 5 items, 7 becomes 4 and -2 becomes 0;
	 * with none, 0 becomes -1.
	 */
	public void setHighLightPosition(int position) {
		mHighLightPosition = position;
		if (mHighLightPosition<0) {
			mHighLightPosition = 0;
		}
		if (mHighLightPosition>= mFileListItems.size()) {
			mHighLightPosition = mFileListItems.size()-1;
		}
		updateView();
	}
	
	View.OnClickListener mItemClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The first tap on a row only highlights it. A tap on the row already highlighted
			// opens replay with every file name and id joined by '&', plus the current id.
			ViewHolder holder = (ViewHolder)v.getTag();
			Integer position = (Integer)holder.mFileName.getTag();
			if (isMultSelect()) {
				selectItem(position);
			}else {
				if (position!=mHighLightPosition) {
					setHighLightPosition(position);
				}else {
					FileListItem item = mFileListItems.get(position);
					Intent intent = new Intent(mContext,FileReplayActivity.class);
					intent.putExtra("extra_filemode", mFileMode);
					intent.putExtra("extra_file_name_list", getAllFilesName());
					intent.putExtra("extra_file_id_list", getAllFilesId());
					// mContext must be a FileListActivity here, since the next line casts it to
					// one.
					intent.putExtra("extra_current_file_id", item.getId());
					((FileListActivity)mContext).startActivityForResult(intent, 0);
				}
			}
		}
	};
	
	/**
	 * Toggles the check and also moves the highlight to that row.
	 */
	public void selectItem(int position) {
		FileListItem item = mFileListItems.get(position);
		item.setSelect(!(item.isSelect()));
		setHighLightPosition(position);
	}
	
	View.OnClickListener mCheckboxClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Integer position = (Integer)v.getTag();
			selectItem(position);
		}
	};
	
	/**
	 * Names are joined by '&' with none after the last: three items give a&b&c, and an empty list
	 * gives an empty string.
	 */
	private String getAllFilesName() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < mFileListItems.size(); i++) {
			if (i == mFileListItems.size()-1) {
				buf.append(mFileListItems.get(i).getFileName());
			}else {
				buf.append(mFileListItems.get(i).getFileName()+"&");
			}
		}
		return buf.toString();
	}
	
	/**
	 * Uses the same '&' joining in list order, so each id lines up with its name from
	 * getAllFilesName.
	 */
	private String getAllFilesId() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < mFileListItems.size(); i++) {
			if (i == mFileListItems.size()-1) {
				buf.append(mFileListItems.get(i).getId());
			}else {
				buf.append(mFileListItems.get(i).getId()+"&");
			}
		}
		return buf.toString();
	}

	// Load thumb image
	private int mMaxDeque = 15;
	/**
	 * Holds items waiting for a thumbnail. startThumThread creates it with capacity mMaxDeque, and
	 * it also serves as the lock and wait/notify monitor between the UI thread and
	 * MediaAdapterThread.
	 */
	private Deque<FileListItem> mDeque;
	/**
	 * Counts queued items: addToLoadQueue increments it and the worker decrements it after each
	 * item, all under the mDeque lock.
	 */
	private int mRunningCount;

	private MediaAdapterThread mAdapterThread = null;

	private final static int UPDATE_ITEM = 1;

	/**
	 * Created along with the adapter, so its messages run on the constructing thread's looper,
	 * where notifyDataSetChanged may touch the list view.
	 */
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);

	private final class MediaAdapterThread extends Thread {

		private volatile boolean mbExit = false;

		public MediaAdapterThread() {
			setName("MediaAdapterThread");
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			try {
				// Each pass takes the first queued item and waits on mDeque while it is empty;
				// stopThread plus notify wakes it so it can exit.
				while (!mbExit) {
					FileListItem item = null;
					synchronized (mDeque) {
						// Woken by addToLoadQueue, or by stopThumThread to exit.
						while ((item = mDeque.pollFirst()) == null) {
							if (mbExit) {
								break;
							}
							mDeque.wait();
						}
					}
					// Drops any pending refresh so refreshes do not pile up. A decoded thumbnail
					// refreshes at once, while a miss schedules one refresh 500 ms later.
					mHandler.removeMessages(UPDATE_ITEM);
					if (mbExit) {
						return;
					}
					if (doWithDequeItem(item)) {
						mHandler.sendEmptyMessage(UPDATE_ITEM);
					}else {
						mHandler.sendEmptyMessageDelayed(UPDATE_ITEM, 500);
					}
					synchronized (mDeque) {
						mRunningCount--;
					}
				}
			} catch (InterruptedException e) {
			}
		}

		public void stopThread() {
			mbExit = true;
		}
	}

	public static class MediaAdapterHandler extends Handler {

		protected BaseAdapter mAdapterBase;

		MediaAdapterHandler(BaseAdapter adapter) {
			mAdapterBase = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ITEM:
				mAdapterBase.notifyDataSetChanged();
				break;
			}
		}
	}

	public void startThumThread() {
		// A capacity below 2 is raised to 16 before the deque is built.
		if (mMaxDeque < 2) {
			mMaxDeque = 16;
		}
		// The deque and the count are rebuilt on every call, but a worker that is already running
		// is kept rather than started a second time.
		mDeque = new Deque<FileListItem>(mMaxDeque);
		mRunningCount = 0;

		if (mAdapterThread ==  null) {
			mAdapterThread = new MediaAdapterThread();
			mAdapterThread.start();
		}

	}

	public void stopThumThread() {
		if(mAdapterThread != null) {
			mAdapterThread.stopThread();
			// notify wakes a worker blocked in wait, so it sees mbExit and returns.
			synchronized (mDeque) {
				mDeque.notify();
			}
			mAdapterThread = null;
		}
	}

	protected void addToLoadQueue(FileListItem item, boolean bFirst) {
		// A capacity of -1 turns thumbnail loading off.
		if (mMaxDeque == -1) {
			return;
		}

		synchronized(mDeque) {
			if (bFirst) {
				mDeque.addFirst(item);
				// At capacity, the oldest request at the tail is dropped: with capacity 15 and 15
				// pending, a 16th front insert evicts the last item and the count stays at 15.
				if (mRunningCount >= mMaxDeque) {
					mDeque.pollLast();
					mRunningCount--;
				}
			} else {
				mDeque.addLast(item);
			}
			mDeque.notify();
			mRunningCount++;
		}
	}

	private boolean doWithDequeItem(FileListItem item) {
		if (item == null) {
			return false;
		}
		// Returns true only when a bitmap was decoded and cached; false makes the worker schedule
		// a delayed refresh instead.
		if (TextUtils.isEmpty(item.getThumPath(mContext, mFileMode))) {
			return false;
		}


		float density = mContext.getResources().getDisplayMetrics().density;
		// The target is 320x180 dp converted to pixels: at density 2.0 that is 640x360.
		int width = (int) (320 * density);
		int height = (int) (180 * density);
		Bitmap bitmap = createPictureThumbnail(item.getThumPath(mContext, mFileMode), width, height);
		if (bitmap != null) {
			ImageMemoryCache.get().addBitmapToMemory(item.getThumPath(mContext, mFileMode), bitmap);
			return true;
		} else {
			// When no local thumbnail exists, the device is asked for one with command 57, except
			// while it is recording.
			if (UCamDevice.get().isRecord()) {
				return false;
			}
			UCamDevice.get().sendFileThumbCmd(mFileMode,57,Integer.parseInt(item.getId()));
		}
		return false;
	}

	public Bitmap createPictureThumbnail(final String path, int width, int height) {
		if (!new File(path).exists()) {
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel, half of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// The first decode reads only the dimensions, and the sample size then scales the longer
		// side toward the target. Example: a 1920x1080 file with a target width of 640 gives 3,
		// which BitmapFactory rounds down to 2; a value below 1 acts as 1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		if (options.outWidth > options.outHeight) {
			options.inSampleSize = options.outWidth / width;
		} else {
			options.inSampleSize = options.outHeight / height;
		}
		return BitmapFactory.decodeFile(path, options);

	}
}
