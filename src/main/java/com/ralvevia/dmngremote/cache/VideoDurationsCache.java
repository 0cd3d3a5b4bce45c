/*
 * Keeps video durations in an LruCache keyed by path and fills TextViews with them, reading
 * missing ones on an AsyncTask through MediaMetadataRetriever. getInstance stores one instance in
 * a retained headless fragment, so the cache outlives the activity across configuration changes.
 * loadDuration shows a cached value at once; otherwise it tags the view with an AsyncTag pointing
 * at a new task, after cancelling any task on that view for another path. The task checks that tag
 * before reading and before showing, so a reused row only gets its latest result. setPauseWork and
 * setExitTasksEarly are flags shared by all tasks; a negative duration hides the view.
 */
package com.ralvevia.dmngremote.cache;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import com.ralvevia.dmngremote.format.DurationUtils;

import java.lang.ref.WeakReference;

public class VideoDurationsCache
{
	private static final String TAG_RETAIN_FRAGMENT = "com.ralvevia.dmngremote.cache.tag.VIDEO_DURATIONS_CACHE";

	private LruCache<String, Long> mDurationsCache;

	private final Object mPauseWorkLock = new Object();
	private boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;

	private VideoDurationsCache(Context context, float memoryAllowancePercentage)
	{
		// Bytes are divided into kilobytes, but sizeOf is not overridden, so each entry counts as
		// one and this is the number of paths kept; for example, 64 MB of heap at 0.1 gives
		// 6710886.4 / 1024 = 6553.6, rounded to 6554 entries.
		int maxItemCacheSize = Math.round(Runtime.getRuntime().maxMemory() * memoryAllowancePercentage / 1024.0F);
		mDurationsCache = new LruCache<String, Long>(maxItemCacheSize);
	}

	public static VideoDurationsCache getInstance(Context context, FragmentManager fragmentManager,
	                                              float memoryAllowancePercentage) {
		// The instance lives in the retained fragment, so a recreated activity gets the same cache
		// and its entries instead of a new one.
		RetainFragment retainFragment = getRetainFragment(fragmentManager, TAG_RETAIN_FRAGMENT);
		VideoDurationsCache videoDurationsCache = (VideoDurationsCache) retainFragment.getObject();
		if (videoDurationsCache == null) {
			videoDurationsCache = new VideoDurationsCache(context, memoryAllowancePercentage);
			retainFragment.setObject(videoDurationsCache);
		}
		return videoDurationsCache;
	}

	private static RetainFragment getRetainFragment(FragmentManager fragmentManager, String tag) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			// commitAllowingStateLoss lets the headless fragment be added even after the activity
			// has saved its state.
			fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
		}
		return retainFragment;
	}

	/**
	 * Read by background and UI threads without the lock; while true, tasks that have not started
	 * reading skip the read and finished tasks do not deliver results.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * While paused, tasks block before reading; clearing the flag wakes every waiting task so each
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
	 * A null path leaves the view untouched; AsyncTask.execute requires this to run on the main
	 * thread.
	 */
	public void loadDuration(TextView textView, String videoPath) {
		if (videoPath != null) {
			Long duration = getDuration(videoPath);
			if (duration != null) {
				if (duration < 0) {
					textView.setVisibility(View.INVISIBLE);
				} else {
					textView.setVisibility(View.VISIBLE);
					textView.setText(DurationUtils.format(duration));
				}
			} else {
				// A false return means the view's task already loads this path, so no duplicate
				// task is started.
				if (cancelRunningTask(textView, videoPath)) {
					final LoadDurationTask loadDurationTask = new LoadDurationTask(textView);
					final AsyncTag asyncTag = new AsyncTag(loadDurationTask);
					// The tag links the view to its newest task; getAttachedTextView compares
					// against it to detect a reused view.
					textView.setTag(asyncTag);
					loadDurationTask.execute(videoPath);
				}
			}
		}
	}

	private class LoadDurationTask extends AsyncTask<String, Void, Long>
	{
		/**
		 * Set only once doInBackground starts, so cancelRunningTask sees null for a queued task
		 * and cancels it.
		 */
		private String videoPath;
		/**
		 * Weak, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<TextView> mTextViewReference;

		public LoadDurationTask(TextView textView) {
			mTextViewReference = new WeakReference<TextView>(textView);
		}

		@Override
		protected Long doInBackground(String... params) {
			videoPath = params[0];
			// Stays -1 when the task is skipped or extraction fails; only a path that was read is
			// cached, so a skipped one is read again later.
			Long duration = -1l;
			// If work is paused, wait until it is resumed
			synchronized (mPauseWorkLock) {
				// cancel(true) interrupts this wait; the exception is swallowed and the loop then
				// sees isCancelled and exits.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {}
				}
			}
			// Skips the read when cancelled, exiting early, or when the view is gone or now
			// belongs to another task.
			if (!isCancelled() && getAttachedTextView() != null && !mExitTasksEarly) {
				final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				try {
					mediaMetadataRetriever.setDataSource(videoPath);
					// The value is in milliseconds; a null or non-numeric string makes parseLong
					// throw, which is caught and leaves -1.
					duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_DURATION));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						mediaMetadataRetriever.release();
					} catch (Exception e) {}
				}
				// A failed read is cached as -1, so later loads hide the view without reading the
				// file again.
				addDuration(duration, videoPath);
			}
			return duration;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		@Override
		protected void onPostExecute(Long duration) {
			// A cancelled or exiting task drops its result so nothing is written to the view.
			if (isCancelled() || mExitTasksEarly) {
				duration = null;
			}
			TextView attachedTextView = getAttachedTextView();
			if (duration != null && attachedTextView != null) {
				if (duration < 0) {
					attachedTextView.setVisibility(View.INVISIBLE);
				} else {
					attachedTextView.setVisibility(View.VISIBLE);
					attachedTextView.setText(DurationUtils.format(duration));
				}
			}
		}

		/**
		 * Returns the view only while its tag still points at this task: if a row bound to path A
		 * with task T1 is rebound to B with T2, T1 gets null here.
		 */
		private TextView getAttachedTextView() {
			TextView textView = mTextViewReference.get();
			LoadDurationTask loadDurationTask = getLoadDurationTask(textView);
			if (this == loadDurationTask) {
				return textView;
			}
			return null;
		}
	}

	/**
	 * Keeps the first value stored for a path; later values for the same path are ignored.
	 */
	private void addDuration(Long duration, String videoPath) {
		if (videoPath != null && duration != null) {
			if (mDurationsCache.get(videoPath) == null) {
				mDurationsCache.put(videoPath, duration);
			}
		}
	}

	private Long getDuration(String videoPath) {
		return mDurationsCache.get(videoPath);
	}

	/**
	 * Null when the view is null, its tag is not an AsyncTag, or the task has been collected.
	 */
	private LoadDurationTask getLoadDurationTask(TextView textView) {
		if (textView != null) {
			Object tag = textView.getTag();
			if (tag instanceof AsyncTag) {
				AsyncTag asyncTag = (AsyncTag) tag;
				return asyncTag.getLoadDurationTask();
			}
		}
		return null;
	}

	/**
	 * Returns true when a new task should start: none is attached, or the attached one was
	 * cancelled for a different path.
	 */
	private boolean cancelRunningTask(TextView textView, String videoPath) {
		LoadDurationTask loadDurationTask = getLoadDurationTask(textView);

		if (loadDurationTask != null) {
			String loadDurationTaskPath = loadDurationTask.videoPath;
			if (loadDurationTaskPath == null || !loadDurationTaskPath.equals(videoPath)) {
				loadDurationTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		return true;
	}

	protected class AsyncTag
	{
		private final WeakReference<LoadDurationTask> mLoadDurationTaskReference;

		public AsyncTag(LoadDurationTask loadDurationTask) {
			mLoadDurationTaskReference = new WeakReference<LoadDurationTask>(loadDurationTask);
		}

		public LoadDurationTask getLoadDurationTask() {
			return mLoadDurationTaskReference.get();
		}
	}

	/**
	 * setRetainInstance keeps this fragment and mObject across activity recreation.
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
