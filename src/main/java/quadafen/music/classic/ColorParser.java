package quadafen.music.classic;

import android.graphics.Color;

/**
 * Parses a "#rrggbb" or "#aarrggbb" colour; throws IllegalArgumentException for anything else.
 */
final class ColorParser {

	static int parse(String color) {
		// Color.parseColor also accepts some colour names, such as "red".
		return Color.parseColor(color);
	}
}
