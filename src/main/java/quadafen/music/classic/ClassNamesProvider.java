package quadafen.music.classic;

import android.content.Context;

/**
 * A screen that lists other screens by class name.
 */
interface ClassNamesProvider {

	/**
	 * Full class names of the screens this one lists.
	 */
	String[] getClassNamesArray(Context context);
}
