package fi.jalvera.easygo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. EasyGO reads the map brightness from it when the map screen resumes.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
