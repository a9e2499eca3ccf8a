package com.bravinex.ragereader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's settings: how many days cached comics are kept (pref_retain_articles), which
 * DbAdapter.cleanUpOldArticles applies at the next start.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
