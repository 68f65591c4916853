package quadafen.music.classic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad format. No ad service is built into this app; NullBannerAd and NullInterstitialAd are the
 * only formats, stand-ins that show nothing.
 */
public abstract class AdFormat
{
	/**
	 * The layout handed in is where an ad would go; the boolean tells the caller whether one went
	 * in.
	 */
	public abstract boolean showAd(Activity activity, ViewGroup adLayout, ScrollDirection scrollDirection);

	protected abstract boolean isAvailable();

	protected abstract int getAdHeight();

	protected abstract boolean createAdView(Activity activity, View adLayout);
}
