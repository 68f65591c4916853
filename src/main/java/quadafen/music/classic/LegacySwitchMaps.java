/*
 * Holds four lookup tables, each indexed by an enum constant's ordinal and holding a fixed case
 * number counted from 1. A switch over these numbers therefore keeps working if an enum's
 * declaration order changes. Ordinals of constants not listed keep the default 0.
 */
package quadafen.music.classic;

final class LegacySwitchMaps {
    /**
     * Sized from PlayOrder.values() in the field initializer, which runs before the static block,
     * so the array exists when the block fills it.
     */
    static final int[] $SwitchMap$quadafen$music$classic$PlaybackOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$quadafen$music$classic$PlaylistError;
    static final int[] $SwitchMap$quadafen$music$classic$PlayerState;
    static final int[] $SwitchMap$quadafen$music$classic$RepeatMode;

    LegacySwitchMaps() {
    }

    static {
        // Each entry has its own try: a constant missing at run time throws NoSuchFieldError,
        // which skips just that entry and lets the class still load.
        try {
            $SwitchMap$quadafen$music$classic$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$quadafen$music$classic$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The other three tables are allocated inside the static block, each right before its
        // entries are written.
        $SwitchMap$quadafen$music$classic$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$quadafen$music$classic$PlayerState = new int[PlayerState.values().length];
        try {
            // Example: if Preparing is declared first in PlayerState, its ordinal is 0 and index 0
            // holds 1; Paused then gets 4 wherever it sits.
            $SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$quadafen$music$classic$RepeatMode = new int[RepeatMode.values().length];
        try {
            // Constants absent from this list, if RepeatMode has any, map to 0, which matches none
            // of the numbered cases.
            $SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
