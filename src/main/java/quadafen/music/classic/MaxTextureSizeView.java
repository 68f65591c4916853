package quadafen.music.classic;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * An invisible view that reads the largest bitmap the canvas can draw into ImageLoader's limits
 * on its first draw, then takes itself out of its parent.
 */
final class MaxTextureSizeView extends View {

	MaxTextureSizeView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the first draw with both limits unset writes them; later draws keep those values.
		if (ImageLoader.maxTextureWidth <= 0 || ImageLoader.maxTextureHeight <= 0) {
			ImageLoader.maxTextureWidth = canvas.getMaximumBitmapWidth();
			ImageLoader.maxTextureHeight = canvas.getMaximumBitmapHeight();
		}
		// Posted rather than done at once, so the view is not taken out of the hierarchy while
		// that hierarchy is drawing.
		post(new Runnable() {
			@Override
			public void run() {
				if (getParent() instanceof ViewGroup) {
					((ViewGroup) getParent()).removeView(MaxTextureSizeView.this);
				}
			}
		});
	}
}
