/*
 * Settings screen built from the prefs resource. It fills the TTS engine list from the array
 * passed in the launching intent and the language list from a fixed set of locales. It also wires
 * a reset entry and a link to the system TTS settings. A toast warns when the engine list is
 * missing or its first entry is "default". The reset handler clears all default shared preferences
 * and rebuilds the screen, then runs the same setup again so the lists and listeners come back.
 */
package net.drasalin.clipboardspeakerfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrefActivity extends PreferenceActivity {
	 //show a list of tts name
	String[] mTtsPackValue = null;
	String[] mTtsLangValue = null;
	String[] mTtsLangName = null;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  addPreferencesFromResource(R.layout.prefs);
	  
	  Intent intent = getIntent();
	  if (mTtsPackValue == null) 
	  {
		  mTtsPackValue = intent.getStringArrayExtra("TtsPackValue");
	  }
	  
	  if (mTtsPackValue != null)
	  {
		  setTtsPackageListPreferenceData(mTtsPackValue);
	  }
	  
	  // && binds tighter than ||, so this reads as (non-null and first entry "default") or null; a
	  // non-null array must not be empty.
	  if (mTtsPackValue != null && mTtsPackValue[0].compareToIgnoreCase("default")==0 || mTtsPackValue == null)
	  {
		  Toast toast = Toast.makeText(getBaseContext(), "Failed to retrieve correct TTS engine list. Restart the APP should help .", Toast.LENGTH_LONG);
		  toast.show();
	  }
	  SetDefaultButton();
	 }
	 void SetDefaultButton()
	 {
		 // Rebuilding is needed because the screen's widgets still show the old values after the
		 // clear. The new Preference objects have no listeners, so SetDefaultButton is called
		 // again on them. Returning false leaves the entry unchecked.
		 getPreferenceManager().findPreference("default").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		        SharedPreferences setting = PreferenceManager
				  .getDefaultSharedPreferences(getBaseContext());
		        
		        SharedPreferences.Editor editor = setting.edit();
		        editor.clear();
		        editor.commit();

		        Log.d("pth","reload pref");
				setPreferenceScreen(null);
				addPreferencesFromResource(R.layout.prefs);
		  		if (mTtsPackValue != null)
				  {
					  setTtsPackageListPreferenceData(mTtsPackValue);
				  }
	  		  SetDefaultButton();
		        
		        return false; // return true to set the check or false not to check box
		    }
		});
		 
		getPreferenceManager().findPreference("changeDefaultTts")
				 .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					    public boolean onPreferenceClick(Preference preference) {
					    	// The checkbox is reset to unchecked so it acts as a button that opens
					    	// the system TTS settings in a new task.
					    	final CheckBoxPreference changeTtsPref = (CheckBoxPreference)preference;
							changeTtsPref.setChecked(false);
					        Intent intent = new Intent();
					        intent.setAction("com.android.settings.TTS_SETTINGS");
					        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					        startActivity(intent); 

					        return false; // return true to set the check or false not to check box
					    }
				});	
				 List<String> localeNames = new ArrayList<String>();
				 List<String> localeValues = new ArrayList<String>();
				 // Each locale's display name, in the device language, becomes an entry label, and
				 // its toString form such as "en_US" becomes the stored value.
				 for(Locale d : avaLocale){
					 localeNames.add(d.getDisplayName());
					 localeValues.add(d.toString());
					 Log.d("pth",d + ":" + d.getDisplayName());
				 }
				 
				 mTtsLangName = new String[localeNames.size()];
				 mTtsLangValue = new String[localeValues.size()];
				 
				 localeNames.toArray(mTtsLangName);
				 localeValues.toArray(mTtsLangValue);
				 
				  if (mTtsLangValue != null)
				  {
					  ListPreference lp2 = (ListPreference) findPreference("ttsLangPref");
					  lp2.setEntries(mTtsLangName);
				      lp2.setEntryValues(mTtsLangValue);
				  }
	 }
	 /**
	  * Array order sets the order of the language list.
	  */
	 Locale[] avaLocale = {
			 Locale.CANADA,
			 Locale.CANADA_FRENCH,
			 Locale.CHINA,
			 Locale.CHINESE,
			 Locale.ENGLISH,
			 Locale.FRANCE,
			 Locale.GERMAN,
			 Locale.ITALY,
			 Locale.JAPAN,
			 Locale.KOREA,
			 Locale.TAIWAN,
			 Locale.UK,
			 Locale.US,
			 	 };
	 /**
	  * Engine names serve as both the shown labels and the stored values of ttsPackagePref.
	  */
	 protected void setTtsPackageListPreferenceData(String[] aTtsPackValue)
	 {
		  ListPreference lp = (ListPreference) findPreference("ttsPackagePref");
		  lp.setEntries(aTtsPackValue);
	      lp.setEntryValues(aTtsPackValue);
	 }
}
