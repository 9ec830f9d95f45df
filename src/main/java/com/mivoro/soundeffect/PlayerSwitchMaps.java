/*
 * Holds four lookup tables, each sized to one enum's values() and indexed by ordinal, which map
 * chosen constants to case numbers starting at 1. Constants that are not listed keep 0. Each store
 * sits in its own try, so if a constant is missing at run time, the NoSuchFieldError skips only
 * that entry and the rest of the table still fills.
 */
package com.mivoro.soundeffect;

final class PlayerSwitchMaps {
	/**
	 * Example: PlaylistMode.SHUFFLE maps to 2, so indexing with SHUFFLE.ordinal() yields 2, while
	 * any mode other than SEQUENTIAL or SHUFFLE yields 0.
	 */
	static final int[] $SwitchMap$com$mivoro$soundeffect$tk = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$mivoro$soundeffect$tq;
	static final int[] $SwitchMap$com$mivoro$soundeffect$pc;
	static final int[] $SwitchMap$com$mivoro$soundeffect$tl;

	static {
		try {
			$SwitchMap$com$mivoro$soundeffect$tk[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivoro$soundeffect$tk[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$mivoro$soundeffect$tq = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$mivoro$soundeffect$tq[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivoro$soundeffect$tq[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivoro$soundeffect$tq[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$mivoro$soundeffect$pc = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$mivoro$soundeffect$pc[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivoro$soundeffect$pc[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivoro$soundeffect$pc[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivoro$soundeffect$pc[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$mivoro$soundeffect$tl = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$mivoro$soundeffect$tl[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivoro$soundeffect$tl[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivoro$soundeffect$tl[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
