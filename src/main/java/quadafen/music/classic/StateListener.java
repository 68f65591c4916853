/*
 * Listener type with no methods; setState only checks whether one is set.
 */
package quadafen.music.classic;

public interface StateListener
{
}
