package quadafen.music.classic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads a screen's background image without going past the largest texture the GPU takes.
 * The limits are 0 until MaxTextureSizeView has measured them.
 */
final class ImageLoader {
	static int maxTextureWidth;
	static int maxTextureHeight;

	static void load(ImageView view, Resources resources, int drawableResId) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the width and height, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, drawableResId, options);
		// A zero or negative size means the resource did not decode as a bitmap.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			// Not a bitmap (a shape or layer list): the view draws it as it is.
			view.setImageResource(drawableResId);
			return;
		}
		// Halves until both sides fit. A 4000x3000 image under a 2048x2048 limit gets sample size
		// 2, which gives 2000x1500. While a limit is still 0, its side is not checked.
		int sampleSize = 1;
		while ((maxTextureWidth > 0 && options.outWidth / sampleSize > maxTextureWidth)
				|| (maxTextureHeight > 0 && options.outHeight / sampleSize > maxTextureHeight)) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		final Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableResId, options);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			// When the decode gives no bitmap, the view loads the resource itself.
			view.setImageResource(drawableResId);
		}
	}
}
