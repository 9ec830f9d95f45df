/*
 * Shared host for the job tests: launch finds a screen's launcher activity by its class name and
 * brings it to resumed, and pump runs every service the app started, with queued main-looper work,
 * until nothing is left. Services are kept one per class in services and created on demand by
 * service, so a test and pump reach the same AudioService or manager instance; launch destroys and
 * clears them first, so each launch starts fresh. The MediaPlayer shadow is told that every source
 * lasts SOUND_MS, which tests use to play a sound to its end by idling that long.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test host helpers: start a screen from its launcher entry, read its rows. */
final class Screens {

    /**
     * Length in milliseconds of every sound, as supplyMediaInfo gives it.
     */
    static final int SOUND_MS = 400;

    /** Every screen in the build; the job tests run over each. */
    static final String[] ALL = {
        "Audio103498",
        "Audio103499",
        "Audio103503",
        "Audio103506",
        "Audio103507",
        "Audio103504",
        "Audio103505",
        "Audio103508",
        "Audio103509",
        "Audio103510",
        "Audio103511",
        "Audio103512",
        "Audio103513",
        "Audio103514",
        "Audio103515",
        "Audio103516",
        "Audio103517",
        "Audio103518",
        "Audio103520",
        "Audio103521",
        "Audio103522",
    };

    /** The services the host runs, one instance per class, as Android would. */
    static final Map<Class<?>, Service> services = new HashMap<>();

    /**
     * Only static helpers; no instances.
     */
    private Screens() {
    }

    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        // One left from an earlier test belongs to that test's app.
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            // create runs the service's onCreate; the instance is stored so later calls and pump
            // get it again.
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Delivers every intent the app started to its service (an IntentService handles it at once,
     * as its worker would) and lets the main looper run, until nothing is left.
     */
    static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs already posted work first, since it may start services.
        ShadowLooper.idleMainLooper();
        // getNextStartedService removes each intent it returns; the loop asks again after each
        // one, because handling an intent can start more.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection, on the test thread
                // and in start order.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services get their start command with no flags and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Lets broadcasts and posts from this intent run before the next one.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The host's MediaPlayer knows every data source as a sound of SOUND_MS. */
    static void supplyMediaInfo() {
        // Duration SOUND_MS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
    }

    /** Starts the screen the way its launcher entry does and brings it to the resumed state. */
    static Activity launch(String screen) throws Exception {
        return launch(screen, null);
    }

    /** As launch(screen), recreating the screen from the state it saved (null: a first start). */
    static Activity launch(String screen, Bundle savedState) throws Exception {
        // Reinstalled at every launch, so a test that set another duration does not carry it into
        // the next launch.
        supplyMediaInfo();
        // Only services of the current app are destroyed; ones from an earlier test's app are just
        // dropped by the clear.
        for (Service old : services.values()) {
            if (old.getApplication() == RuntimeEnvironment.getApplication()) {
                old.onDestroy();
            }
        }
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to AudioService returns the binder of the instance service() holds, so the
        // screen and the test talk to the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        // Launcher activities of this package only.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name needs the whole class name, so "Audio10349" would not
            // match "Audio103498".
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName,
                        info.activityInfo.name);
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                // setup runs the activity up to resumed and visible; with a bundle it restores
                // from that saved state.
                Activity activity = (savedState == null ? controller.setup() : controller.setup(savedState)).get();
                // Services the screen started on launch have run before the test acts.
                pump();
                return activity;
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    /** The texts each row of the list shows, joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // No adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder text = new StringBuilder();
            // A null convert view makes the adapter build a fresh row.
            collect(adapter.getView(i, null, list), text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Non-empty texts are joined in tree order, e.g. "Bell" then "Short" gives "Bell |
            // Short".
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first, in their order in the group.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
