/*
 * Opens a preference screen chosen by its XML resource id, which getIntent puts in the intent, and
 * shows it in a ClientPreferencesFragment under the settings title; up in the action bar acts as
 * back.
 */
package com.zalvalor.talisman.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.fragment.ClientPreferencesFragment;

/**
 * The app's own settings: shows the preference screen given by the intent, whose nested screens
 * stack on the back stack.
 */
public class ClientSettingsActivity extends BaseActivity {

    private static final String PREFERENCES_XML_KEY = "preferences_xml";

    public static Intent getIntent(Context context, int preferencesXml) {
        Intent intent = new Intent(context, ClientSettingsActivity.class);
        intent.putExtra(PREFERENCES_XML_KEY, preferencesXml);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Without the extra the offline preferences are shown. The fragment goes through the
            // platform fragment manager, and only on first creation, since a recreated activity
            // gets it back from that manager.
            int preferencesXml = getIntent().getIntExtra(PREFERENCES_XML_KEY, R.xml.offline_preferences);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ClientPreferencesFragment.newInstance(preferencesXml, getString(R.string.settings)))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
