/*
 * Static helpers for the screens' ActionBarSherlock action bar: they style it from the app theme,
 * set up its home button, and answer the shared menu items. applyActivityTheme hands off to
 * applyThemeStyle, which looks up the background in the theme's action bar style and sets it
 * again. handleMenuItem returns true only for home and About, so a screen falls back to its own
 * handling when it gets false. getActionBar is the only way in for list screens and gives null for
 * any other activity.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar: its theme, its home button, and the menu items the screens leave to it.
 * It holds only static helpers and keeps no state between calls.
 */
final class ActionBarHelper {

    /**
     * The theme the app runs with, as set in the manifest.
     */
    static int getThemeStyle(Context context) {
        // ApplicationInfo.theme is 0 when the application element names no theme, and
        // applyThemeStyle then resolves against that 0.
        return context.getApplicationInfo().theme;
    }

    /**
     * The name of the theme is the app's name; it stands in where a share text has no title.
     */
    static String getThemeName(Context context, int themeStyle) {
        return context.getString(R.string.app_name);
    }

    /**
     * The home button can be pressed when either flag is set; the up affordance shows only with
     * showUp.
     */
    static void setHomeUpEnabled(ActionBar actionBar, boolean showHomeAsUp, boolean showUp) {
        actionBar.setHomeButtonEnabled(showHomeAsUp || showUp);
        actionBar.setDisplayHomeAsUpEnabled(showUp);
    }

    /**
     * The screen already runs with the theme from its manifest entry; its action bar takes the
     * theme's action bar style.
     */
    static void applyActivityTheme(Activity activity, ActionBar actionBar, int themeStyle) {
        applyThemeStyle(actionBar, themeStyle);
    }

    /**
     * Gives the action bar the background of the theme's action bar style again, so it does not
     * keep a default one. Without an action bar nothing happens.
     */
    static void applyThemeStyle(ActionBar actionBar, int themeStyle) {
        if (actionBar == null) {
            return;
        }
        // Resolves the SherlockActionBar attributes through whatever style the theme's
        // actionBarStyle attribute points to, in the action bar's own themed context.
        TypedArray style = new ContextThemeWrapper(actionBar.getThemedContext(), themeStyle)
                .obtainStyledAttributes(null, R.styleable.SherlockActionBar, R.attr.actionBarStyle, 0);
        Drawable background = style.getDrawable(R.styleable.SherlockActionBar_background);
        // The drawable was already taken out of the array, so it stays usable after recycle.
        style.recycle();
        // With no background in the style, the action bar keeps the one it has.
        if (background != null) {
            actionBar.setBackgroundDrawable(background);
        }
    }

    /**
     * Handles the items of default_options_menu that the screens pass on: About opens the managed
     * About dialog (id 0), and home (Up) closes the screen. Any other item is left unhandled.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                return true;
            case R.id.about:
                activity.showDialog(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * The screen's action bar, or null when it has none.
     */
    static Object getActionBar(Activity activity) {
        // Only SherlockListActivity screens are recognised. The result is typed Object, so callers
        // must cast it back to ActionBar.
        if (activity instanceof SherlockListActivity) {
            return ((SherlockListActivity) activity).getSupportActionBar();
        }
        return null;
    }
}
