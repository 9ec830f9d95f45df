package com.mivoro.soundeffect;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores activities by their weighted history records and sorts them.
 */
final class TrackScoreSorter implements PlaylistListener
{
    private final Map scores;
    final IntentChooserModel context;


    private TrackScoreSorter(IntentChooserModel activity)
    {
        this.context = activity;
        scores = new HashMap();
    }

    TrackScoreSorter(IntentChooserModel activity, byte b) {

        this(activity);

    }


    /**
     * Sums the record weights per package, newest record first, each older
     * record counting 0.95 times the one before, then sorts the activities.
     * @param aActivityList the list of activities
     * @param someWeights the list of weights
     */
    @Override
    public final void onListsChanged(final List aActivityList, final List someWeights) {

        Map map = this.scores;
        // Cleared on each call so that packages from an earlier list cannot collect weight.
        map.clear();
        int i;
        int z;
        float f = 1.0F;
        final int n = aActivityList.size();
        for (i = 0; i < n; i++) {
            final WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo)aActivityList.get(i);
            weightedResolveInfo.weight = 0.0F;
            // If a package appears twice, only its last entry keeps the map slot, and earlier
            // entries stay at weight 0.
            map.put(weightedResolveInfo.resolveInfo.activityInfo.packageName, weightedResolveInfo);
        }
        // Walks from the end, so the last record counts most. Example: three weights of 1 give 1 +
        // 0.95 + 0.9025 = 2.8525.
        for (z = someWeights.size() - 1; z >= 0; z--) {
            final ActivityWeight w = (ActivityWeight)someWeights.get(z);
            final WeightedResolveInfo weightedResolveInfo2 = (WeightedResolveInfo)map.get(w.activity.getPackageName());
            if (weightedResolveInfo2 != null) {
                weightedResolveInfo2.weight += w.weight * f;
                // The factor shrinks only on records that match a listed package, so unknown
                // packages do not age the rest.
                f *= 0.95f;
            }
        }
        // Order follows the natural ordering of WeightedResolveInfo.
        Collections.sort(aActivityList);
    }
}
