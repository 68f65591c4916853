/*
 * Four int tables, indexed by enum ordinal, translate PlayOrder, PlaylistStatus, PlayerState and
 * RepeatMode constants into fixed case numbers starting at 1. Each table has one slot per
 * constant, so any constant not assigned keeps 0. The case number does not depend on ordinal
 * order: PlayerState.Paused maps to 4 whichever slot it occupies.
 */
package quadafen.music.classic;

final class SwitchMapHolder {

	/**
	 * Sized from values(), so new constants get a slot holding 0. SEQUENTIAL maps to 1 and SHUFFLE
	 * to 2.
	 */
	static final int[] $SwitchMap$quadafen$music$classic$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$quadafen$music$classic$PlaylistError;
	static final int[] $SwitchMap$quadafen$music$classic$PlayerState;
	static final int[] $SwitchMap$quadafen$music$classic$RepeatMode;

	static {
		// Each assignment has its own NoSuchFieldError catch, so a constant missing at run time
		// skips only its own entry and the class still loads.
		try {
			$SwitchMap$quadafen$music$classic$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError _ex) {
		}
		try {
			$SwitchMap$quadafen$music$classic$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError _ex) {
		}
		// ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to 1 to 3; every other
		// PlaylistStatus stays 0.
		$SwitchMap$quadafen$music$classic$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError _ex) {
		}
		try {
			$SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError _ex) {
		}
		try {
			$SwitchMap$quadafen$music$classic$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError _ex) {
		}
		// PlayerState maps Preparing, Stopped, Playing and Paused to 1 through 4.
		$SwitchMap$quadafen$music$classic$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError _ex) {
		}
		try {
			$SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError _ex) {
		}
		try {
			$SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError _ex) {
		}
		try {
			$SwitchMap$quadafen$music$classic$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError _ex) {
		}
		// RepeatMode maps OFF, ONE_TRACK and ALL_TRACKS to 1 through 3.
		$SwitchMap$quadafen$music$classic$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError _ex) {
		}
		try {
			$SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError _ex) {
		}
		try {
			$SwitchMap$quadafen$music$classic$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError _ex) {
		}
	}
}
