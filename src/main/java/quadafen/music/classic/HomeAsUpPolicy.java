package quadafen.music.classic;

import android.app.Activity;

/**
 * Decides once whether an activity should use home-as-up and caches the answer. Later calls return
 * it without re-evaluating, whatever activity or mode they pass.
 */
public final class HomeAsUpPolicy {
    private boolean checked = false;
    private boolean upEnabled = false;

    public final boolean shouldUseHomeAsUp(Activity activity, String backMode) {
        if (!this.checked) {
            boolean useUp = false;
            // built but never logged
            String message = "shouldUseHomeAsUp called from " + activity;
            // Up is enabled for any backMode other than "none", including null, and for "none"
            // only when ShareHelper finds a parent.
            if (!"none".equals(backMode) || ShareHelper.findParent(activity) != null) {
                useUp = true;
            }
            this.upEnabled = useUp;
            this.checked = true;
        }
        return this.upEnabled;
    }
}
