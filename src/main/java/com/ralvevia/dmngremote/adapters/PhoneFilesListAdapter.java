/*
 * Binds files from the phone's own storage to list rows with an icon, name, formatted modification
 * date, size and a selection checkbox, plus a duration field when the explorer is showing videos.
 * The explorer's static fragmentType picks the holder kind on each bind, and it also picks the
 * MIME type used when a thumbnail is tapped. Selection is a sparse map of checked positions with a
 * running count. toggle, checkAll, uncheckAll, setCheckedPositions and remove edit it, each
 * followed by a refresh and a call to the selection listener. Optional thumbnail and duration
 * caches, set after construction, are consulted only for video rows.
 */
package com.ralvevia.dmngremote.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.activities.PhoneStorageExplorerActivity;
import com.ralvevia.dmngremote.cache.VideoDurationsCache;
import com.ralvevia.dmngremote.cache.VideoThumbnailsCache;
import com.ralvevia.dmngremote.format.DurationUtils;
import com.ralvevia.dmngremote.format.SizeUtils;
import com.ralvevia.dmngremote.model.objects.PhoneFiles;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhoneFilesListAdapter extends ArrayAdapter<PhoneFiles> implements View.OnClickListener{
       /**
        * Compared with PhoneStorageExplorerActivity.fragmentType to choose the row kind and the
        * type sent in the intent when a thumbnail is tapped.
        */
       private final String VIDEOS="videos";
       private final String PHOTOS="photos";
       private final String FILES="files";


	private LayoutInflater mInflater;
	/**
	 * Built once from a pattern string resource in the default locale and reused for each row's
	 * date.
	 */
	private SimpleDateFormat mDateFormat;
	private Resources mResources;
	private SparseBooleanArray mCheckedPositions;
	private int mCheckedItemsCount;
	private boolean mForwarding;
	private OnSelectionChangedListener mOnSelectionChangedListener;
	/**
	 * Both caches may stay null; getView then uses only the values carried by each file.
	 */
	private VideoThumbnailsCache mVideoThumbnailsCache;
	private VideoDurationsCache mVideoDurationsCache;
	private Bitmap mPlaceholderBitmap;

	public PhoneFilesListAdapter(Context context, List<PhoneFiles> fileList, int[] checkedItems)
 {
		super(context, R.layout.list_item, fileList);
		mInflater = LayoutInflater.from(context);
		mDateFormat = new SimpleDateFormat(context.getString(R.string.forward_list_item_date_format), Locale.getDefault());
		mResources = context.getResources();
		mCheckedPositions = new SparseBooleanArray();
		// A null array leaves nothing checked. Each entry raises the count even if repeated, so
		// entries are expected to be distinct: {1, 4} checks rows 1 and 4 with a count of 2.
		if (checkedItems != null)
 {
			for (int i = 0; i < checkedItems.length; i++)
 {
				mCheckedPositions.put(checkedItems[i], true);
				mCheckedItemsCount++;
			}
			
		}

	}
	static class FileViewHolder
 {
		TextView fileTitle;
		TextView fileModifiedDate;
		TextView fileSize;
      ImageView thumbImage;

		CheckBox checkBox;

	}

	/**
	 * Adds the duration field, so all three kinds share one layout and only video rows fill
	 * fileDuration.
	 */
	static class VideoViewHolder extends FileViewHolder
 {
		TextView fileDuration;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener)
 {
		mOnSelectionChangedListener = listener;

	}

	public void setVideoThumbnailsCache(VideoThumbnailsCache cache)
 {
		mVideoThumbnailsCache = cache;
		
	}

	public void setVideoDurationsCache(VideoDurationsCache cache)
 {
		mVideoDurationsCache = cache;
	}

	public void setForwarding(boolean forwarding)
 {
		mForwarding = forwarding;
		notifyDataSetChanged();
		
	}

	public void toggle(int position)
 {
		// An absent key reads false, so an unchecked row becomes checked. Unchecking deletes the
		// key so the map stores only checked rows, matching the count.
		boolean checked = !mCheckedPositions.get(position);
		if (checked)
 {
			mCheckedPositions.put(position, checked);
			mCheckedItemsCount++;
			
		}

		else
 {
			mCheckedPositions.delete(position);
			mCheckedItemsCount--;
			
		}
		notifyDataSetChanged();
		if (mOnSelectionChangedListener != null)
 {
			mOnSelectionChangedListener.onSelectionChanged();
			
		}
		
	}
	public void checkAll()
 {
		mCheckedItemsCount = 0;
		// The old map is dropped and rows 0 to getCount()-1 are marked, so 3 items end with a
		// count of 3.
		mCheckedPositions = new SparseBooleanArray();
		int count = getCount();
		for (int i = 0; i < count; i++)
 {
			mCheckedPositions.put(i, true);
			mCheckedItemsCount++;
			
		}
		notifyDataSetChanged();
		if (mOnSelectionChangedListener != null)
 {
			mOnSelectionChangedListener.onSelectionChanged();
			
		}

	}

	public void uncheckAll()
 {
		mCheckedItemsCount = 0;
		mCheckedPositions = new SparseBooleanArray();
		notifyDataSetChanged();
		if (mOnSelectionChangedListener != null)
 {
			mOnSelectionChangedListener.onSelectionChanged();
			
		}

	}

	/**
	 * An empty list has no row to fail the check, so this returns true.
	 */
	public boolean areAllItemsChecked()
 {
		int count = getCount();
		for (int i = 0; i < count; i++)
 {
			if (!mCheckedPositions.get(i))
 {
				return false;
				
			}

		}

		return true;

	}

	public int getCheckedItemsCount()
 {
		return mCheckedItemsCount;
		
	}
	public SparseBooleanArray getCheckedPositions(){
		return mCheckedPositions;
		
	}

	public void setCheckedPositions(int[] checkedItems)
 {
		// Null is ignored, leaving the selection unchanged and the listener uncalled.
		if (checkedItems != null)
 {
			mCheckedItemsCount = 0;
			mCheckedPositions = new SparseBooleanArray();
			for (int i = 0; i < checkedItems.length; i++)
 {
				mCheckedPositions.put(checkedItems[i], true);
				mCheckedItemsCount++;
				
			}
			this.notifyDataSetChanged();
			if (mOnSelectionChangedListener != null)
 {
				mOnSelectionChangedListener.onSelectionChanged();
				
			}

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
 {
		FileViewHolder holder = null;

		PhoneFiles file = getItem(position);
		// fragmentType is read on each bind, and a recycled row is cast to the holder kind of the
		// current mode, so a row built in one mode is expected to be reused only in that same
		// mode.
		if (PhoneStorageExplorerActivity.fragmentType.equals(VIDEOS))
 {
			if (convertView == null)
 {
				
				convertView = mInflater.inflate(R.layout.list_item, parent, false);
				holder = new VideoViewHolder();
				setVideoViewHolder(convertView, (VideoViewHolder) holder);
				convertView.setTag(holder);
			}
			else
 {
				holder = (VideoViewHolder) convertView.getTag();
				
			}

			// Every bind, fresh or recycled, shows the duration from the media store first; the
			// durations cache, when set, then replaces it. Without the thumbnails cache the
			// thumbnail comes only from the shared bind below. mPlaceholderBitmap is never assigned
			// here, so the cache gets null.
			((VideoViewHolder) holder).fileDuration.setText(DurationUtils.format(file.getDuration()));
			if (mVideoThumbnailsCache != null)
 {
				mVideoThumbnailsCache.loadThumbnail(holder.thumbImage, file.getPath(), mPlaceholderBitmap);
				
			}
			holder.thumbImage.setTag(Integer.valueOf(position));

			if (mVideoDurationsCache != null)
 {
				mVideoDurationsCache.loadDuration(((VideoViewHolder) holder).fileDuration, file.getPath());
				
			}
			
		}
		else if (PhoneStorageExplorerActivity.fragmentType.equals(PHOTOS))
 {
			if (convertView == null)
 {
				
				convertView = mInflater.inflate(R.layout.list_item, parent, false);
				holder = new FileViewHolder();
				setFileViewHolder(convertView, holder);
				convertView.setTag(holder);
				
			}

			else
 {
				holder = (FileViewHolder) convertView.getTag();
			}

		}
		else if (PhoneStorageExplorerActivity.fragmentType.equals(FILES))
 {
			if (convertView == null)
 {
				
				convertView = mInflater.inflate(R.layout.list_item, parent, false);
				holder = new FileViewHolder();
				setFileViewHolder(convertView, holder);
				convertView.setTag(holder);
				
			}

			else
 {
				holder = (FileViewHolder) convertView.getTag();
				
			}

		}

		// The shared bind runs for every mode and for fresh and recycled rows alike, so no field
		// keeps a previous item's value.
		holder.thumbImage.setImageBitmap(file.getImgIcon());
		holder.thumbImage.setTag(Integer.valueOf(position));
		holder.fileTitle.setText(file.getName());
		// The last-modified value is treated as milliseconds since the epoch, as the Date
		// constructor expects.
		holder.fileModifiedDate.setText(mDateFormat.format(new Date(file.getLastModified())));
		holder.fileSize.setText(SizeUtils.format(file.getLength()));
		holder.checkBox.setChecked(mCheckedPositions.get(position));
	    // Checkboxes are locked while forwarding; the flag changes only through setForwarding,
	    // which redraws the rows.
	    holder.checkBox.setEnabled(!mForwarding);
		holder.checkBox.setTag(Integer.valueOf(position));
		return convertView;

	}

	private void setFileViewHolder(View convertView, FileViewHolder holder)
 {
		holder.thumbImage = (ImageView) convertView.findViewById(R.id.imgIcon);
		holder.thumbImage.setOnClickListener(this);

		holder.fileModifiedDate = (TextView) convertView.findViewById(R.id.fileDateModified);
		holder.fileTitle = (TextView) convertView.findViewById(R.id.fileTitle);
		holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		holder.checkBox.setOnClickListener(this);
		convertView.setTag(holder);

	}

	/**
	 * Fills the shared fields and listeners first, then the duration view that only the video
	 * holder has.
	 */
	private void setVideoViewHolder(View convertView, VideoViewHolder holder)
 {
		setFileViewHolder(convertView, holder);
		holder.fileDuration = (TextView) convertView.findViewById(R.id.fileDuration);
	}

	@Override
	public void onClick(View v)
 {
        int position;
		if (v instanceof CheckBox)
 {
			position = (Integer) v.getTag();
			toggle(position);

		}
		else if (v instanceof ImageView)
 {
			// The Integer tag set in getView gives the row of the tapped thumbnail.
			position = (Integer) v.getTag();

			PhoneFiles file = getItem(position);
            String path=file.getPath();
            String type=null;

            // The MIME type comes from the current mode, not from the file: every video is sent as
            // video/mp4 and every photo as image/jpg. If no mode matches, type stays null.
            if(PhoneStorageExplorerActivity.fragmentType.equals(VIDEOS)){
                type="video/mp4";
            }
            else if(PhoneStorageExplorerActivity.fragmentType.equals(PHOTOS)){
                type="image/jpg";
            }
            else if(PhoneStorageExplorerActivity.fragmentType.equals(FILES)){
                 type="application/*";
            }
             // Either caught exception ends in the same short toast, so a failed open leaves the
             // user on the list.
             try {

                     Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                     fileIntent.setDataAndType(Uri.parse("file://" + path), type);
                     getContext().startActivity(fileIntent);

                     }
                     catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), R.string.application_not_available, Toast.LENGTH_SHORT).show();
                     }
                    catch (NullPointerException e){
                     Toast.makeText(getContext(), R.string.application_not_available, Toast.LENGTH_SHORT).show();
                    
                    }
			
		}
		

	}

	/**
	 * Clears the item's checked state before removal, if it has one. The marks on later items move
	 * up one row with them.
	 */
	@Override
	public void remove(PhoneFiles object)
 {
		// Example: with rows 0, 2 and 6 checked and row 2 removed, toggle clears 2 and notifies
		// with a count of 2. Then 6 becomes 5, leaving rows 0 and 5. The removed key is cleared
		// first because a key equal to position is not shifted and would otherwise mark the row
		// that slides into its place.
		int position = getPosition(object);
		if (mCheckedPositions.get(position))
 {
			toggle(position);
		}
		SparseBooleanArray shifted = new SparseBooleanArray();
		for (int i = 0; i < mCheckedPositions.size(); i++)
 {
			int key = mCheckedPositions.keyAt(i);
			shifted.put(key > position ? key - 1 : key, mCheckedPositions.valueAt(i));
		}
		mCheckedPositions = shifted;
		// The underlying list changes only after the marks move, so the next redraw pairs rows and
		// marks correctly.
		super.remove(object);

	}

	public interface OnSelectionChangedListener
 {
		void onSelectionChanged();
		
	}

}
