/*
 * Loads micro video thumbnails into ImageViews and keeps them in an LruCache keyed by path and
 * sized in kilobytes. getInstance stores one instance in a retained headless fragment, so the
 * cache survives activity recreation. loadThumbnail shows a cached bitmap at once; otherwise it
 * sets an AsyncDrawable that shows the loading bitmap and weakly points at a new task. Before
 * starting, it cancels the view's task for any other path. The task rereads the drawable before
 * working and before showing, so a reused view only shows its latest thumbnail. setPauseWork and
 * setExitTasksEarly are flags shared by all tasks.
 */
package com.ralvevia.dmngremote.cache;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class VideoThumbnailsCache
{
	private static final String TAG_RETAIN_FRAGMENT = "com.ralvevia.dmngremote.cache.tag.VIDEO_THUMBNAILS_CACHE";

	private LruCache<String, Bitmap> mThumbnailsCache;
	private Resources mResources;

	private final Object mPauseWorkLock = new Object();
	private boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;

	private VideoThumbnailsCache(Context context, float memoryAllowancePercentage)
	{
		mResources = context.getResources();
		// The budget is in kilobytes to match sizeOf; for example, 64 MB of heap at 0.1 gives 6554
		// KB.
		int maxItemCacheSize = Math.round(Runtime.getRuntime().maxMemory() * memoryAllowancePercentage / 1024.0F);
		mThumbnailsCache = new LruCache<String, Bitmap>(maxItemCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// A 96×96 bitmap at 4 bytes per pixel has 384 row bytes, so 384 × 96 / 1024 = 36
				// KB; a result under 1 KB is counted as 1 so no entry is free.
				int size = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				return size != 0 ? size : 1;
			}
		};
	}

	public static VideoThumbnailsCache getInstance(Context context, FragmentManager fragmentManager,
	                                               float memoryAllowancePercentage) {
		RetainFragment retainFragment = getRetainFragment(fragmentManager, TAG_RETAIN_FRAGMENT);
		VideoThumbnailsCache videoThumbnailsCache = (VideoThumbnailsCache) retainFragment.getObject();
		if (videoThumbnailsCache == null) {
			videoThumbnailsCache = new VideoThumbnailsCache(context, memoryAllowancePercentage);
			retainFragment.setObject(videoThumbnailsCache);
		}
		return videoThumbnailsCache;
	}

	private static RetainFragment getRetainFragment(FragmentManager fragmentManager, String tag) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
		}
		return retainFragment;
	}

	/**
	 * Read by both threads without the lock; while true, queued tasks skip creating thumbnails and
	 * finished tasks do not deliver results.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * While paused, tasks block before decoding; clearing the flag wakes every waiter so each
	 * rechecks it.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * A null path leaves the view untouched; the loading bitmap is only shown while a task runs.
	 */
	public void loadThumbnail(ImageView imageView, String videoPath, Bitmap loadingBitmap) {
		if (videoPath != null) {
			Bitmap bitmap = getThumbnail(videoPath);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// False means this view's task already loads the same path, so the placeholder and
				// task stay as they are.
				if (cancelRunningTask(imageView, videoPath)) {
					final LoadThumbnailTask loadThumbnailTask = new LoadThumbnailTask(imageView);
					// The drawable doubles as the placeholder and as the link from the view to its
					// task.
					final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, loadingBitmap,
							loadThumbnailTask);
					imageView.setImageDrawable(asyncDrawable);
					loadThumbnailTask.execute(videoPath);
				}
			}
		}
	}

	private class LoadThumbnailTask extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * Null until doInBackground starts, so a queued task always counts as a different path and
		 * is cancelled.
		 */
		private String videoPath;
		private final WeakReference<ImageView> mImageViewReference;

		public LoadThumbnailTask(ImageView imageView) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			videoPath = params[0];
			Bitmap bitmap = null;
			// If work is paused, wait until it is resumed
			synchronized (mPauseWorkLock) {
				// cancel(true) interrupts this wait; the swallowed exception lets the loop see
				// isCancelled and leave.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {}
				}
			}
			// Work is skipped when cancelled, exiting early, or when the view is gone or now shows
			// another task's drawable.
			if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
				bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
						MediaStore.Video.Thumbnails.MICRO_KIND);
			}
			// createVideoThumbnail returns null when it cannot decode, so nothing is cached and a
			// later load tries again.
			if (bitmap != null) {
				addThumbnail(bitmap, videoPath);
			}
			return bitmap;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled or exiting task never replaces what the view shows.
			if (isCancelled() || mExitTasksEarly) {
				bitmap = null;
			}
			ImageView attachedImageView = getAttachedImageView();
			if (bitmap != null && attachedImageView != null) {
				attachedImageView.setImageBitmap(bitmap);
			}
		}

		/**
		 * Returns the view only while its drawable is this task's AsyncDrawable; once a loaded
		 * bitmap or another placeholder is set, it returns null.
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = mImageViewReference.get();
			LoadThumbnailTask loadThumbnailTask = getLoadThumbnailTask(imageView);
			if (this == loadThumbnailTask) {
				return imageView;
			}
			return null;
		}
	}

	/**
	 * The first bitmap stored for a path wins; later ones are dropped.
	 */
	private void addThumbnail(Bitmap bitmap, String videoPath) {
		if (videoPath != null && bitmap != null) {
			if (mThumbnailsCache.get(videoPath) == null) {
				mThumbnailsCache.put(videoPath, bitmap);
			}
		}
	}

	private Bitmap getThumbnail(String videoPath) {
		return mThumbnailsCache.get(videoPath);
	}

	/**
	 * Null when the view is null, shows a plain drawable, or the task has been collected.
	 */
	private LoadThumbnailTask getLoadThumbnailTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getLoadThumbnailTask();
			}
		}
		return null;
	}

	/**
	 * True when a new task should start: none is attached, or the attached one was cancelled for a
	 * different path.
	 */
	private boolean cancelRunningTask(ImageView imageView, String videoPath) {
		LoadThumbnailTask loadThumbnailTask = getLoadThumbnailTask(imageView);

		if (loadThumbnailTask != null) {
			String loadThumbnailTaskPath = loadThumbnailTask.videoPath;
			if (loadThumbnailTaskPath == null || !loadThumbnailTaskPath.equals(videoPath)) {
				loadThumbnailTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		return true;
	}

	protected class AsyncDrawable extends BitmapDrawable
	{
		private final WeakReference<LoadThumbnailTask> mLoadThumbnailTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, LoadThumbnailTask loadThumbnailTask) {
			super(res, bitmap);
			mLoadThumbnailTaskReference = new WeakReference<LoadThumbnailTask>(loadThumbnailTask);
		}

		public LoadThumbnailTask getLoadThumbnailTask() {
			return mLoadThumbnailTaskReference.get();
		}
	}

	/**
	 * setRetainInstance keeps this fragment and the cache in mObject across activity recreation.
	 */
	public static class RetainFragment extends Fragment
	{
		private Object mObject;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		public Object getObject() {
			return mObject;
		}

		public void setObject(Object object) {
			mObject = object;
		}
	}
}
