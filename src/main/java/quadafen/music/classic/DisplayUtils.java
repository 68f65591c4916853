/*
 * Reports whether the display height is at most 500 pixels. Metrics come from an Activity's
 * default display, or otherwise from the context's resources.
 */
package quadafen.music.classic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    public static boolean isSmallScreen(Context paramContext) {
        boolean bool = true;
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        if (paramContext != null) {
            // Non-Activity contexts use resource metrics. If getResources returns null, the empty
            // DisplayMetrics stays, and its height of 0 counts as small.
            if (!(paramContext instanceof Activity)) {
                Resources res = paramContext.getResources();
                localDisplayMetrics = new DisplayMetrics();
                if (res != null) {
                    localDisplayMetrics = res.getDisplayMetrics();
                }
            } else {
                ((Activity) paramContext).getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
            }
        }
        // A null context yields false. For example, a height of 480 returns true and 800 returns
        // false.
        if ((paramContext == null) || (localDisplayMetrics == null) || (localDisplayMetrics.heightPixels > 500)) {
            bool = false;
            return bool;
        }
        return bool;
    }
}
