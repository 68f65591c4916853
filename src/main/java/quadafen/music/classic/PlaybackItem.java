/*
 * Subtype of Playable that adds no members of its own.
 */
package quadafen.music.classic;

public interface PlaybackItem extends Playable
{

}
