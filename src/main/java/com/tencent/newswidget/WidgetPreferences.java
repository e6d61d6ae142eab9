/*
 * Edits the "NewsWidget" shared preferences that the widget reads for "update_period", and keeps
 * the period's summary showing the label of the chosen entry while the screen is visible. It also
 * returns RESULT_OK with the widget id taken from the launching intent, so it can serve as a
 * widget configuration step.
 */
package com.tencent.newswidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;

public class WidgetPreferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * For a list preference, returns the label whose value matches the current value; for a text
	 * preference, its text; anything else, or any exception, gives an empty string.
	 */
	String summaryOf(Preference pref) {
		String summary = "";
		try {
			if (pref instanceof ListPreference) {
				String value = ((ListPreference) pref).getValue();
				CharSequence[] entries = ((ListPreference) pref).getEntries();
				CharSequence[] entryValues = ((ListPreference) pref)
						.getEntryValues();
				for (int i = 0; i < entryValues.length; i++)
					if (value.equals(entryValues[i]))
						return (String) entries[i];

			} else if (pref instanceof EditTextPreference) {
				summary = ((EditTextPreference) pref).getText();
			}
		} catch (Exception e) {
		}
		return summary;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.getWindow().setLayout(1280, 1280);

		// Must match the name NewsWidget reads, or choices here would not affect refresh timing.
		getPreferenceManager().setSharedPreferencesName("NewsWidget");
		addPreferencesFromResource(R.xml.pref);

		ListPreference pref = (ListPreference) findPreference("update_period");
		pref.setSummary("当前更新时间为：" + summaryOf(pref));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The result is set in onCreate, so leaving the screen by any route reports OK.
		setResult(RESULT_OK, resultValue);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume: changes are only watched while the screen is in front.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		if (key.equals("update_period")) {
			ListPreference updateListPref = (ListPreference) findPreference("update_period");
			updateListPref.setSummary("当前更新时间为：" + summaryOf(updateListPref));
		}
	}
}
