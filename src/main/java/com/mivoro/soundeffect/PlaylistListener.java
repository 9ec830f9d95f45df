/*
 * Callback that receives the previous and current lists together after lists change.
 */
package com.mivoro.soundeffect;

import java.util.List;

public interface PlaylistListener {
   void onListsChanged(List previous, List current);
}
