/*
 * Shows one preference screen, picked by a resource id argument, stored in the shared preferences
 * file named by TalismanSharedPreferences, and reuses the same class for nested screens such as
 * the about and legal pages. On each resume it sets the action bar title, fills summaries from
 * stored values, launch arguments and device info, and attaches listeners. Change listeners write
 * the new value through TalismanSharedPreferences and then, for most settings, send a
 * client-settings-changed event to TalismanServer. Click listeners open sub-screens with
 * displayFragment, which puts the current screen on the back stack. Every preference lookup is
 * null-checked, so any of the XML screens can be shown by this class.
 */
package com.zalvalor.talisman.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.activity.ProjectsListActivity;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.enums.TalismanClientSettingType;
import com.zalvalor.talisman.util.LaunchArguments;
import com.zalvalor.talisman.util.TalismanSharedPreferences;

public class ClientPreferencesFragment extends PreferenceFragment {

    /**
     * Bundle keys for the factory arguments, read back in handleBundleArguments.
     */
    private static final String PREFERENCE_RESOURCE_ID_ARG = "preferenceResourceIdArg";
    private static final String TITLE_ARG                  = "titleArg";
    /**
     * Stays 0, and title stays null, when the fragment was created without arguments.
     */
    private              int    preferenceResourceId;
    private              String title;

    /**
     * Arguments go in a Bundle rather than fields because the framework restores a fragment's
     * arguments when it recreates it with the no-argument constructor.
     */
    public static ClientPreferencesFragment newInstance(int resourceId, String title) {
        ClientPreferencesFragment clientPreferencesFragment = new ClientPreferencesFragment();
        Bundle                    args                      = new Bundle();
        args.putInt(PREFERENCE_RESOURCE_ID_ARG, resourceId);
        args.putString(TITLE_ARG, title);
        clientPreferencesFragment.setArguments(args);
        return clientPreferencesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource, which needs preferenceResourceId.
        handleBundleArguments();

        // Set before the XML is added so the preferences read and write the app's named file
        // rather than the default shared preferences.
        getPreferenceManager().setSharedPreferencesName(TalismanSharedPreferences.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(preferenceResourceId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, not once, so it is set again when this screen comes
        // back from the back stack after a sub-screen.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Summaries are rebuilt on each resume, so values changed in a sub-screen, such as the
        // chosen server, show when the user returns.
        setupPreferencesSummary();
        setupPreferenceListeners();
        setupSettingsResetAlertDialog();
    }

    private void handleBundleArguments() {
        Bundle args = getArguments();
        if (args != null) {
            preferenceResourceId = args.getInt(PREFERENCE_RESOURCE_ID_ARG);
            // getString with a default returns "" when the key is absent.
            title = args.getString(TITLE_ARG, "");
        }
    }

    private void setupPreferenceListeners() {
        // One helper instance is captured by all listeners created below.
        final TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(getActivity());

        final Preference polyWorksServerPreference = findPreference(getString(R.string.polyworks_server_key));
        Preference       automaticDiscoveryPreference = findPreference(getString(R.string.automatic_discovery_key));
        if (automaticDiscoveryPreference != null) {
            // With a server given as a launch argument, the switch is made non-persistent before
            // being unchecked, so this forced state is not written to the stored file by the
            // preference itself; the cast assumes the XML declares a two-state preference.
            if (new LaunchArguments(getActivity()).hasPolyworksServerArgument()) {
                automaticDiscoveryPreference.setPersistent(false);
                ((TwoStatePreference) automaticDiscoveryPreference).setChecked(false);
            }

            automaticDiscoveryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // The change is stored explicitly, then the server entry's enabled state is
                    // recomputed from getPolyWorksMenuValue; returning true lets the preference
                    // show the new state.
                    boolean automaticDiscoveryValue = (Boolean) newValue;
                    talismanSharedPreferences.putAutomaticDiscoveryValue(automaticDiscoveryValue);
                    setPolyWorksServerMenuEnable(talismanSharedPreferences, polyWorksServerPreference);
                    return true;
                }
            });
        }
        if (polyWorksServerPreference != null) {
            // Sets the enabled state once up front; after that, it is updated only through the
            // automatic discovery listener.
            setPolyWorksServerMenuEnable(talismanSharedPreferences, polyWorksServerPreference);
            polyWorksServerPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                displayFragment(new PolyworksServerPreferencesFragment());
                return true;
            }
            });
        }

        Preference lockScreenPreference = findPreference(getString(R.string.lock_screen_key));
        if (lockScreenPreference != null) {
            lockScreenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    boolean lockScreenValue = (Boolean) newValue;
                    talismanSharedPreferences.putLockScreenValue(lockScreenValue);

                    // The orientation is applied right away from the newly stored lock value, so
                    // the lock takes effect without leaving the screen, and only then is the
                    // server told.
                    getActivity().setRequestedOrientation(talismanSharedPreferences.getPreferredOrientation());
                    TalismanServer.INSTANCE.sendClientSettingsChangedEvent(TalismanClientSettingType.lockScreenSetting);
                    return true;
                }
            });
        }

        Preference serverDisplayPreference = findPreference(getString(R.string.server_display_key));
        if (serverDisplayPreference != null) {
            serverDisplayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    boolean serverDisplayValue = (Boolean) newValue;
                    // The stored value is written before the event, so the server sees the new
                    // value when it reacts.
                    talismanSharedPreferences.putServerDisplayValue(serverDisplayValue);

                    // Notes: Always send settings changed to server
                    TalismanServer.INSTANCE.sendClientSettingsChangedEvent(TalismanClientSettingType.serverDisplaySetting);
                    return true;
                }
            });
        }
        Preference highResolutionPreference = findPreference(getString(R.string.high_resolution_key));
        if (highResolutionPreference != null) {
            highResolutionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    boolean highResolutionValue = (Boolean) newValue;
                    talismanSharedPreferences.putHighResolutionValue(highResolutionValue);

                    // The view size event is sent before the settings event, and both are sent
                    // after the value is stored.
                    TalismanServer.INSTANCE.sendViewSizeEvent(-1, 0, 0, false);
                    TalismanServer.INSTANCE.sendClientSettingsChangedEvent(TalismanClientSettingType.highDefinitionSetting);
                    return true;
                }
            });
        }

        Preference soundSourcePreference = findPreference(getString(R.string.sound_source_key));
        if (soundSourcePreference != null) {
            soundSourcePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // The value is stored as text via toString, as the preference hands it over.
                    String soundSourceString = newValue.toString();
                    talismanSharedPreferences.putSoundSourceStringValue(soundSourceString);
                    TalismanServer.INSTANCE.sendClientSettingsChangedEvent(TalismanClientSettingType.soundSourceSetting);
                    return true;
                }
            });
        }

        Preference aboutTalismanPreference = findPreference(getString(R.string.about_talisman_key));
        if (aboutTalismanPreference != null) {
            aboutTalismanPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens a new instance of this class with another XML and title, so the nested
                    // screen gets the same summaries and listeners.
                    displayFragment(ClientPreferencesFragment.newInstance(R.xml.about_talisman, getString(R.string.AppSettings_15)));
                    return true;
                }
            });
        }

        Preference aboutTalismanLegalPreference = findPreference(getString(R.string.about_talisman_legal_key));
        if (aboutTalismanLegalPreference != null) {
            aboutTalismanLegalPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    displayFragment(ClientPreferencesFragment.newInstance(R.xml.legal_info, getString(R.string.legal_information)));
                    return true;
                }
            });
        }

        Preference openSourceLicensesPreference = findPreference(getString(R.string.open_source_licenses_key));
        if (openSourceLicensesPreference != null) {
            openSourceLicensesPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    displayFragment(new OpenSourceLicensesFragment());
                    return false;
                }
            });
        }
    }

    /**
     * Null-safe, so it can be called for screens that do not contain the server entry.
     */
    private void setPolyWorksServerMenuEnable(TalismanSharedPreferences talismanSharedPreferences, Preference polyWorksServerPreference) {
        if(polyWorksServerPreference != null){
            polyWorksServerPreference.setEnabled(talismanSharedPreferences.getPolyWorksMenuValue());
        }
    }

    private void setupPreferencesSummary() {
        // Uses the application context, so the helper does not hold the activity.
        TalismanSharedPreferences         talismanSharedPreferences = new TalismanSharedPreferences(getActivity().getApplicationContext());
        TalismanSharedPreferences.DeviceInfo deviceInfo                 = talismanSharedPreferences.getDeviceInfo();

        Preference serverPortPreference = findPreference(getString(R.string.polyworks_server_port_key));
        if (serverPortPreference != null) {
            // The summary shows the stored port text; it is kept up to date by the change listener
            // below.
            String serverPortTitle = talismanSharedPreferences.getPolyWorksServerPortStringValue();
            serverPortPreference.setSummary(serverPortTitle);
            serverPortPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Moves the cursor to the end of the existing text when the edit dialog opens;
                    // the instanceof check makes this a no-op for other preference types.
                    if (preference instanceof EditTextPreference) {
                        EditText edittext = ((EditTextPreference) preference).getEditText();
                        edittext.setSelection(edittext.getText().length());
                    }
                    return true;
                }
            });

            serverPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Updates the summary with the new text; returning true lets the preference
                    // persist it.
                    preference.setSummary(newValue.toString());

                    return true;
                }
            });
        }

        Preference polyWorksServerPreference = findPreference(getString(R.string.polyworks_server_key));
        if (polyWorksServerPreference != null) {
            LaunchArguments launchArguments = new LaunchArguments(getActivity());
            // A launch-argument server takes precedence over the stored one: it is not persisted
            // and its name becomes the summary.
            if (launchArguments.hasPolyworksServerArgument()) {
                polyWorksServerPreference.setPersistent(false);
                polyWorksServerPreference.setEnabled(true);
                polyWorksServerPreference.setSummary(launchArguments.getPolyWorksServerArgument().getName());
            } else {
                String serverName = talismanSharedPreferences.getProjectServerValue().getName();
                // An empty stored name shows the AppSettings_14 string instead of a blank summary.
                if (serverName.isEmpty())
                    polyWorksServerPreference.setSummary(getActivity().getResources().getString(R.string.AppSettings_14));
                else
                    polyWorksServerPreference.setSummary(serverName);
            }
        }

        Preference applicationVersionPreference = findPreference(getString(R.string.application_version_key));
        // When getDeviceInfo returns null, every device row keeps the summary from its XML.
        if (applicationVersionPreference != null && deviceInfo != null) {
            applicationVersionPreference.setSummary(deviceInfo.getApplicationVersion());
        }

        Preference deviceNamePreference = findPreference(getString(R.string.device_name_key));
        if (deviceNamePreference != null && deviceInfo != null) {
            deviceNamePreference.setSummary(deviceInfo.getDeviceName());
        }

        Preference deviceModelVersionPreference = findPreference(getString(R.string.device_model_version_key));
        if (deviceModelVersionPreference != null && deviceInfo != null) {
            deviceModelVersionPreference.setSummary(deviceInfo.getDeviceModelVersion());
        }

        Preference deviceOsVersionPreference = findPreference(getString(R.string.device_os_version_key));
        if (deviceOsVersionPreference != null && deviceInfo != null) {
            deviceOsVersionPreference.setSummary(deviceInfo.getDeviceOsVersion());
        }

        Preference deviceIdPreference = findPreference(getString(R.string.device_id_key));
        if (deviceIdPreference != null && deviceInfo != null) {
            deviceIdPreference.setSummary(deviceInfo.getDeviceID());
        }

        Preference aboutTalismanLegalPreference = findPreference(getString(R.string.about_talisman_legal_key));
        if (aboutTalismanLegalPreference != null && deviceInfo != null) {
            aboutTalismanLegalPreference.setSummary(getString(R.string.Copyright_1) + "\n" + getString(R.string.Copyright_3));
        }
    }

    /**
     * Show a dialog allowing the user to confirm that they want to reset all saved settings
     * Restart to the project list screen upon confirmation
     */
    void setupSettingsResetAlertDialog() {
        // The listener is attached only on screens that contain the reset entry.
        Preference preference = findPreference(getString(R.string.client_settings_reset_key));
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Captured as final so the positive-button listener can build its own
                    // TalismanSharedPreferences from it.
                    final Context   context   = getActivity();
                    Resources       resources = context.getResources();
                    AlertDialog.Builder builder   = new AlertDialog.Builder(context);

                    // Not cancelable, so back or an outside touch does not dismiss it; the user
                    // must pick one of the buttons.
                    builder
                            .setTitle(resources.getString(R.string.AdminString_11))
                            .setMessage(resources.getString(R.string.AdminString_9))
                            .setCancelable(false)
                            .setPositiveButton(resources.getString(R.string.AdminString_6), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Order matters: saved data is cleared and the connection
                                    // closed before the project list starts, so it opens with no
                                    // stored settings and no live server link.
                                    new TalismanSharedPreferences(context).resetSavedData();
                                    TalismanServer.INSTANCE.closeConnection();
                                    startActivity(ProjectsListActivity.getIntent(getActivity()));
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.UIString_14), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismisses the dialog without changing anything.
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });
        }
    }

    /**
     * Replaces the whole content area, not a container of this fragment, and adds the change to
     * the back stack, so back returns here and onResume runs again.
     */
    private void displayFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(android.R.id.content, fragment).addToBackStack(null);
        transaction.commit();
    }

    /**
     * Throws ClassCastException if the host activity is not an AppCompatActivity.
     */
    public ActionBar getSupportActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        return activity.getSupportActionBar();
    }
}
