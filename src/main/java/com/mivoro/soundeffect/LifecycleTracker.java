/*
 * Static hooks that the screens call at each lifecycle step, passing their activity. Every body is
 * empty, so the calls have no effect, the order of the calls does not matter, and the content
 * layout handed to attachContent is left unchanged.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app builder's lifecycle host (ads and usage tracking, which are not part of
 * this app): the screens report each lifecycle step and hand over their content layout, and
 * nothing is done with them.
 */
final class LifecycleTracker {

    static void attachContent(Activity activity, LinearLayout contentLayout) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }
}
