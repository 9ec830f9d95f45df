/*
 * Decides whether an activity should use home-as-up and caches the answer in useHomeAsUp on the
 * first call.
 */
package com.mivoro.soundeffect;

import android.app.Activity;

public final class HomeUpHelper {
    private boolean initialized;
    private boolean useHomeAsUp;

    public final boolean shouldUseHomeAsUp(Activity activity, String homeAsUp) {
        boolean result = false;
        // Once initialized, the stored answer is returned even for a different activity or
        // setting.
        if (!this.initialized) {
            StringBuilder sb = new StringBuilder();
            String str = "shouldUseHomeAsUp called from ";
            sb.append(str).append(activity);
            // Any setting other than "none", null included, gives true. "none" gives true only
            // when ActionBarHelper finds an action bar.
            boolean noneSetting = "none".equals(homeAsUp);
            if (!noneSetting) {
                result = true;
            } else {
                Object hasActionBar = ActionBarHelper.getActionBar(activity);
                if (hasActionBar == null) {
                    result = false;
                } else {
                    result = true;
                }
            }
            this.useHomeAsUp = result;
            this.initialized = true;
        }
        return this.useHomeAsUp;
    }
}
