/*
 * Builds the same four ordinal-indexed tables as PlayerSwitchMaps, with the same values, for
 * PlaylistMode, PlaylistStatus, PlayerState and RepeatMode. Every table is sized to its enum's
 * values().length, so a constant left unlisted reads as 0. Each assignment is wrapped in its own
 * try, so a NoSuchFieldError drops just that entry.
 */
package com.mivoro.soundeffect;

final class TrackSwitchMaps {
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
        // PlaylistStatus maps ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING to 1, 2 and 3; any
        // other status reads as 0.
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
        // PlayerState gets four entries: Preparing 1, Stopped 2, Playing 3 and Paused 4.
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
        // RepeatMode OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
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
