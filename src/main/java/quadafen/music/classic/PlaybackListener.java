/*
 * Listener type with no methods, so holding one triggers nothing.
 */
package quadafen.music.classic;

public interface PlaybackListener
{
}
