/*
 * Calls updateState and then updateViews, in that order, on the activity held by its PlayerHost.
 */
package com.mivoro.soundeffect;

final class PlayerHostRefreshRunnable implements Runnable {
    final PlayerHost host;

    PlayerHostRefreshRunnable(PlayerHost playerHost) {
        this.host = playerHost;
    }

    @Override
    public final void run() {
        this.host.activity.updateState();
        this.host.activity.updateViews();
    }
}
