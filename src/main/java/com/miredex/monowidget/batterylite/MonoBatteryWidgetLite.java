/*
 * Draws a home-screen battery widget: a level image or charging icon, a percentage text, and
 * placement, background and color options read from the default shared preferences. Drawing
 * happens in the static batteryReceiver. It keeps the last level, scale and status between
 * broadcasts and redraws on ACTION_BATTERY_CHANGED or ACTION_BATTERY_WIDGET_UPDATE. onUpdate and
 * onReceive start WidgetService, whose start registers that receiver, and the sticky battery
 * broadcast then triggers the first full render. onUpdate also registers a receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS that routes back into onReceive and so restarts the service.
 */
package com.miredex.monowidget.batterylite;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

/**
 * 電池ウィジット
 *
 */
public class MonoBatteryWidgetLite extends AppWidgetProvider {
	/**
	 * Custom action that the settings screen broadcasts on pause. batteryReceiver listens for it
	 * and redraws with fresh preferences but the battery values it already holds.
	 */
	static final String ACTION_BATTERY_WIDGET_UPDATE = "com.miredex.monowidget.batterylite.BATTERY_UPDATE";	
	SharedPreferences sp;
	/** The home-key receiver that the last onUpdate registered, unregistered by the next one. */
	static BroadcastReceiver homeKeyReceiver;
	//画像の組み合わせ
	static final int[][][] BATTERY_IMAGE = {
		{
			{
                R.drawable.batt_a_w_000,
                R.drawable.batt_a_w_010,
                R.drawable.batt_a_w_020,
                R.drawable.batt_a_w_030,
                R.drawable.batt_a_w_040,
                R.drawable.batt_a_w_050,
                R.drawable.batt_a_w_060,
                R.drawable.batt_a_w_070,
                R.drawable.batt_a_w_080,
                R.drawable.batt_a_w_090,
                R.drawable.batt_a_w_100
            }, {
                R.drawable.batt_a_b_000,
                R.drawable.batt_a_b_010,
                R.drawable.batt_a_b_020,
                R.drawable.batt_a_b_030,
                R.drawable.batt_a_b_040,
                R.drawable.batt_a_b_050,
                R.drawable.batt_a_b_060,
                R.drawable.batt_a_b_070,
                R.drawable.batt_a_b_080,
                R.drawable.batt_a_b_090,
                R.drawable.batt_a_b_100,
            }
        }, {
            {
                R.drawable.batt_b_w_000,
                R.drawable.batt_b_w_010,
                R.drawable.batt_b_w_020,
                R.drawable.batt_b_w_030,
                R.drawable.batt_b_w_040,
                R.drawable.batt_b_w_050,
                R.drawable.batt_b_w_060,
                R.drawable.batt_b_w_070,
                R.drawable.batt_b_w_080,
                R.drawable.batt_b_w_090,
                R.drawable.batt_b_w_100
            }, {
                R.drawable.batt_b_b_000,
                R.drawable.batt_b_b_010,
                R.drawable.batt_b_b_020,
                R.drawable.batt_b_b_030,
                R.drawable.batt_b_b_040,
                R.drawable.batt_b_b_050,
                R.drawable.batt_b_b_060,
                R.drawable.batt_b_b_070,
                R.drawable.batt_b_b_080,
                R.drawable.batt_b_b_090,
                R.drawable.batt_b_b_100,
            }
        }, {
            {
                R.drawable.batt_c_w_000,
                R.drawable.batt_c_w_010,
                R.drawable.batt_c_w_020,
                R.drawable.batt_c_w_030,
                R.drawable.batt_c_w_040,
                R.drawable.batt_c_w_050,
                R.drawable.batt_c_w_060,
                R.drawable.batt_c_w_070,
                R.drawable.batt_c_w_080,
                R.drawable.batt_c_w_090,
                R.drawable.batt_c_w_100
            }, {
                R.drawable.batt_c_b_000,
                R.drawable.batt_c_b_010,
                R.drawable.batt_c_b_020,
                R.drawable.batt_c_b_030,
                R.drawable.batt_c_b_040,
                R.drawable.batt_c_b_050,
                R.drawable.batt_c_b_060,
                R.drawable.batt_c_b_070,
                R.drawable.batt_c_b_080,
                R.drawable.batt_c_b_090,
                R.drawable.batt_c_b_100,
            }	
        }
	};

	/**
	 * 電池データ更新
	 */
	private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		// These fields live as long as the static receiver. So an ACTION_BATTERY_WIDGET_UPDATE
		// that arrives before any battery broadcast draws with scale 100, level 0 and status 0,
		// which gives the 000 image and "0%".
		int scale = 100;
		int level = 0;
		int status = 0;
		SharedPreferences sp;
		
        @Override
		public void onReceive(Context c, Intent in) {
			// バッテリーの残量取得
			String ac =  in.getAction();
			// Any other action is ignored. Only ACTION_BATTERY_CHANGED carries the level, scale
			// and status extras, so the update action reuses the stored values.
			if(ac.equals(Intent.ACTION_BATTERY_CHANGED) || ac.equals(ACTION_BATTERY_WIDGET_UPDATE)) {
				if(ac.equals(Intent.ACTION_BATTERY_CHANGED)) {
	                // バッテリーの残量取得
	                level = in.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	                scale = in.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
	                status = in.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				}
	
				// Each placed instance of this provider gets a pass with the same RemoteViews
				// object. With no instances placed the id array is empty and nothing is drawn.
				ComponentName cn = new ComponentName(c,MonoBatteryWidgetLite.class);
				RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.battery_layout);
				AppWidgetManager manager = AppWidgetManager.getInstance(c);
				int[] appWidgetIds = manager.getAppWidgetIds(cn);
				for (int id : appWidgetIds){
					updateBatteryWidget(c,cn,rv,id);
				}
			}
		}
		
		/**
		 * ウィジット更新
		 * @param c
		 * @param cn
		 * @param rv
		 * @param widgetid
		 */
		private void updateBatteryWidget(Context c, ComponentName cn, RemoteViews rv, int widgetid) {
			// The settings are stored as numeric strings and parsed on each redraw, so a changed
			// setting shows at the next broadcast without restarting anything.
			AppWidgetManager awm = AppWidgetManager.getInstance(c);
			sp = PreferenceManager.getDefaultSharedPreferences(c);

			//場所
			int placement = Integer.parseInt(sp.getString(c.getResources().getString(R.string.key_battery_placement),"1"));
			
			//レイヤー
			rv.removeAllViews(R.id.SpaceBattery);
			// SpaceBattery was emptied just above, so the rendered container ends with one spacer
			// even though rv is reused across ids and broadcasts.
			RemoteViews space;
			// Placement 0 gives the top spacer, 1 (the default) the center one, and any other
			// value the bottom one.
			if(placement == 0) {
				space = new RemoteViews(c.getPackageName(), R.layout.space_top);
			} else if(placement == 1) {
				space = new RemoteViews(c.getPackageName(), R.layout.space_center);
			} else {
				space = new RemoteViews(c.getPackageName(), R.layout.space_bottom);
			}
			rv.addView(R.id.SpaceBattery, space);
			
			//背景色
			int bg_color = Integer.parseInt(sp.getString(c.getResources().getString(R.string.key_battery_bg_color),"0"));
			// Background 0 (the default) hides the image, 1 shows the white50 drawable, and any
			// other value shows black50.
			if(bg_color == 0) {
				rv.setViewVisibility(R.id.BgImageBattery, View.INVISIBLE);
			} else if(bg_color == 1) {
				rv.setViewVisibility(R.id.BgImageBattery, View.VISIBLE);
				rv.setImageViewResource(R.id.BgImageBattery, R.drawable.white50);
			} else {
				rv.setViewVisibility(R.id.BgImageBattery, View.VISIBLE);
				rv.setImageViewResource(R.id.BgImageBattery, R.drawable.black50);
			}

            //ウィジットの色
			int widget_color = Integer.parseInt(sp.getString(c.getResources().getString(R.string.key_battery_widget_color),"0"));
			
			// Color 0 (the default) means white text and the _w image row (index 0). Any other
			// value means black text and the _b row (index 1).
			if(widget_color == 0) {
				rv.setTextColor(R.id.BatteryTextView, Color.WHITE);
			} else {
				rv.setTextColor(R.id.BatteryTextView, Color.BLACK);
			}
			
			// A charging status replaces the level image with the charging icon. Every other
			// status, including the initial 0, shows a level image.
			switch (status) { 
			//充電
			case BatteryManager.BATTERY_STATUS_CHARGING:
				if(widget_color == 0) {
					rv.setImageViewResource(R.id.BatteryImageView, R.drawable.charging_w);
				} else {
					rv.setImageViewResource(R.id.BatteryImageView, R.drawable.charging_b);
				}
				break; 
			//放電
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			default:
				//画像の切り替え
				int battery_image = Integer.parseInt(sp.getString(c.getResources().getString(R.string.key_battery_image),"0"));
				if(widget_color == 0) {
					// The percent divided by ten picks one of eleven images. For example, level 57
					// at scale 100 gives 57, then index 5, the 050 image; 100% gives index 10.
					rv.setImageViewResource(R.id.BatteryImageView, BATTERY_IMAGE[battery_image][0][(level * 100 / scale)/10]);
				} else {
					rv.setImageViewResource(R.id.BatteryImageView, BATTERY_IMAGE[battery_image][1][(level * 100 / scale)/10]);
				}
				break; 
			} 
			
			
			// The text is set in the charging case too. Integer division truncates, so level 115
			// at scale 200 shows "57%".
			rv.setTextViewText(R.id.BatteryTextView, (level * 100 / scale) + "%");
			Intent intent = new Intent(c, MonoBatteryWidgetLitePreferenceActivity.class);
			// Using the widget id as the request code keeps one PendingIntent per widget.
			// FLAG_CANCEL_CURRENT replaces an earlier one that has the same code.
			PendingIntent pendingIntent = PendingIntent.getActivity(c, widgetid, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			rv.setOnClickPendingIntent(R.id.BatteryWidgetLayout, pendingIntent);
			// updateAppWidget with a ComponentName applies rv to every instance of the provider,
			// so each loop pass redraws all of them.
			awm.updateAppWidget(cn, rv);
		}
	};


	@Override
	public void onUpdate(Context c, AppWidgetManager awm, int[] appWidgetIds) {
		sp = PreferenceManager.getDefaultSharedPreferences(c);
		
		// One RemoteViews holding only the click action is reused for every id. The full drawing
		// comes later from batteryReceiver, once the service registers it.
		RemoteViews remoteViews = new RemoteViews(c.getPackageName(), R.layout.battery_layout);
		
        // クリックした時の処理設定
        for (int id : appWidgetIds) {
            Intent intent = new Intent(c, MonoBatteryWidgetLitePreferenceActivity.class);
            // Same request-code scheme as updateBatteryWidget, so both paths target the same
            // per-widget PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.BatteryWidgetLayout, pendingIntent);

            awm.updateAppWidget(id, remoteViews);

            //サービス開始
            Intent in = new Intent(c, WidgetService.class);
            // Started once per id. Each start re-registers batteryReceiver, and the sticky battery
            // broadcast redraws the widgets.
            c.startService(in);
        }
		
		super.onUpdate(c, awm, appWidgetIds);
        
      //ホームキー検知
        if(homeKeyReceiver != null) c.getApplicationContext().unregisterReceiver(homeKeyReceiver);
        // Registered on the application context because a receiver's own context may not register
        // receivers. The registration stays until the next onUpdate replaces it.
        c.getApplicationContext()
        .registerReceiver(homeKeyReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Forwards to this provider instance's onReceive. The action is
                                // not a widget action, so its only effect there is the service
                                // start.
                                MonoBatteryWidgetLite.this.onReceive(context, intent);
                            }
                        }, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}
	
    /**
     * super.onReceive dispatches the standard widget broadcasts to onUpdate and the like. After
     * that, every broadcast that reaches here, including the forwarded home-key one, starts
     * WidgetService.
     */
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
      //サービス開始
        Intent intentService = new Intent(context, WidgetService.class);
        context.startService(intentService);
    }	
	
    
    /**
     * Holds batteryReceiver's registration on the service's own context for as long as the service
     * runs.
     */
    public static class WidgetService extends Service{
        /**
         * Set once this service has registered batteryReceiver, so onStart and onDestroy
         * unregister only what was registered.
         */
        boolean registered;

        @Override
        public void onStart(Intent i, int startId) {
            // 電池状態の変化と更新要求を受信
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(ACTION_BATTERY_WIDGET_UPDATE);
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
            // at once and triggers a full render. Each start replaces the previous registration.
            if(registered) unregisterReceiver(batteryReceiver);
            registerReceiver(batteryReceiver, filter);            
            registered = true;
        }

        @Override
        public void onDestroy() {
            // Unregisters so the receiver is not left attached to a destroyed service.
            if(registered) unregisterReceiver(batteryReceiver);
            super.onDestroy();
        }

        /**
         * Returns null because the service is only started, never bound.
         */
        public IBinder onBind(Intent in){
            return null;
        }

    }    

}
