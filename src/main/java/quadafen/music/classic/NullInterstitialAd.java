/*
 * AdFormat that does nothing: it is never available, has zero height, and its showAd and
 * createAdView calls both return false.
 */
package quadafen.music.classic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullInterstitialAd extends AdFormat
{
	@Override
	public final boolean showAd(Activity activity, ViewGroup adLayout, ScrollDirection scrollDirection)
	{
		return false;
	}

	@Override
	protected final boolean isAvailable()
	{
		return false;
	}

	@Override
	protected final int getAdHeight()
	{
		return 0;
	}

	@Override
	protected final boolean createAdView(Activity activity, View adLayout)
	{
		return false;
	}
}
