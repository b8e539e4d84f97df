/*
 * Builds the settings screen from an XML preference resource and attaches click and change
 * listeners to its entries. Username and number edits are stored in static fields on Hoot, and
 * then handlePrefSaved checks both. When both have values it opens SendActivity; otherwise a toast
 * names the first missing one. The "start" entry runs the same check, while other entries open a
 * web page, compose a feedback email, or set the push checkbox summaries.
 */
package com.jalvito.hoot.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.R;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.logger.Logger;

public class Preferences extends PreferenceActivity {
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Declared final so the anonymous feedback listener below can capture it.
		final String feedbackEmail = getString(R.string.feedbackEmail);
		Helper.initPush(this);
		
		Preference pref = findPreference("findOutMorePref");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				// Returning true tells the preference framework the click was consumed.
				Helper.startBrowserIntent(getApplicationContext(), "http://www.product-site.example/");
				return true;
			}
		});	
	
		pref = findPreference("start");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				boolean wasHandled = false;
				// handlePrefSaved opens SendActivity, and the click counts as handled, only when both
				// username and number have a value.
				if (handlePrefSaved())
				{
					Logger.Debug("Starting " + SendActivity.class.getCanonicalName());
					wasHandled = true;
				}
				// Returning false when a value is missing leaves the click to the framework's
				// default handling.
				return wasHandled;
			}
		});	
		
		pref = findPreference("feedback");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("plain/text");
				// EXTRA_EMAIL expects an array of addresses, hence the one-element array.
				send.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {feedbackEmail});
		        send.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback on Hoot");
		        startActivity(send);
				return true;
			}
		});	

		//PUSH PREF
		//set checkbox summary
		CheckBoxPreference pushPref = (CheckBoxPreference) findPreference("enablePush");
		pushPref.setSummaryOn("Push notifications are enabled. Make sure Hoot is enabled in Urban Airship as well");
		pushPref.setSummaryOff("Push notifications are disabled");
		
		
		//USERNAME PREF
		EditTextPreference namePref = (EditTextPreference) findPreference("clientName");
		namePref.setDefaultValue("");
		namePref.setDialogIcon(R.drawable.icon_card);
		namePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Only the static field gets the trimmed text; returning true lets the framework
				// persist newValue exactly as typed.
				Hoot.username = ((String)newValue).trim();
				Logger.Info("Set username to: " + Hoot.username);
				// Runs after the field update so the check sees the new value; its result is
				// ignored here.
				handlePrefSaved();
		        return true;
		    }
		});
		
		//USER NUMBER PREF
		EditTextPreference numberPref = (EditTextPreference) findPreference("clientNumber");
		numberPref.setDefaultValue("");
		numberPref.setDialogIcon(R.drawable.contact_32);
		numberPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Same pattern as the username listener, but the value passes through
				// Helper.cleanNumber before being stored.
				Hoot.userNumber = Helper.cleanNumber(((String)newValue));
				Logger.Info("Set number to: " + Hoot.userNumber);
				handlePrefSaved();
		        return true;
		    }
		});
		

	}//onCreate
	
	public boolean handlePrefSaved()
	{
		boolean wasHandled = false;
		// Username is tested before number, so with both missing only the username toast appears;
		// once a name is entered, the next save shows the number toast.
		if (Helper.hasValue(Hoot.username) && Helper.hasValue(Hoot.userNumber))
		{
			Logger.Debug("Auto Starting " + SendActivity.class.getCanonicalName());
			Intent sendActivityIntent = new Intent(getApplicationContext(), SendActivity.class);
			startActivity(sendActivityIntent);
			wasHandled = true;
		}
		else if (!Helper.hasValue(Hoot.username))
		{
			Toast.makeText(this,"You still need to enter a username", Toast.LENGTH_LONG).show();
		}
		else if (!Helper.hasValue(Hoot.userNumber))
		{
			Toast.makeText(this,"You still need to enter your phone number", Toast.LENGTH_LONG).show();
		}
		
		return wasHandled;
	}
		
}//class
