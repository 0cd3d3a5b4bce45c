/*
 * Binds device entries to list rows that show a name and a selection checkbox. Checked rows are
 * tracked as a sparse map of position to true plus a running count. Checkbox taps reach onClick
 * through the position tag set in getView, which toggles the entry, refreshes the list and
 * notifies the selection listener.
 */
package com.ralvevia.dmngremote.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.model.objects.DMNG;

import java.util.List;

public class DmngListAdapter extends ArrayAdapter<DMNG> implements View.OnClickListener
{
	private LayoutInflater mInflater;
	private SparseBooleanArray mCheckedPositions;
	private int mCheckedItemsCount;
	private OnSelectionChangedListener mOnSelectionChangedListener;

	public DmngListAdapter(Context context, List<DMNG> dmngList, int[] checkedItems)
 {
		super(context, R.layout.list_dmng, dmngList);
		mInflater = LayoutInflater.from(context);
		mCheckedPositions = new SparseBooleanArray();
		// A null array leaves nothing checked. Each entry adds one to the count even if repeated,
		// so entries are expected to be distinct.
		if (checkedItems != null)
 {
			for (int i = 0; i < checkedItems.length; i++)
 {
				mCheckedPositions.put(checkedItems[i], true);
				mCheckedItemsCount++;
			}
		}
	}
	static class DmngViewHolder
 {
		TextView dmngName;

		CheckBox dmngCheckbox;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener)
 {
		mOnSelectionChangedListener = listener;
	}
	public void toggle(int position)
 {
		// An absent key reads as false; unchecking deletes the key so the map holds only checked
		// rows.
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
		this.notifyDataSetChanged();
		if (mOnSelectionChangedListener != null)
 {
			mOnSelectionChangedListener.onSelectionChanged();
		}
	}
	public void uncheckAll()
 {
		mCheckedItemsCount = 0;
		// A fresh map replaces the old one, so an object got earlier from getCheckedPositions
		// keeps its old contents.
		mCheckedPositions = new SparseBooleanArray();
		this.notifyDataSetChanged();
		if (mOnSelectionChangedListener != null)
 {
			mOnSelectionChangedListener.onSelectionChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
 {
		DMNG dmng = getItem(position);

		DmngViewHolder dmngViewHolder = new DmngViewHolder();

		// A new row gets its views looked up once and stored in its tag; a recycled row takes its
		// holder back from the tag.
		if (convertView == null)
 {
			convertView = mInflater.inflate(R.layout.list_dmng, parent, false);
			setDmngViewHolder(convertView, dmngViewHolder);
			convertView.setTag(dmngViewHolder);
		}
		else
 {
			dmngViewHolder = (DmngViewHolder) convertView.getTag();
		}

		dmngViewHolder.dmngName.setText(dmng.getName());
		dmngViewHolder.dmngCheckbox.setChecked(mCheckedPositions.get(position));
		// Rewritten on each bind because a recycled checkbox may have shown another position.
		dmngViewHolder.dmngCheckbox.setTag(Integer.valueOf(position));
		return convertView;
	}

	@Override
	public void onClick(View v)
 {
		if (v instanceof CheckBox)
 {
			int position = (Integer) v.getTag();
			toggle(position);
		}
	}

	private void setDmngViewHolder(View convertView, DmngViewHolder dmngViewHolder)
 {
		dmngViewHolder.dmngName = (TextView) convertView.findViewById(R.id.dmng_name);
		dmngViewHolder.dmngCheckbox = (CheckBox) convertView.findViewById(R.id.dmng_checkbox);
		dmngViewHolder.dmngCheckbox.setOnClickListener(this);
		convertView.setTag(dmngViewHolder);
	}
	/**
	 * Returns the live map, whose contents change on later toggles.
	 */
	public SparseBooleanArray getCheckedPositions()
 {
		return mCheckedPositions;
	}
	public int getCheckedItemsCount()
 {
		return mCheckedItemsCount;
	}

	public interface OnSelectionChangedListener
 {
		void onSelectionChanged();
	}
}
