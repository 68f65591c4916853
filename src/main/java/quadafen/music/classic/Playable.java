package quadafen.music.classic;

/**
 * Something that can be played; declares no members.
 */
public interface Playable
{
}
