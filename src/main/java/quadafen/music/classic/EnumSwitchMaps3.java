/*
 * Holds static tables that map enum constants to switch case numbers for the player's order,
 * playlist status, player state and repeat enums. Each table is indexed by a constant's ordinal
 * and holds its 1-based case number.
 */
package quadafen.music.classic;

// Lookup tables from enum ordinals to switch case labels
final class EnumSwitchMaps3
{

    /**
     * Sized from values(), so each table has one slot per constant that exists when the class
     * loads.
     */
    static final int[] $SwitchMap$quadafen$music$classic$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$quadafen$music$classic$PlaylistError;
    static final int[] $SwitchMap$quadafen$music$classic$PlayerState;
    static final int[] $SwitchMap$quadafen$music$classic$RepeatMode;

    /**
     * A constant that no longer exists throws NoSuchFieldError when it is looked up. Each
     * assignment catches that on its own, so the remaining entries are still filled and that
     * constant's slot stays 0, which matches no case.
     */
    static
    {
        try
        {
            $SwitchMap$quadafen$music$classic$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try
        {
            $SwitchMap$quadafen$music$classic$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        // This table is named after PlaylistError but is sized and indexed by PlaylistStatus:
        // ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3.
        $SwitchMap$quadafen$music$classic$PlaylistError = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try
        {
            $SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        try
        {
            $SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {}
        $SwitchMap$quadafen$music$classic$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try
        {
            $SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        try
        {
            $SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {}
        try
        {
            $SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored) {}
        $SwitchMap$quadafen$music$classic$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try
        {
            $SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        try
        {
            $SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {}
    }
}
