/*
 * Checks the widget through HomeScreen's helpers. Placing widgets wires each tap to the settings
 * screen and starts the service, and the service draws every widget from a battery broadcast with
 * a single registered receiver. The settings screen shows default summaries and a banner at the
 * bottom, and picked values are stored. Leaving the settings, or a new reading, redraws all
 * widgets with the stored choices. The static homeKeyReceiver is shared between runs and is
 * cleared before each one; preferences are written either through a list's listener or directly by
 * store.
 */
package com.miredex.monowidget.batterylite;

import static com.miredex.monowidget.batterylite.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class MonoBatteryWidgetLiteTest {
    static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    /** Placement top, black background, black widget colour, type C. */
    static final String[] PICKED = {"0", "2", "1", "2"};

    /** Each test is a new process to Android, where no home-key receiver is registered yet. */
    @Before
    public void newProcess() {
        // A static field can keep a receiver from an earlier run in the same JVM; clearing it lets
        // onUpdate register afresh.
        MonoBatteryWidgetLite.homeKeyReceiver = null;
    }

    @Test
    public void placingWidgetsWiresTheirTapAndStartsTheService() {
        ShadowApplication host = shadowOf(app());
        int[] ids = widgets().createWidgets(MonoBatteryWidgetLite.class, R.layout.battery_layout, 2);
        assertEquals(MonoBatteryWidgetLite.WidgetService.class.getName(),
                host.getNextStartedService().getComponent().getClassName());
        for (int id : ids) {
            widgets().getViewFor(id).performClick();
            assertEquals(MonoBatteryWidgetLitePreferenceActivity.class.getName(),
                    host.getNextStartedActivity().getComponent().getClassName());
        }
        // onUpdate runs a second time; the service starts are then cleared, so that only starts
        // caused by the broadcast below are counted.
        widgets().createWidgets(MonoBatteryWidgetLite.class, R.layout.battery_layout, 1);
        host.clearStartedServices();
        // The home key sends ACTION_CLOSE_SYSTEM_DIALOGS; the receiver registered by onUpdate must
        // answer with exactly one service start.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertEquals(MonoBatteryWidgetLite.WidgetService.class.getName(),
                host.getNextStartedService().getComponent().getClassName());
        assertNull("one home-key receiver however often onUpdate runs", host.getNextStartedService());
    }

    @Test
    public void everyWidgetShowsTheBatteryWithDefaultSettings() {
        int[] ids = widgets().createWidgets(MonoBatteryWidgetLite.class, R.layout.battery_layout, 2);
        ServiceController<MonoBatteryWidgetLite.WidgetService> service = runRequestedService();
        sendBattery(57, 100, DISCHARGING);
        for (int id : ids) {
            // With default settings, 57 of 100 while discharging gives white text, the type A
            // image batt_a_w_050, no background and a centred spacer.
            assertEquals("57% #ffffffff batt_a_w_050 background none spacer center", show(id));
        }
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        assertEquals("each start replaces the registration", 1, shadowOf(app()).getReceiversForIntent(battery).size());
        service.destroy();
        // Destroying the service leaves no battery receiver registered.
        assertEquals(0, shadowOf(app()).getReceiversForIntent(battery).size());
    }

    @Test
    public void tapOpensSettingsWithDefaultSummariesAndTheBanner() {
        MonoBatteryWidgetLitePreferenceActivity settings = tap(placeWidgets(1)[0]).get();
        String[] summaries = {"Center", "No background", "White", "Type A"};
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(summaries[i], list(settings, KEYS[i]).getSummary());
        }
        ViewGroup content = settings.findViewById(android.R.id.content);
        // The banner row is the last child of the content view, with the AdView as its first
        // child. Only the vertical part of the gravity is compared, so horizontal gravity does not
        // matter.
        LinearLayout foot = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        assertTrue(foot.getChildAt(0) instanceof AdView);
        assertEquals(Gravity.BOTTOM, foot.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void pickingAValueStoresItAndShowsItsSummary() {
        // Built without a widget's intent, because the preference screen does not need one.
        MonoBatteryWidgetLitePreferenceActivity settings =
                Robolectric.buildActivity(MonoBatteryWidgetLitePreferenceActivity.class).setup().get();
        String[] summaries = {"Top", "Black", "Black", "Type C"};
        for (int i = 0; i < KEYS.length; i++) {
            pick(list(settings, KEYS[i]), PICKED[i]);
            assertEquals(summaries[i], list(settings, KEYS[i]).getSummary());
            // The raw value ("2", not "Black") is stored under the key string that the list uses.
            assertEquals(PICKED[i], PreferenceManager.getDefaultSharedPreferences(app())
                    .getString(settings.getString(KEYS[i]), null));
        }
    }

    @Test
    public void leavingSettingsRedrawsWidgetsFromTheLastReading() {
        int[] ids = placeWidgets(2);
        sendBattery(57, 100, DISCHARGING);
        ActivityController<MonoBatteryWidgetLitePreferenceActivity> settings = tap(ids[0]);
        for (int i = 0; i < KEYS.length; i++) {
            pick(list(settings.get(), KEYS[i]), PICKED[i]);
        }
        leave(settings);
        for (int id : ids) {
            // Both widgets are redrawn, though only widget 0 was tapped, from the 57% reading sent
            // earlier: black text #ff000000, image type C, black50 background and a top spacer.
            assertEquals("57% #ff000000 batt_c_b_050 background black50 spacer top", show(id));
        }
    }

    @Test
    public void chargingFullBatteryAndWhiteBackground() {
        int id = placeWidgets(1)[0];
        sendBattery(100, 100, DISCHARGING);
        assertEquals("100% #ffffffff batt_a_w_100 background none spacer center", show(id));
        // store skips the list's listener, so nothing is redrawn until the broadcast on the next
        // line.
        store(R.string.key_battery_bg_color, "1");
        sendBattery(5, 100, CHARGING);
        // While charging, the charging image replaces the level image even at 5%, and bg value "1"
        // shows white50.
        assertEquals("5% #ffffffff charging_w background white50 spacer center", show(id));
        store(R.string.key_battery_widget_color, "1");
        sendBattery(90, 100, CHARGING);
        assertEquals("90% #ff000000 charging_b background white50 spacer center", show(id));
    }

    static void store(int key, String value) {
        // commit writes synchronously, so the next broadcast already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(app().getString(key), value).commit();
    }
}
