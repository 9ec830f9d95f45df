package com.mivoro.soundeffect;

// Ordinal lookup tables used by switch statements over the player's enums.
final class EnumSwitchMaps {
    /**
     * Sized and indexed by PlaylistMode: SEQUENTIAL maps to 1 and SHUFFLE to 2.
     */
    static final int[] $SwitchMap$com$mivoro$soundeffect$ShuffleMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$mivoro$soundeffect$PlaylistStatus;
    static final int[] $SwitchMap$com$mivoro$soundeffect$PlayerState;
    static final int[] $SwitchMap$com$mivoro$soundeffect$RepeatMode;

    static {
        // Each assignment has its own try, so a constant absent from the enum at run time throws
        // NoSuchFieldError only for its entry, which stays 0 while the rest are still filled.
        try {
            $SwitchMap$com$mivoro$soundeffect$ShuffleMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivoro$soundeffect$ShuffleMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Each array is sized to its enum's value count and starts at zero; listed constants get
        // 1, 2, 3 in order, and unlisted ones keep 0.
        $SwitchMap$com$mivoro$soundeffect$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$mivoro$soundeffect$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivoro$soundeffect$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivoro$soundeffect$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Example: Paused maps to 4, so indexing with Paused.ordinal() yields 4; a PlayerState
        // constant not listed here yields 0.
        $SwitchMap$com$mivoro$soundeffect$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$mivoro$soundeffect$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivoro$soundeffect$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivoro$soundeffect$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivoro$soundeffect$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$mivoro$soundeffect$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivoro$soundeffect$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivoro$soundeffect$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivoro$soundeffect$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
