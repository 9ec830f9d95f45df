package com.mivoro.soundeffect;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Tracks the app's screens through their lifecycle: the screen that reported last, the step it
 * reported, and how many screens are started (none means the app is not in front). A screen is
 * held weakly, so tracking never keeps a destroyed screen alive.
 */
final class LifecycleTracker {
    private static WeakReference<Activity> lastScreen = new WeakReference<Activity>(null);
    private static String lastStep;
    private static int startedScreens;

    static void attachContent(Activity activity, LinearLayout contentLayout) {
        track(activity, "create");
    }

    static void onStart(Activity activity) {
        startedScreens++;
        track(activity, "start");
    }

    /**
     * The restart comes without its screen; it is the screen that stopped last.
     */
    static void onRestart() {
        lastStep = "restart";
    }

    static void onResume(Activity activity) {
        track(activity, "resume");
    }

    static void onPause(Activity activity) {
        track(activity, "pause");
    }

    static void onStop(Activity activity) {
        startedScreens--;
        track(activity, "stop");
    }

    static void onBackPressed(Activity activity) {
        track(activity, "back");
    }

    static void onDestroy(Activity activity) {
        track(activity, "destroy");
    }

    private static void track(Activity activity, String step) {
        lastScreen = new WeakReference<Activity>(activity);
        lastStep = step;
    }
}
