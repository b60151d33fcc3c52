/*
 * Settings screen opened by tapping the widget. It inflates the batterypref preference list, shows
 * each list's current choice as its summary, and adds a banner ad view. Each summary is set once
 * from the stored value in onCreate and again from the new value whenever the user changes it. On
 * pause it broadcasts ACTION_BATTERY_WIDGET_UPDATE so the widget's battery receiver redraws with
 * the saved settings.
 */
package com.miredex.monowidget.batterylite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * 設定画面
 *
 */
public class MonoBatteryWidgetLitePreferenceActivity extends PreferenceActivity {
    ListPreference clickActionList;
    ListPreference placementList;
    ListPreference bgColorList;
    ListPreference widgetColorList;
    ListPreference batteryImageList;

    /**
     * Every list except clickActionList needs a stored or default numeric value. A null
     * getValue() makes parseInt throw.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls, which return null for keys not yet inflated.
        // The keys come from string resources shared with the widget, so both read the same stored
        // values.
        addPreferencesFromResource(R.xml.batterypref);

        clickActionList = (ListPreference) this.findPreference(getResources().getString(R.string.key_battery_click_act));
        placementList = (ListPreference) this.findPreference(getResources().getString(R.string.key_battery_placement));
        bgColorList = (ListPreference) this.findPreference(getResources().getString(R.string.key_battery_bg_color));
        widgetColorList = (ListPreference) this.findPreference(getResources().getString(R.string.key_battery_widget_color));
        batteryImageList = (ListPreference) this.findPreference(getResources().getString(R.string.key_battery_image));


        // バナー広告の生成
        AdView adView = new AdView(this);
        // バナーサイズ
        adView.setAdSize(AdSize.SMART_BANNER);
        // 広告IDを指定(AdMobのページに記載されたID)
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // 広告読み込み
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // レイアウト設定(広告のサイズはあらかじめ決められたものを使う)
        adView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

        // 広告設置用レイアウトの取得
        LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.addView(adView);
        linearlayout.setGravity(Gravity.BOTTOM);

        // コンテント追加
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // addContentView adds the ad layout on top of the preference list instead of replacing it.
        addContentView(linearlayout,layoutParams);

        //Placement
        setPlacementSummary(Integer.parseInt(placementList.getValue()));
        // The listener runs before the new value is stored, so the summary is built from val
        // rather than getValue(). Returning true lets the store happen.
        placementList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference pref, Object val) {
                // val is the chosen entry value as a string. For example, "2" parses to 2 and
                // shows the bottom label.
                setPlacementSummary(Integer.parseInt(val.toString()));
                return true;
            }
        });
        //Background Color
        setBgColorSummary(Integer.parseInt(bgColorList.getValue()));
        bgColorList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference pref, Object val) {
                setBgColorSummary(Integer.parseInt(val.toString()));
                return true;
            }
        });
        
      //Widget Color
        setWidgetColorSummary(Integer.parseInt(widgetColorList.getValue()));
        widgetColorList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference pref, Object val) {
                setWidgetColorSummary(Integer.parseInt(val.toString()));
                return true;
            }
        });  

      //Battery Image
        setBatteryImageSummary(Integer.parseInt(batteryImageList.getValue()));
        batteryImageList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference pref, Object val) {
                setBatteryImageSummary(Integer.parseInt(val.toString()));
                return true;
            }
        });  
    }

    @Override
    public void onPause() {
        // Leaving the screen for any reason, not only closing it, pushes the new settings to the
        // widget.
        updateWidget();
        super.onPause();
    }

    private void updateWidget(){
        //ウィジット更新
        Intent intent = new Intent(MonoBatteryWidgetLite.ACTION_BATTERY_WIDGET_UPDATE);
        // The intent carries only an action. batteryReceiver gets it only while WidgetService has
        // it registered, and then redraws with the last battery values it holds.
        sendBroadcast(intent);
    }
    
    /**
     * Widget Colorのサマリ設定
     * @param color
     */
    private void setWidgetColorSummary(int color) {
    	// 0 shows the white label and any other value the black one, the same split the widget
    	// uses for text and image colors.
    	if(color ==0) {
            widgetColorList.setSummary(getResources().getString(R.string.white));
    	} else {
    		widgetColorList.setSummary(getResources().getString(R.string.black));
    	}
    }

    /**
     * 背景色のサマリ設定
     * @param color
     */
    private void setBgColorSummary(int color) {
    	// 1 and 2 show the white and black labels. 0 and any unknown value show the no-background
    	// label.
    	switch (color) {
		case 1:
            bgColorList.setSummary(getResources().getString(R.string.white));
			break;
		case 2:
            bgColorList.setSummary(getResources().getString(R.string.black));
			break;			
		case 0:
		default:
            bgColorList.setSummary(getResources().getString(R.string.no_background));
			break;
		}
    }

    /**
     * Placementのサマリ設定
     * @param placement
     */
    private void setPlacementSummary(int placement) {
    	// 0 shows top and 2 shows bottom. 1 and any other value show center.
    	switch (placement) {
		case 0:
            placementList.setSummary(getResources().getString(R.string.top));
			break;
		case 2:
            placementList.setSummary(getResources().getString(R.string.bottom));
			break;			
		case 1:
		default:
            placementList.setSummary(getResources().getString(R.string.center));
			break;
		}
    }

    /**
     * バッテリー画像のタイプ設定
     * @param type
     */
    private void setBatteryImageSummary(int type) {
    	// 1 and 2 name image types b and c, and 0 or anything else names type a. These match the
    	// widget's first BATTERY_IMAGE index.
    	switch (type) {
		case 1:
            batteryImageList.setSummary(getResources().getString(R.string.type_b));
			break;
		case 2:
            batteryImageList.setSummary(getResources().getString(R.string.type_c));
			break;			
		case 0:
		default:
            batteryImageList.setSummary(getResources().getString(R.string.type_a));
			break;
		}
    }
}
