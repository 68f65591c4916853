/*
 * Keeps the chooser's list popup in step with layout passes: while the popup is open, it is
 * dismissed once the chooser view is no longer shown, and otherwise shown again.
 */
package quadafen.music.classic;

import android.view.ViewTreeObserver;

final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener 
{
	final ActivityChooserView chooserView;
	ChooserLayoutListener(final ActivityChooserView chooserView)
	{
		this.chooserView = chooserView;
	}
	
	@Override
	public void onGlobalLayout()
	{
		if (this.chooserView.isShowingPopup()) 
		{
			if (!this.chooserView.isShown()) 
			{
				this.chooserView.getListPopupWindow().dismiss();
			}
			else
			{
				// Calling show() on a popup that is already showing updates its size and position
				// to match the anchor's new layout.
				this.chooserView.getListPopupWindow().show();
				if (this.chooserView.provider != null) 
				{
					this.chooserView.provider.subUiVisibilityChanged(true);
				}
			}
		}
	}
}
