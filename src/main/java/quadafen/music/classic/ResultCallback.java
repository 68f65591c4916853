package quadafen.music.classic;

import java.util.List;

/**
 * Callback receiving two result lists.
 */
public interface ResultCallback
{
    /**
     * Callers pass two lists whose entries match by index.
     */
    public abstract void onResult(final List streamNames, final List streamUris);
}
