/*
 * Fixed analytics switch; every caller gets false and collects nothing.
 */
package com.mivoro.soundeffect;

/**
 * Whether the app collects analytics. It collects none, so the answer is always no.
 */
final class AnalyticsSetup {

    static boolean isEnabled() {
        return false;
    }
}
