package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A concrete implementation that loads an intent and exposes operations to
 * query the activities that can handle it and choose a default activity for
 * the intent.
 */
class IntentChooserModel extends DataSetObservable {
	final static String TAG = IntentChooserModel.class.getSimpleName();

	private final static Object sLock = new Object();
	/**
	 * A single thread runs history reads and writes in submission order.
	 */
	private final static Executor sExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Models are keyed by the name exactly as passed and guarded by sLock, giving one model per
	 * name.
	 */
	private final static Map sRegistries = new HashMap();

	final Context mContext;

	final String mHistoryFile;

	final Object mInstanceLock = new Object();

	private final List mActivities = new ArrayList();

	private Intent mIntent;

	private ChooserGuard mListener;

	final List mHistory = new ArrayList();

	private PlaylistListener mSorter = new TrackScoreSorter(this, (byte) 0);

	/**
	 * History holds at most 50 records; trimHistory drops the oldest beyond that.
	 */
	private int mHistorySize = 50;

	private boolean mCanReadHistory = true;

	private boolean mReadHistoryStarted = false;

	/**
	 * This starts true, so the first getInstance schedules a read.
	 */
	boolean mHistoryChanged = true;

	final Handler mHandler = new Handler();

	private IntentChooserModel(Context context, String pl) {
		// The application context is kept because the static registry outlives any activity.
		mContext = context.getApplicationContext();
		// Example: "history" becomes "history.xml" and "a.xml" is kept; an empty or null name
		// disables file reads and writes.
		if (TextUtils.isEmpty(pl) || pl.endsWith(".xml")) {
			mHistoryFile = pl;
		} else {
			mHistoryFile = pl + ".xml";
		}
	}

	/**
	 * Gets the data model backed by the contents of the provided file with
	 * historical data. Note that only one data model backed by the same file
	 * can exist at any given time.
	 * 
	 * @param context
	 *            Context for loading resources.
	 * @param pl
	 *            The history data file name.
	 * @return The model.
	 */
	public static IntentChooserModel getInstance(Context context, String pl) {
		synchronized (sLock) {
			// The key is pl as given, so "h" and "h.xml" give two models on the same file.
			IntentChooserModel dataModel = (IntentChooserModel) sRegistries
					.get(pl);
			if (dataModel == null) {
				dataModel = new IntentChooserModel(context, pl);
				sRegistries.put(pl, dataModel);
			}
			// Start reading the history asynchronously.
			synchronized (dataModel.mInstanceLock) {
				// A read is scheduled only when allowed and history changed; mCanReadHistory stays
				// false until a persist is scheduled.
				if (dataModel.mCanReadHistory && dataModel.mHistoryChanged) {
					dataModel.mCanReadHistory = false;
					dataModel.mReadHistoryStarted = true;
					if (!TextUtils.isEmpty(dataModel.mHistoryFile)) {
						sExecutor.execute(new PlayerHost(dataModel, (byte) 0));
					}
				}
			}
			return dataModel;
		}
	}

	private boolean addHistoricalRecord(ActivityWeight activityWeight) {
		synchronized (mInstanceLock) {
			boolean added = mHistory.add(activityWeight);
			// ArrayList.add always returns true, so every record is kept, trimmed and persisted.
			if (added) {
				mHistoryChanged = true;
				trimHistory();
				// Persist the history asynchronously.
				synchronized (mInstanceLock) {
					// getInstance must have started a read on this model first, or adding throws.
					if (!mReadHistoryStarted) {
						throw new IllegalStateException(
								"No preceding call to #readHistoricalData");
					}
					// Scheduling a persist clears the changed flag and lets the next getInstance
					// read again.
					if (mHistoryChanged) {
						mHistoryChanged = false;
						mCanReadHistory = true;
						if (!TextUtils.isEmpty(mHistoryFile)) {
							sExecutor.execute(new PersistHistoryTask(this, (byte) 0));
						}
					}
				}
				sortActivities();
			}
			return added;
		}
	}

	final void sortActivities() {
		synchronized (mInstanceLock) {
			// With no activities nothing is sorted and observers are not notified.
			if (mSorter != null && !mActivities.isEmpty()) {
				mSorter.onListsChanged(mActivities,
						Collections.unmodifiableList(mHistory));
				notifyChanged();
			}
		}
	}

	/**
	 * This is not synchronized itself; addHistoricalRecord calls it under mInstanceLock.
	 */
	final void trimHistory() {
		List history = mHistory;
		int totalHistorySize = history.size();
		// Example: 53 records with a cap of 50 remove the 3 oldest from the front.
		int recordsToPruneCount = totalHistorySize - mHistorySize;
		if (recordsToPruneCount > 0) {
			mHistoryChanged = true;
			for (int i = 0; i < recordsToPruneCount; i++) {
				history.remove(0);
			}
		}
	}

	/**
	 * Gets the number of activities that can handle the intent.
	 * 
	 * @return The activity count.
	 * 
	 * @see #getActivity(int)
	 * @see #getActivityIndex(ResolveInfo)
	 * @see #setIntent(Intent)
	 */
	public int getActivityCount() {
		synchronized (mInstanceLock) {
			return mActivities.size();
		}
	}

	/**
	 * Gets an activity at a given index.
	 * 
	 * @param index
	 *            The activity index.
	 * @return The activity {@link ResolveInfo}.
	 * 
	 * @see #getActivityIndex(ResolveInfo)
	 * @see #getActivityCount()
	 * @see #setIntent(Intent)
	 */
	public ResolveInfo getActivity(int index) {
		synchronized (mInstanceLock) {
			// An index outside 0..count-1 throws IndexOutOfBoundsException.
			return ((WeightedResolveInfo) mActivities.get(index)).resolveInfo;
		}
	}

	/**
	 * Gets the index of a the given activity.
	 * 
	 * @param activity
	 *            The activity.
	 * @return The index if found, -1 otherwise.
	 * 
	 * @see #getActivity(int)
	 * @see #getActivityCount()
	 * @see #setIntent(Intent)
	 */
	public int getActivityIndex(ResolveInfo activity) {
		List activities = mActivities;
		int activityCount = activities.size();
		for (int i = 0; i < activityCount; i++) {
			WeightedResolveInfo currentActivity = (WeightedResolveInfo) activities
					.get(i);
			// Matching is by identity, so only the same ResolveInfo object is found, not an equal
			// one.
			if (currentActivity.resolveInfo == activity) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the intent for which to choose an activity.
	 * 
	 * @param intent
	 *            The intent.
	 * 
	 * @see #getActivity(int)
	 * @see #getActivityCount()
	 * @see #getActivityIndex(ResolveInfo)
	 */
	public void setIntent(Intent intent) {
		synchronized (mInstanceLock) {
			// Setting the same instance again keeps the list and sends no notification.
			if (mIntent == intent) {
				return;
			}
			mIntent = intent;
			mActivities.clear();
			if (mIntent != null) {

				// Get all activities that can handle the intent
				List resolveInfos = mContext.getPackageManager()
						.queryIntentActivities(mIntent, 0);
				int resolveInfoCount = resolveInfos.size();
				for (int i = 0; i < resolveInfoCount; i++) {
					ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get(i);
					WeightedResolveInfo weightedResolveInfo = new WeightedResolveInfo(
							this, resolveInfo);
					mActivities.add(weightedResolveInfo);
				}

				// An intent no activity handles leaves the list empty, and sortActivities then
				// sends no notification.
				sortActivities();
			} else {
				// A null intent empties the list and always notifies observers.
				notifyChanged();
			}
		}
	}

	/**
	 * Sets the listener to be called before an activity is about to be chosen
	 * and take over
	 * 
	 * @param listener
	 *            The listener, or null to remove it.
	 */
	public void setOnChooseActivityListener(ChooserGuard listener) {
		mListener = listener;
	}

	/**
	 * Chooses an activity to handle the current intent.
	 * <p>
	 * <strong>Note:</strong> Calling this method would add a historical record
	 * in the {@link IntentChooserModel}.
	 * </p>
	 * 
	 * @param index
	 *            The index of the activity to choose.
	 * @return The intent for the chosen activity, or null if the listener
	 *         handled it.
	 * 
	 * @see #setIntent(Intent)
	 */
	public Intent chooseActivity(int index) {
		// Find the activity.
		WeightedResolveInfo chosenActivity = (WeightedResolveInfo) mActivities
				.get(index);

		ComponentName component = new ComponentName(
				chosenActivity.resolveInfo.activityInfo.packageName,
				chosenActivity.resolveInfo.activityInfo.name);

		// Create a chooser intent with the provided intent.
		Intent choiceIntent = new Intent(mIntent);
		choiceIntent.setComponent(component);

		if (mListener != null) {
			new Intent(choiceIntent);
			// If the listener returns true, no history record is added.
			if (mListener.onChooseActivity()) {
				// the listener handled it
				return null;
			}
		}

		// Each choice adds a record of weight 1.0.
		ActivityWeight record = new ActivityWeight(component,
				System.currentTimeMillis(), 1.0f);
		addHistoricalRecord(record);
		return choiceIntent;
	}

	/**
	 * Gets the default activity, The default activity is defined as the one
	 * with highest rank.
	 * 
	 * @return The default activity {@link ResolveInfo}.
	 * 
	 * @see #setDefaultActivity(int)
	 */
	public ResolveInfo getDefaultActivity() {
		// Returns null when no activity handles the intent.
		synchronized (mInstanceLock) {
			if (!mActivities.isEmpty()) {
				return ((WeightedResolveInfo) mActivities.get(0)).resolveInfo;
			}
		}
		return null;
	}

	/**
	 * Sets the default activity. The default activity is set by adding a
	 * historical record with weight high enough to be the top ranked activity.
	 * 
	 * @param index
	 *            The index of the default activity to set.
	 * 
	 * @see #getDefaultActivity()
	 */
	public void setDefaultActivity(int index) {
		// Find the activity.
		WeightedResolveInfo newDefaultActivity = (WeightedResolveInfo) mActivities
				.get(index);
		// Index 0 is the top-ranked, current default entry.
		WeightedResolveInfo oldDefaultActivity = (WeightedResolveInfo) mActivities
				.get(0);

		float weight;

		if (oldDefaultActivity != null) {
			// Add a record with weight enough to boost the chosen at the top.
			weight = oldDefaultActivity.weight - newDefaultActivity.weight + 5;
		} else {
			weight = 1.0f;
		}

		ComponentName defaultName = new ComponentName(
				newDefaultActivity.resolveInfo.activityInfo.packageName,
				newDefaultActivity.resolveInfo.activityInfo.name);

		ActivityWeight historicalRecord = new ActivityWeight(defaultName,
				System.currentTimeMillis(), weight);

		addHistoricalRecord(historicalRecord);
	}
}
