/*
 * Lists documents, photos or videos found on the phone and lets the user select, rename and delete
 * them. The kind is picked by comparing the static PhoneStorageExplorerActivity.fragmentType with
 * three fixed strings. Photos and videos come from a MediaStore cursor, and documents from a
 * recursive walk of external storage; each becomes a PhoneFiles row in a PhoneFilesListAdapter.
 * Selection changes invalidate the options menu, whose prepare step switches the select, deselect,
 * delete and edit actions. After a rename or delete, a media scan broadcast is sent so MediaStore
 * follows the change on disk. The list and its checked positions are saved in the instance state
 * and restored from it.
 */
package com.ralvevia.dmngremote.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.activities.PhoneStorageExplorerActivity;
import com.ralvevia.dmngremote.adapters.PhoneFilesListAdapter;
import com.ralvevia.dmngremote.cache.VideoDurationsCache;
import com.ralvevia.dmngremote.cache.VideoThumbnailsCache;
import com.ralvevia.dmngremote.model.objects.PhoneFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Has no view of its own: the list, spinner and action buttons are looked up on the host activity,
 * so the activity layout must already contain them when onCreateView runs.
 */
public class AllFilesInPhoneFragment extends Fragment implements View.OnClickListener, PhoneFilesListAdapter.OnSelectionChangedListener {

	/*
	 * Progress spinner shown while the files list is being built.
	 */
	private ProgressBar spinner;
	private ListView filesListView;
	private PhoneFilesListAdapter mAdapter;
	/**
	 * Shared by all three browse paths; browseFiles adds to this field directly, so it must
	 * already be set before that walk starts.
	 */
	private ArrayList<PhoneFiles> filesList;
	/**
	 * Scratch column index, overwritten for each column read in the browse loops.
	 */
	private int fileColumnIndex;
	/**
	 * Set by the init...Grid methods and read by the matching browse method, so an init call must
	 * come first.
	 */
	private Cursor fileCursor;
	/**
	 * Extension split off by onEditButton and appended back to the new name by the rename dialog's
	 * OK handler.
	 */
	private String mFileExtension;
	/**
	 * Only set from saved state; otherwise stays null when it is handed to the adapter.
	 */
	private int mCheckedPositions[];

	private static final String TAG_DELETE_DIALOG_FRAGMENT = "com.ralvevia.dmngremote.tag.DELETE_DIALOG_FRAGMENT";
	private static final String KEY_CHECKED_POSITIONS = "com.ralvevia.dmngremote.key.CHECKED_POSITIONS";
	private static final String KEY_FORWARD_ITEMS = "com.ralvevia.dmngremote.key.FORWARD_ITEMS";

	/* Actions layout */
	private ImageButton selectAllItemsButton;
	private ImageButton deleteItemsButton;
	private ImageButton deselectAllItemsButton;

	private LinearLayout selectAllItemsLayout;
	private LinearLayout deleteItemsLayout;
	private LinearLayout deselectAllItemsLayout;

	/**
	 * These are compared with PhoneStorageExplorerActivity.fragmentType to choose what is listed.
	 * Any other value leaves the list empty.
	 */
	private final String VIDEOS = "videos";
	private final String PHOTOS = "photos";
	private final String FILES = "files";

	/*
	 * Caches of video thumbnails and durations handed to the adapter.
	 */
	private VideoThumbnailsCache mVideoThumbnailsCache;
	private VideoDurationsCache mVideoDurationsCache;
	/**********************************************************
	 * Initialization                                         *
	 **********************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mCheckedPositions = savedInstanceState.getIntArray(
					KEY_CHECKED_POSITIONS);
		}

		// The caches are fetched on every create, but the adapter is only given them when videos
		// are listed.
		mVideoThumbnailsCache = VideoThumbnailsCache.getInstance(getActivity(),
				getActivity().getFragmentManager(), 0.20f);
		mVideoDurationsCache = VideoDurationsCache.getInstance(getActivity(),
				getActivity().getFragmentManager(), 0.10f);
	}

	/**
	 * Must run before any browse method, because those set the visibility of filesListView.
	 */
	private void setActionsAvailable() {
		spinner = (ProgressBar) getActivity().findViewById(R.id.progressbar_spinner);

		filesListView = (ListView) getActivity().findViewById(R.id.phone_list);

		deleteItemsButton = (ImageButton) getActivity().findViewById(R.id.delete_item_button);
		selectAllItemsButton = (ImageButton) getActivity().findViewById(R.id.select_all_items_button);
		deselectAllItemsButton = (ImageButton) getActivity().findViewById(R.id.deselect_all_items_button);

		deleteItemsLayout = (LinearLayout) getActivity().findViewById(R.id.delete_item_layout);
		selectAllItemsLayout = (LinearLayout) getActivity().findViewById(R.id.select_all_items_layout);
		deselectAllItemsLayout = (LinearLayout) getActivity().findViewById(R.id.deselect_all_items_layout);

		// Each button and the layout around it share one handler in onClick, so a tap on either
		// one runs the same action.
		deleteItemsButton.setOnClickListener(this);
		selectAllItemsButton.setOnClickListener(this);
		deselectAllItemsButton.setOnClickListener(this);

		deleteItemsLayout.setOnClickListener(this);
		selectAllItemsLayout.setOnClickListener(this);
		deselectAllItemsLayout.setOnClickListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The default Fragment implementation returns null, so this fragment adds no view of its
		// own.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setActionsAvailable();

		// A fresh build runs only on first creation. If the view is recreated while the instance
		// is kept, filesList is already set and is reused as it is. If saved state exists, the
		// list comes from the bundle instead.
		if (savedInstanceState == null && filesList == null) {
			filesList = new ArrayList<PhoneFiles>();
			if (PhoneStorageExplorerActivity.fragmentType.equals(VIDEOS)) {
				initPhoneVideoGrid();
				filesList = browseVideos();
			}
			else if (PhoneStorageExplorerActivity.fragmentType.equals(PHOTOS)) {
				initPhonePhotoGrid();
				filesList = browsePhotos();
			}
			else if (PhoneStorageExplorerActivity.fragmentType.equals(FILES)) {
				// browseFiles returns this same field, so the assignment keeps the list that was
				// just filled.
				filesList = browseFiles(Environment.getExternalStorageDirectory());
			}
		} else if (savedInstanceState != null) {
			// onSaveInstanceState stores the list under KEY_FORWARD_ITEMS, without the icons.
			filesList = savedInstanceState.getParcelableArrayList(KEY_FORWARD_ITEMS);
		}

		// Restored checks are passed in here. After a restart they must still index the restored
		// list in the same order.
		mAdapter = new PhoneFilesListAdapter(getActivity(), filesList, mCheckedPositions);
		mAdapter.setOnSelectionChangedListener(this);

		if (PhoneStorageExplorerActivity.fragmentType.equals(VIDEOS)) {
			mAdapter.setVideoThumbnailsCache(mVideoThumbnailsCache);
			mAdapter.setVideoDurationsCache(mVideoDurationsCache);
		}

		filesListView.setVisibility((mAdapter.getCount() == 0) ?
				View.VISIBLE : View.GONE);
		filesListView.setVisibility((mAdapter.getCount() > 0) ?
				View.VISIBLE : View.GONE);

		filesListView.setAdapter(mAdapter);

		spinner.setVisibility(View.GONE);

		if (filesList.size() == 0) {
			Toast toast = Toast.makeText(getActivity(),
					R.string.no_files, Toast.LENGTH_LONG);
			toast.show();
		}


		// Enables the menu, then asks for it to be rebuilt now that mAdapter exists, so
		// onPrepareOptionsMenu can read the checked count.
		setHasOptionsMenu(true);

		getActivity().invalidateOptionsMenu();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list and its checks come back from here when the fragment is recreated.
		outState.putIntArray(KEY_CHECKED_POSITIONS, getCheckedPositions());
		outState.putParcelableArrayList(KEY_FORWARD_ITEMS, filesList);
	}

	/**********************************************************
	 * Photos                                         *
	 **********************************************************/

	private void initPhonePhotoGrid() {
		// Runs a collection before loading one thumbnail bitmap per row.
		System.gc();
		String[] proj = {MediaStore.Images.Media._ID, //for ids
				MediaStore.Images.Media.DATA}; //for file paths

		// managedQuery hands the cursor's lifecycle to the activity. Sorting by DATE_MODIFIED DESC
		// lists the newest images first.
		fileCursor = getActivity().managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null,
				null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
	}

	private ArrayList<PhoneFiles> browsePhotos() {
		ArrayList<PhoneFiles> filesList = new ArrayList<PhoneFiles>();
		if (fileCursor.moveToFirst()) {
			do {// list of photos path
				fileColumnIndex = fileCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String filename = fileCursor.getString(fileColumnIndex);
				File file = new File(filename);

				fileColumnIndex = fileCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				long id = fileCursor.getLong(fileColumnIndex);
				ContentResolver crThumb = getActivity().getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 1 decodes the micro thumbnail at full size.
				options.inSampleSize = 1;
				Bitmap curThumb = MediaStore.Images.Thumbnails.getThumbnail(crThumb, id, MediaStore.Images.Thumbnails.MICRO_KIND, options);

				// File.length() is 0 for a missing file as well as an empty one, so MediaStore
				// rows whose file is gone are skipped. Their thumbnail has already been fetched.
				if (file.length() != 0) {
					filesList.add(new PhoneFiles(file.getName(), file.getPath(), file.length(), file.lastModified(), curThumb));
				}
			} while (fileCursor.moveToNext());
		}
		filesListView.setVisibility(View.VISIBLE);
		return filesList;
	}

	/**********************************************************
	 * Videos                                                 *
	 **********************************************************/

	private void initPhoneVideoGrid() {
		System.gc();
		String[] proj = {MediaStore.Video.VideoColumns._ID, //for ids
				MediaStore.Video.VideoColumns.DURATION, //for durations
				MediaStore.Video.Media.DATA}; //for file paths

		// Also selects DURATION. MediaStore reports it in milliseconds, and it is stored on each
		// video row.
		fileCursor = getActivity().managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null,
				null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
	}

	private ArrayList<PhoneFiles> browseVideos() {
		ArrayList<PhoneFiles> filesList = new ArrayList<PhoneFiles>();
		if (fileCursor.moveToFirst()) {
			do {// list of videos path
				fileColumnIndex = fileCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				String filename = fileCursor.getString(fileColumnIndex);
				File file = new File(filename);

				fileColumnIndex = fileCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);
				// A null duration reads as 0.
				long duration = fileCursor.getLong(fileColumnIndex);

				fileColumnIndex = fileCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				long id = fileCursor.getLong(fileColumnIndex);
				ContentResolver crThumb = getActivity().getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND, options);

				if (file.length() != 0) {
					filesList.add(new PhoneFiles(file.getName(), file.getPath(), file.length(), duration, file.lastModified(), curThumb));
				}
			} while (fileCursor.moveToNext());
			// Unlike browsePhotos, this runs only when the cursor has at least one row.
			filesListView.setVisibility(View.VISIBLE);
		}
		return filesList;
	}

	/**********************************************************
	 * Other Files                                            *
	 **********************************************************/

	private ArrayList<PhoneFiles> browseFiles(File directory) {
		// listFiles returns null for an unreadable path or one that is not a directory, and that
		// case adds nothing.
		File listFile[] = directory.listFiles();
		String pdfPattern = ".pdf";
		String docPattern = ".doc";

		if (listFile != null) {
			for (int i = 0; i < listFile.length; i++) {
				// The ".pdf" test needs a suffix, but ".doc" may be anywhere. So "a.docx" and
				// "x.doc.txt" match, while "a.PDF" does not.
				if (listFile[i].isDirectory()) {
					// Matches found in sub-directories are added to filesList directly
					browseFiles(listFile[i]);
				} else if (listFile[i].getName().endsWith(pdfPattern) || listFile[i].getName().contains(docPattern)) {
					// The same file icon is decoded again for every matched file.
					Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
							R.drawable.ic_action_file);

					if (listFile[i].length() != 0) {
						filesList.add(new PhoneFiles(listFile[i].getName(), listFile[i].getPath(), listFile[i].length(), listFile[i].lastModified(), icon));
					}
				}
			}
		}
		filesListView.setVisibility(View.VISIBLE);
		return filesList;
	}


	/**********************************************************
	 * Interaction                                            *
	 **********************************************************/

	/**
	 * Return an array of the ListView selected item positions. The result array
	 * is ordered in the ascending order (low to high).
	 */
	private int[] getCheckedPositions() {
		int[] result;

		if (mAdapter != null) {
			ArrayList<Integer> tmp = new ArrayList<Integer>();

			// SparseBooleanArray keeps its keys in ascending order, and unchecked entries may stay
			// stored as false. For example, {2:true, 5:false, 7:true} gives [2, 7].
			SparseBooleanArray positions = mAdapter.getCheckedPositions();
			for (int i = 0; i < positions.size(); i++) {
				if (positions.valueAt(i)) {
					tmp.add(positions.keyAt(i));
				}
			}

			result = new int[tmp.size()];
			for (int i = 0; i < tmp.size(); i++) {
				result[i] = tmp.get(i);
			}

		} else {
			// With no adapter yet, nothing is checked, so the saved state gets an empty array.
			result = new int[0];
		}

		return result;
	}

	/**
	 * For "edit file" action.
	 */
	private int getSelectedItemPosition() {
		// Returns the lowest checked position. Edit is only shown with exactly one check, so that
		// is the selected row. Returns INVALID_POSITION (-1) when nothing is checked.
		if (mAdapter != null) {
			SparseBooleanArray positions = mAdapter.getCheckedPositions();
			for (int i = 0; i < positions.size(); i++) {
				if (positions.valueAt(i)) {
					return positions.keyAt(i);
				}
			}
		}

		return ListView.INVALID_POSITION;
	}

	/**
	 * OnClick action for UI views.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.delete_item_button:
			case R.id.delete_item_layout: {
				onDeleteButton();
			}
			break;
			case R.id.select_all_items_button:
			case R.id.select_all_items_layout: {
				onSelectAllButton();
			}
			break;
			case R.id.deselect_all_items_button:
			case R.id.deselect_all_items_layout: {
				onUnselectAllButton();
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// super is still called after the edit case. Other menu items reach only super.
			case R.id.edit_file: {
				onEditButton();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Listener as customized callback action for
	 * when the files list item selection
	 * status changes.
	 */
	@Override
	public void onSelectionChanged() {
		// getActivity() is null once the fragment is detached, and adapter callbacks may still
		// arrive then.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Show the select/deselect actions, enable the delete action
	 * and show the edit item depending on how many items are checked.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The edit action is assumed to be the first item of the menu.
		MenuItem editItem = menu.getItem(0);

		// A non-null adapter means onCreateView has run, so the button and layout fields are
		// already bound.
		if (mAdapter != null) {
			// For example, with 0 checked, select-all shows and delete is disabled. With 1
			// checked, deselect-all shows, delete is enabled and edit is visible. With 3 checked,
			// edit is hidden again.
			if (mAdapter.getCheckedItemsCount() == 0) {
				selectAllItemsButton.setVisibility(View.VISIBLE);
				selectAllItemsLayout.setVisibility(View.VISIBLE);
				deselectAllItemsButton.setVisibility(View.GONE);
				deselectAllItemsLayout.setVisibility(View.GONE);

				deleteItemsButton.setEnabled(false);
				deleteItemsLayout.setEnabled(false);
			} else if (mAdapter.getCheckedItemsCount() != 0) {
				deselectAllItemsButton.setVisibility(View.VISIBLE);
				deselectAllItemsLayout.setVisibility(View.VISIBLE);
				selectAllItemsButton.setVisibility(View.GONE);
				selectAllItemsLayout.setVisibility(View.GONE);

				deleteItemsButton.setEnabled(true);
				deleteItemsLayout.setEnabled(true);
			}

			if (mAdapter.getCheckedItemsCount() == 1) {
				editItem.setVisible(true);
			} else {
				editItem.setVisible(false);
			}
		}
	}

	/**
	 * Deletion is confirmed by a dialog. The checked rows are read back from this fragment only
	 * when OK is pressed.
	 */
	private void onDeleteButton() {
		(new DeleteDialogFragment()).show(getFragmentManager(),
				TAG_DELETE_DIALOG_FRAGMENT);
	}

	private void onSelectAllButton() {
		if (mAdapter != null) {
			mAdapter.checkAll();
		}
	}

	private void onUnselectAllButton() {
		if (mAdapter != null) {
			mAdapter.uncheckAll();
		}
	}

	private void onEditButton() {
		final int position = getSelectedItemPosition();

		if (position != ListView.INVALID_POSITION) {
			ContextThemeWrapper dialogContent = new ContextThemeWrapper(
					getActivity(), android.R.style.Theme_Holo_Dialog);

			final PhoneFiles phoneFiles = mAdapter.getItem(position);
			final File file = new File(phoneFiles.getPath());

			final EditText name = new EditText(dialogContent);

			/**
			 * Check if there is file extension.
			 * If there is, assign it to mFileExtension
			 * and assign file name (without extension)
			 * to the name edit view.
			 */
			String filename = file.getName();
			mFileExtension = "";
			int pos = filename.lastIndexOf('.');
			// pos > 0 keeps a leading dot as part of the name. "clip.mp4" gives the name "clip"
			// and the extension ".mp4". "a.b.c" splits off only ".c". ".nomedia" is kept whole
			// with an empty extension.
			if (pos > 0) {
				mFileExtension = filename.substring(pos, filename.length());
				filename = filename.substring(0, pos);
			}

			name.setText(filename);

			(new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK))
					.setTitle(R.string.edit_file_name_dialog_title)
					.setView(name)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Only the file's own name changes, in its own folder.
									File renamed = new File(file.getParentFile(), name.getText()
											.toString() + mFileExtension);
									// A failed rename leaves the row as it is.
									if (!file.renameTo(renamed)) {
										return;
									}

									// The row is changed in place, so its position and check state
									// stay the same.
									phoneFiles.setName(name.getText().toString() + mFileExtension);
									phoneFiles.setPath(renamed.getAbsolutePath());

									// Both paths are scanned, so MediaStore drops the old entry
									// and picks up the renamed file.
									updateMediaDataBase(file);
									updateMediaDataBase(renamed);
									mAdapter.notifyDataSetChanged();
								}
							}
					).show();
		}
	}

	private void updateMediaDataBase(File changed) {
		// API 19 and later rescan the changed file through ACTION_MEDIA_SCANNER_SCAN_FILE; older
		// versions broadcast ACTION_MEDIA_MOUNTED for the whole external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(changed);
			mediaScanIntent.setData(contentUri);
			getActivity().sendBroadcast(mediaScanIntent);
		} else {
			getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	/**************************************************
	 * Dialogs
	 *************************************************/

	public static class DeleteDialogFragment extends DialogFragment {
		/**
		 * A public static nested class, so the FragmentManager can recreate it by itself. It
		 * reaches the list fragment by looking it up at click time.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return (new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.delete_files_dialog_title)
					.setMessage(R.string.delete_files_dialog_message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									// The fragment in phone_storage_container must be this class,
									// or the cast fails.
									AllFilesInPhoneFragment fragment = (AllFilesInPhoneFragment) getActivity().getFragmentManager().findFragmentById(R.id.phone_storage_container);
									int[] positions = fragment.getCheckedPositions();
									// getCheckedPositions already returns ascending positions. The
									// sort makes the reverse loop safe however the array was
									// built. For example, with [1, 3], removing 3 first leaves
									// position 1 on the same item.
									Arrays.sort(positions);
									PhoneFiles item;
									File file;
									// Remove from the highest position down so earlier positions stay valid
									for (int i = (positions.length - 1); i >= 0; i--) {
										item = fragment.mAdapter.getItem(positions[i]);
										file = new File(item.getPath());
										// An item whose file is still there after the delete stays
										// in the list.
										if (!file.delete() && file.exists()) {
											continue;
										}
										// Reached when the delete succeeded or the file was
										// already missing. In both cases the row goes and the
										// media scan is told about the path.
										fragment.mAdapter.remove(item);
										fragment.updateMediaDataBase(file);
									}
								}
							}
					)
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
	}
}
