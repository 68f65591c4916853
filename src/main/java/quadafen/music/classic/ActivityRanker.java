/*
 * Ranks candidate activities by past use. onResult zeroes each candidate's weight and indexes the
 * candidates by package name in a reused map. It then walks the history list from its end
 * backward, adding each matching record's weight times a factor that shrinks by 0.95 per match.
 * Finally it sorts the candidate list in place.
 */
package quadafen.music.classic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActivityRanker implements ResultCallback
{
    final IntentActivityHistory owner;
    private final Map scores;

    private ActivityRanker(IntentActivityHistory intentactivityhistory)
    {
        owner = intentactivityhistory;
        scores = new HashMap();
    }

    ActivityRanker(IntentActivityHistory intentactivityhistory, byte byte0)
    {
        this(intentactivityhistory);
    }

    @Override
    public final void onResult(List list, List list1)
    {
        java.util.Map map = scores;
        map.clear();
        int i = list.size();
        for(int j = 0; j < i; j++)
        {
            WeightedResolveInfo weightedresolveinfo = (WeightedResolveInfo)list.get(j);
            weightedresolveinfo.weight = 0.0F;
            // Candidates that share a package name collapse to the last one put, so the earlier
            // ones keep weight 0.
            map.put(weightedresolveinfo.resolveInfo.activityInfo.packageName, weightedresolveinfo);
        }

        // Example: matches at the last three positions, each of weight 1, add 1.0, 0.95 and
        // 0.9025. Records with no candidate are skipped and do not advance the factor.
        int k = list1.size() - 1;
        float f = 1.0F;
        for(; k >= 0; k--)
        {
            ActivityWeight activityweight = (ActivityWeight)list1.get(k);
            WeightedResolveInfo weightedresolveinfo1 = (WeightedResolveInfo)map.get(activityweight.activity.getPackageName());
            if(weightedresolveinfo1 != null)
            {
                weightedresolveinfo1.weight = weightedresolveinfo1.weight + activityweight.weight * f;
                f *= 0.95F;
            }
        }

        Collections.sort(list);
    }
}
