/*
 * Runs the widget end to end inside Robolectric and prints what the widgets show, rather than
 * asserting anything. It places two widgets and feeds a battery reading taken from system
 * properties. It then taps the first widget, applies any chosen settings through each list's
 * change listener, and leaves the settings screen so the redrawn widgets are printed. Its static
 * helpers are also used by MonoBatteryWidgetLiteTest through a static import. Widgets must be
 * placed before show or tap, because both read the views that the widget manager shadow keeps for
 * the ids it created.
 */
package com.miredex.monowidget.batterylite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host run, not a test: Robolectric plays Android's home screen and runs the widget.
 * mvn test -Dtest=HomeScreen -Dlevel=57 -Dscale=100 -Dstatus=3 -Dplacement=0 -Dbg=2 -Dcolor=1 -Dimage=2
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class HomeScreen {
    /**
     * INPUTS and KEYS are parallel: INPUTS[i] names the system property read for the preference
     * KEYS[i], so -Dbg=2 picks value "2" for key_battery_bg_color.
     */
    static final String[] INPUTS = {"placement", "bg", "color", "image"};
    static final int[] KEYS = {R.string.key_battery_placement, R.string.key_battery_bg_color,
            R.string.key_battery_widget_color, R.string.key_battery_image};

    @Test
    public void run() {
        int[] ids = placeWidgets(2);
        // Integer.getInteger falls back to 57, 100 and the discharging status when a property is
        // missing or is not an integer.
        sendBattery(Integer.getInteger("level", 57), Integer.getInteger("scale", 100),
                Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        print("Home screen", ids);

        ActivityController<MonoBatteryWidgetLitePreferenceActivity> settings = tap(ids[0]);
        for (int i = 0; i < KEYS.length; i++) {
            ListPreference list = list(settings.get(), KEYS[i]);
            String value = System.getProperty(INPUTS[i]);
            // A property that is not given leaves the list at its stored value, and that value's
            // summary is still printed.
            if (value != null) {
                pick(list, value);
            }
            System.out.println(list.getTitle() + ": " + list.getSummary());
        }
        // Only the pause is run here; the second print shows whatever the pause and the broadcasts
        // it sent changed.
        leave(settings);
        print("Home screen after the settings", ids);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Places the widgets (the provider's onUpdate) and runs the service that it asks for. */
    static int[] placeWidgets(int count) {
        int[] ids = widgets().createWidgets(MonoBatteryWidgetLite.class, R.layout.battery_layout, count);
        // onUpdate's startService is only recorded by Robolectric, so the service has to be run
        // here, or no widget gets drawn.
        runRequestedService();
        return ids;
    }

    static ServiceController<MonoBatteryWidgetLite.WidgetService> runRequestedService() {
        ServiceController<MonoBatteryWidgetLite.WidgetService> service = null;
        // Drains every recorded service start in order, which allows for several starts from one
        // onUpdate. One controller is built for the first intent and reused, so later intents
        // reach the same instance as further onStartCommand calls. The result is null when no
        // service was requested.
        for (Intent in; (in = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MonoBatteryWidgetLite.WidgetService.class, in).create();
            }
            service.withIntent(in).startCommand(0, 0);
        }
        return service;
    }

    static void sendBattery(int level, int scale, int status) {
        // Sent sticky, as Android sends battery changes, so the last reading stays available after
        // it has been delivered.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // Without this idle the receivers run later, and show would still read the old views.
        idle();
    }

    /** What a widget shows: text, text colour, battery image, background and spacer. */
    static String show(int id) {
        View view = widgets().getViewFor(id);
        TextView text = view.findViewById(R.id.BatteryTextView);
        ImageView bg = view.findViewById(R.id.BgImageBattery);
        // Example result: "57% #ffffffff batt_a_w_050 background none spacer center". %08x prints
        // the ARGB colour, so opaque white is #ffffffff. The background is named only when it is
        // visible, and the spacer is the tag of SpaceBattery's first child.
        return text.getText() + " " + String.format("#%08x", text.getCurrentTextColor())
                + " " + image(view.findViewById(R.id.BatteryImageView))
                + " background " + (bg.getVisibility() == View.VISIBLE ? image(bg) : "none")
                + " spacer " + ((ViewGroup) view.findViewById(R.id.SpaceBattery)).getChildAt(0).getTag();
    }

    static String image(ImageView view) {
        // getCreatedFromResId gives the resource the drawable was loaded from, and the entry name
        // drops the package and type, leaving for example batt_a_w_050.
        return app().getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    static void print(String title, int[] ids) {
        System.out.println(title);
        for (int id : ids) {
            System.out.println("widget " + id + ": " + show(id));
        }
    }

    /** Taps a widget and opens the screen that its tap starts. */
    static ActivityController<MonoBatteryWidgetLitePreferenceActivity> tap(int id) {
        // The click fires the intent set on the widget's views; Robolectric records the activity
        // start, and that same intent is used to build the screen.
        widgets().getViewFor(id).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        // setup takes the activity through create, start, resume and visible, so its preferences
        // exist when this returns.
        return Robolectric.buildActivity(MonoBatteryWidgetLitePreferenceActivity.class, started).setup();
    }

    @SuppressWarnings("deprecation")
    static ListPreference list(MonoBatteryWidgetLitePreferenceActivity activity, int key) {
        // The cast assumes the key belongs to a ListPreference and throws ClassCastException for
        // any other kind of preference.
        return (ListPreference) activity.findPreference(activity.getString(key));
    }

    /** Picks a value as the list's dialog does: the change listener first, then the value. */
    static void pick(ListPreference list, String value) {
        // setValue does not call the change listener itself, so it is called first, and a false
        // return keeps the old value. Every list passed in must have a listener, or this throws
        // NullPointerException.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    static void leave(ActivityController<?> settings) {
        // Only pause is called; idle then delivers the broadcasts sent while pausing.
        settings.pause();
        idle();
    }

    /** Delivers the broadcasts sent so far. */
    static void idle() {
        // Runs every task queued on the main looper, which includes receivers of broadcasts sent
        // since the last idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
