/*
 * Binds the remote device's file entries to list rows, each with a name, modification date and
 * time, size, icon, a selection checkbox and a status balloon for forwarding. Checked rows are
 * held as a sparse map from row position to true, alongside a running count. toggle, checkAll,
 * uncheckAll and setCheckedPositions each edit or replace that map, then refresh the list and call
 * the selection listener. getView tags the checkbox and thumbnail with the row position, so
 * onClick can map a tap back to an item and either toggle it or open the file over HTTP from the
 * device. remove keeps the map in step with the rows as items leave.
 */
package com.ralvevia.dmngremote.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.activities.DmngStorageExplorerActivity;
import com.ralvevia.dmngremote.fragments.AllFilesInDmngFragment;
import com.ralvevia.dmngremote.model.objects.DmngFiles;

import java.util.List;

public class DmngFilesListAdapter extends ArrayAdapter<DmngFiles> implements View.OnClickListener
{
	/**
	 * Matched by substring against the file's type, so any type containing "image" or "video"
	 * counts as a photo or a video.
	 */
	private final static String PHOTO_TYPE = "image";
	private final static String VIDEO_TYPE = "video";

	/**
	 * Compared with the explorer's current storage selection to pick the URL path segment in
	 * onClick.
	 */
	private final static String USB_KEY_FILES = "usb";
	private final static String SD_CARD_FILES = "sdcard";

	private LayoutInflater mInflater;
	private Resources mResources;
	/**
	 * Only checked positions are stored; an absent key reads as false, so get(position) doubles as
	 * the checked test.
	 */
	private SparseBooleanArray mCheckedPositions;
	/**
	 * Kept in step with mCheckedPositions by hand rather than computed from it, so every path that
	 * edits the map also adjusts this count.
	 */
	private int mCheckedItemsCount;
	/**
	 * While true, checkboxes are disabled and rows whose status is forwarding show the progress
	 * background and balloon.
	 */
	private boolean mForwarding;
	private OnSelectionChangedListener mOnSelectionChangedListener;

	public DmngFilesListAdapter(Context context, List<DmngFiles> dmngFileList, int[] checkedItems)
 {
		super(context, R.layout.list_dmng_files, dmngFileList);
		mInflater = LayoutInflater.from(context);
		mResources = context.getResources();
		mCheckedPositions = new SparseBooleanArray();
		// A null array leaves nothing checked. Each entry adds one to the count even if repeated,
		// so entries are expected to be distinct; {0, 2} starts rows 0 and 2 checked with a count
		// of 2.
		if (checkedItems != null)
 {
			for (int i = 0; i < checkedItems.length; i++)
 {
				mCheckedPositions.put(checkedItems[i], true);
				mCheckedItemsCount++;
			}

		}

	}
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class FileViewHolder
 {
		TextView fileTitle;
		TextView fileDateModified;
		TextView fileSize;
		TextView balloon;
		ImageView thumbImage;
		CheckBox checkBox;

	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener)
 {
		mOnSelectionChangedListener = listener;

	}

	public void setForwarding(boolean forwarding)
 {
		mForwarding = forwarding;
		// Redraws every row so checkbox enabled state and balloons follow the new mode.
		this.notifyDataSetChanged();

	}
	public void toggle(int position)
 {
		// An absent key gives false, so an unchecked row becomes checked. Unchecking deletes the
		// key instead of storing false, so the map holds only checked rows.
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

		// The list is asked to redraw before the listener runs, and the listener already sees the
		// new count from getCheckedItemsCount.
		this.notifyDataSetChanged();
		if (mOnSelectionChangedListener != null)
 {
			mOnSelectionChangedListener.onSelectionChanged();

		}

	}

	public void checkAll()
 {
		mCheckedItemsCount = 0;
		// A fresh map drops any old keys, then every row from 0 to getCount()-1 is marked; with 4
		// items the count ends at 4.
		mCheckedPositions = new SparseBooleanArray();

		int checkCount = getCount();

		for (int i = 0; i < checkCount; i++)
 {
			mCheckedPositions.put(i, true);
			mCheckedItemsCount++;
		}

		this.notifyDataSetChanged();
		if (mOnSelectionChangedListener != null)
 {
			mOnSelectionChangedListener.onSelectionChanged();

		}
	}

	public void uncheckAll()
 {

		mCheckedItemsCount = 0;
		// Replacing the map rather than clearing it means an object got earlier from
		// getCheckedPositions keeps the old selection.
		mCheckedPositions = new SparseBooleanArray();
		this.notifyDataSetChanged();
		if (mOnSelectionChangedListener != null)
 {
			mOnSelectionChangedListener.onSelectionChanged();

		}
	}

	/**
	 * Checks each row index in turn, so an empty list returns true.
	 */
	public boolean areAllItemsChecked()
 {
		int checkCount = getCount();
		for (int i = 0; i < checkCount; i++)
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

	/**
	 * Returns the live map rather than a copy; changes made through it bypass mCheckedItemsCount.
	 */
	public SparseBooleanArray getCheckedPositions()
 {
		return mCheckedPositions;

	}

	public void setCheckedPositions(int[] checkedItems)
 {
		// A null array is ignored: the current selection stays and no listener is called.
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
		FileViewHolder holder;
		DmngFiles dmngfile = getItem(position);

		// A new row is inflated and its holder built once; a recycled row reuses the holder from
		// its tag, so every field below is reset on each bind to clear the previous item's state.
		if (convertView == null)
 {
			convertView = mInflater.inflate(R.layout.list_dmng_files, parent, false);
			holder = new FileViewHolder();
			setFileViewHolder(convertView, holder);
			convertView.setTag(holder);
		}
		else
 {
			holder = (FileViewHolder) convertView.getTag();

		}

		holder.thumbImage.setImageResource(dmngfile.getImgIcon());
		// The position tags let onClick find the item for a tapped thumbnail or checkbox, and they
		// are rewritten on each bind because recycled rows move between positions.
		holder.thumbImage.setTag(Integer.valueOf(position));
		holder.thumbImage.setOnClickListener(this);
		holder.fileTitle.setText(dmngfile.getName());
		holder.fileDateModified.setText(dmngfile.getYearLastModified() + " " + dmngfile.getHourLastModified());
		holder.fileSize.setText(dmngfile.getLength());
		holder.checkBox.setChecked(mCheckedPositions.get(position));
		holder.checkBox.setEnabled(!mForwarding);
		holder.checkBox.setTag(Integer.valueOf(position));
		// The progress look needs both conditions: this item is forwarding and the adapter is in
		// forwarding mode.
		if ((dmngfile.getForwardStatus() == DmngFiles.FORWARD_STATUS_FORWARDING) && (mForwarding))
 {
			convertView.setBackgroundResource(R.drawable.forward_list_item_progress_background);
			holder.balloon.setVisibility(View.VISIBLE);
			holder.balloon.setText(mResources.getString(R.string.forward_list_item_status_forwarding, dmngfile.getForwardProgress()));
			holder.balloon.setBackgroundResource(R.drawable.forward_list_item_balloon_forwarding);
			// Drawable levels run from 0 to 10000, so a percentage times 100 fills the range: 45
			// gives 4500. A progress of -1 gives a negative level, and the balloon is then hidden
			// just below.
			holder.balloon.getBackground().setLevel(dmngfile.getForwardProgress() * 100);
			if (dmngfile.getForwardProgress() == -1)
 {
				holder.balloon.setVisibility(View.INVISIBLE);
			}
		}
		else
 {
			// Resource id 0 removes the progress background a recycled row may still carry.
			convertView.setBackgroundResource(0);
			if (dmngfile.getForwardStatus() == DmngFiles.FORWARD_STATUS_SUCCESS)
 {
				holder.balloon.setVisibility(View.VISIBLE);
				holder.balloon.setText(R.string.forward_list_item_status_success);
				holder.balloon.setBackgroundResource(R.drawable.forward_list_item_balloon_success);
				holder.balloon.getBackground().setLevel(0);
			}
			else if (dmngfile.getForwardStatus() == DmngFiles.FORWARD_STATUS_ERROR)
 {
				holder.balloon.setVisibility(View.VISIBLE);
				holder.balloon.setText(R.string.forward_list_item_status_error);
				holder.balloon.setBackgroundResource(R.drawable.forward_list_item_balloon_error);
				holder.balloon.getBackground().setLevel(0);
			}
			else
 {
				holder.balloon.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;

	}

	private void setFileViewHolder(View convertView, FileViewHolder holder)
 {
		holder.thumbImage = (ImageView) convertView.findViewById(R.id.dmngImgIcon);
		holder.fileDateModified = (TextView) convertView.findViewById(R.id.dmngFileDateModified);
		holder.fileTitle = (TextView) convertView.findViewById(R.id.dmngFileTitle);
		holder.fileSize = (TextView) convertView.findViewById(R.id.dmngFileSize);
		holder.balloon = (TextView) convertView.findViewById(R.id.dmngForwardStatus);

		holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		holder.checkBox.setOnClickListener(this);
		holder.thumbImage.setOnClickListener(this);
		convertView.setTag(holder);

	}

	@Override
	public void onClick(View v)
 {
		if (v instanceof CheckBox)
 {
			// The tag is the Integer set in getView and unboxes to the row position.
			int position = (Integer) v.getTag();
			toggle(position);
		}

		// Thumbnail click opens the file from the device in an external viewer
		else if (v instanceof ImageView)
 {
			int position = (Integer) v.getTag();

			DmngFiles dmngfile = getItem(position);

			String filename = dmngfile.getName();
            String filetype=dmngfile.getType();

            // The storage kind picks the URL path segment, media for the SD card and usb for a USB
            // key. Types that are neither video nor image open nothing. The folder and file names
            // are encoded for the URL.
            if (DmngStorageExplorerActivity.sFilesToDisplay.equals(SD_CARD_FILES)){
                  if(filetype.contains(VIDEO_TYPE)){
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setDataAndType(Uri.parse("http://" + AllFilesInDmngFragment.sIpAddress + ":8888/media/" + Uri.encode(DmngStorageExplorerActivity.sDirectoryName, "/") + "/" + Uri.encode(filename)), "video/*");
                  // The chooser asks the user to pick a viewer each time, titled with the
                  // open_file_with string.
                  getContext().startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.open_file_with)));
                }
                else if (filetype.contains(PHOTO_TYPE)) {
                     Intent intent = new Intent(Intent.ACTION_VIEW);
                     intent.setDataAndType(Uri.parse("http://" + AllFilesInDmngFragment.sIpAddress + ":8888/media/" + Uri.encode(DmngStorageExplorerActivity.sDirectoryName, "/") +"/" + Uri.encode(filename)), "image/*");
                     getContext().startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.open_file_with)));
              }
            }

            else if(DmngStorageExplorerActivity.sFilesToDisplay.equals(USB_KEY_FILES)){
                     if(filetype.contains(VIDEO_TYPE)){
                         Intent intent = new Intent(Intent.ACTION_VIEW);
                         intent.setDataAndType(Uri.parse("http://" + AllFilesInDmngFragment.sIpAddress+":8888/usb/" + Uri.encode(DmngStorageExplorerActivity.sDirectoryName, "/") +"/"+ Uri.encode(filename)), "video/*");
                         getContext().startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.open_file_with)));}
                        else if(filetype.contains(PHOTO_TYPE)){
                              Intent intent = new Intent(Intent.ACTION_VIEW);
                              intent.setDataAndType(Uri.parse("http://" + AllFilesInDmngFragment.sIpAddress+":8888/usb/" + Uri.encode(DmngStorageExplorerActivity.sDirectoryName, "/") +"/" +Uri.encode(filename)), "image/*");
                              getContext().startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.open_file_with)));
                        }

            }
		}
	}

	/**
	 * Clears the item's checked state before removing it, if it has one. The marks on later items
	 * move up one row with them.
	 */
	@Override
	public void remove(DmngFiles object)
 {
		// Example: with rows 1, 3 and 5 checked and row 3 removed, toggle clears 3 and calls the
		// listener with a count of 2. Then 5 moves to 4, leaving rows 1 and 4. The removed key is
		// cleared first because a key equal to position is not shifted and would otherwise mark
		// the row that slides into its place.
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
		// The item leaves the underlying list only after the marks have moved, so the next redraw
		// pairs rows and marks correctly.
		super.remove(object);

	}

	/**
	 * Called after each selection change, once the list has been asked to redraw.
	 */
	public interface OnSelectionChangedListener
 {
		void onSelectionChanged();

	}

}
