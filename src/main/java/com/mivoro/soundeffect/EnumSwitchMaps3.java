/*
 * Holds four lookup tables that map enum ordinals to small case numbers for switches over
 * PlaylistMode, PlaylistStatus, PlayerState and RepeatMode. Each table is sized to its enum's
 * values() and filled in the static initializer. Unset entries stay 0, which a switch sends to its
 * default branch.
 */
package com.mivoro.soundeffect;

// $FF: synthetic class
final class EnumSwitchMaps3 {
   static final int[] $SwitchMap$com$mivoro$soundeffect$tk = new int[PlaylistMode.values().length];
   static final int[] $SwitchMap$com$mivoro$soundeffect$tq;
   static final int[] $SwitchMap$com$mivoro$soundeffect$pc;
   static final int[] $SwitchMap$com$mivoro$soundeffect$tl;

   static {
      // Each store has its own try, so a constant missing at run time raises NoSuchFieldError for
      // that entry alone and the remaining entries still fill.
      try {
         $SwitchMap$com$mivoro$soundeffect$tk[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$mivoro$soundeffect$tk[PlaylistMode.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$com$mivoro$soundeffect$tq = new int[PlaylistStatus.values().length];
      try {
         $SwitchMap$com$mivoro$soundeffect$tq[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$mivoro$soundeffect$tq[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$mivoro$soundeffect$tq[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      // Example: PlayerState.Paused stores 4 at its ordinal, so a switch on Paused picks the case
      // this table numbers 4, while Stopped picks 2.
      $SwitchMap$com$mivoro$soundeffect$pc = new int[PlayerState.values().length];
      try {
         $SwitchMap$com$mivoro$soundeffect$pc[PlayerState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$mivoro$soundeffect$pc[PlayerState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$mivoro$soundeffect$pc[PlayerState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$mivoro$soundeffect$pc[PlayerState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
      // The tl table is indexed by RepeatMode ordinals, with OFF, ONE_TRACK and ALL_TRACKS
      // numbered 1 to 3.
      $SwitchMap$com$mivoro$soundeffect$tl = new int[RepeatMode.values().length];
      try {
         $SwitchMap$com$mivoro$soundeffect$tl[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$mivoro$soundeffect$tl[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$mivoro$soundeffect$tl[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
