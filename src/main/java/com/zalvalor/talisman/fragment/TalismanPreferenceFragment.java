/*
 * Builds a preference screen for one page that TalismanServer returns for the page id in the
 * arguments. Each labelled group becomes a category, and unlabelled groups add their parameters
 * straight to the screen. Each parameter becomes a read-only row, a choice list, a checkbox or a
 * number-entry field, and none of them is persisted locally. The change listeners write the new
 * value into the page model and send it to the server. While the fragment is resumed it is
 * registered on the bus, rebuilds the screen when a NewPagesEvent carries its page, and tracks the
 * preference whose dialog is open so update events can close it. The list scroll position is kept
 * in static fields and restored if the page comes back within a second.
 */
package com.zalvalor.talisman.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.NewPagesEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.util.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TalismanPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Bundle key under which onSaveInstanceState stores the key of the preference whose dialog is
     * open, so restoreSavedInstancesState can look it up again.
     */
    private static final String CURRENT_PREFERENCE_DIALOG_DISPLAYED_KEY = "CURRENT_PREFERENCE_DIALOG_DISPLAYED_KEY";

    /**
     * Preference whose dialog was opened last, or null. It is cleared when a list or number value
     * is committed and whenever dialogs are dismissed, and it decides whether a parameter update
     * must close the dialogs.
     */
    private Preference currentDialogDisplayed;

    /**
     * Created once in onCreatePreferences and reused: buildPreferenceScreen empties and refills
     * this same object instead of creating a new screen.
     */
    private PreferenceScreen preferenceScreen;
    private int pageId;

    /**
     * Toggle values kept in the parameter model. They are read back case-insensitively, so "ON"
     * also counts as checked.
     */
    private static final String OFF = "off";
    private static final String ON = "on";

    private static final String PAGE_ID_KEY = "page_id";

    /**
     * Puts the page id in the arguments Bundle so it survives fragment recreation;
     * onCreatePreferences reads it back from there.
     */
    public static Fragment newInstance( int pageId )
    {
        Fragment fragment = new TalismanPreferenceFragment();

        Bundle args = new Bundle();

        args.putInt( PAGE_ID_KEY, pageId );
        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate(
        Bundle savedInstanceState
    )
    {
        super.onCreate( savedInstanceState );
        // Builds the screen during onCreate with a null root key; the root key is not used when
        // the screen is built.
        onCreatePreferences( savedInstanceState, null );
    }

    @Override
    public void onCreatePreferences(
        Bundle savedInstanceState,
        String rootKey
    )
    {
        final PreferenceManager preferenceManager = getPreferenceManager();
        // Relies on the arguments set by newInstance.
        pageId = getArguments().getInt( PAGE_ID_KEY );

        // Routes dialog requests through onDisplayPreferenceDialog below, so the open dialog gets
        // recorded.
        preferenceManager.setOnDisplayPreferenceDialogListener( this );

        preferenceScreen = preferenceManager.createPreferenceScreen( getActivity() );
        setPreferenceScreen( buildPreferenceScreen() );

        // Must run after setPreferenceScreen, because the saved key is looked up in
        // getPreferenceScreen().
        restoreSavedInstancesState( savedInstanceState );
    }

    @Override
    public void onDisplayPreferenceDialog(
        Preference preference
    )
    {
        super.onDisplayPreferenceDialog( preference );
        // Recorded after the superclass has shown the dialog; onSaveInstanceState and the dismiss
        // logic read it.
        currentDialogDisplayed = preference;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registration lasts only while the fragment is resumed, so handleNewPagesEvent never runs
        // while the fragment is paused; onPause unregisters.
        TalismanBusProvider.INSTANCE.BUS.register( this );

        TalismanServer.INSTANCE.sendPageShownEvent( pageId );

        // This only takes effect if onPause or a value change saved the position for this page
        // less than a second ago.
        restoreScreenPosition();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        TalismanBusProvider.INSTANCE.BUS.unregister( this );

        TalismanServer.INSTANCE.sendPageHiddenEvent( pageId );

        // The timestamp saved here lets onResume restore the scroll position if the fragment
        // returns quickly.
        saveScreenPosition();
    }

    /**
     * Wipe out the current view and reconstruct it from scratch with the existing data.
     */
    public void refreshPreferences()
    {
        // Refills the screen object that is already set, so the returned screen is not needed.
        buildPreferenceScreen();
    }

    /**
     * Closes every dialog when parameterId has no preference on this screen, or when it matches
     * the preference whose dialog is open. For example, an update for id 7 with the dialog for "7"
     * open dismisses it, and so does an update for an id that is not on the screen. An update for
     * 7 while the dialog for "9" is open leaves it open.
     */
    public void dismissDisplayedDialogsIfRequired(
        int parameterId
    )
    {
        if( getPreferenceManager() != null )
        {
            // Preference keys are the parameter ids turned into strings, so the id is converted
            // the same way here.
            final Preference preferenceFound = getPreferenceManager().findPreference( String.valueOf( parameterId ));

            if(( preferenceFound == null ) || isSameParameterAsDialogCurrentlyDisplayed( preferenceFound ))
            {
                dismissAllDialogs( getFragmentManager() );
            }
        }
    }

    private void restoreSavedInstancesState( Bundle savedInstanceState )
    {
        if( savedInstanceState != null )
        {
            final String dialogDisplayedKey = savedInstanceState.getString( CURRENT_PREFERENCE_DIALOG_DISPLAYED_KEY );

            if( dialogDisplayedKey != null )
            {
                // Stays null if the rebuilt screen has no preference with the saved key.
                currentDialogDisplayed = getPreferenceScreen().findPreference( dialogDisplayedKey );
            }
        }
    }

    private boolean isSameParameterAsDialogCurrentlyDisplayed(
        Preference preference
    )
    {
        // Dialogs are matched by key, not by object, so a preference rebuilt with the same
        // parameter id still counts as the same one.
        return ( preference != null ) && ( currentDialogDisplayed != null )
            && preference.getKey().equals( currentDialogDisplayed.getKey() );
    }

    /**
     * Empties the shared screen and refills it from the page model currently held by
     * TalismanServer, in group and parameter order.
     */
    private PreferenceScreen buildPreferenceScreen()
    {
        final Page page = TalismanServer.INSTANCE.getPage( pageId );

        // Without this, each rebuild would append a second copy of every preference.
        preferenceScreen.removeAll();

        for( final Page.Group group : page.getGroups() )
        {
            // A null or empty label means the group gets no category header.
            if(( group.getLabel() != null ) && ( !group.getLabel().isEmpty() ))
            {
                final PreferenceCategory groupCategory = new PreferenceCategory( getActivity() );
                groupCategory.setTitle( group.getLabel() );
                groupCategory.setIconSpaceReserved( false );

                // The category is added to the screen before its children so it is attached to the
                // preference manager when they are added.
                preferenceScreen.addPreference( groupCategory );

                addPreferencesToGroup( page, group, groupCategory );
            }
            else
            {
                addPreferencesToGroup( page, group, preferenceScreen );
            }
        }

        preferenceScreen.setIconSpaceReserved( false );

        return preferenceScreen;
    }

    private void addPreferencesToGroup(
        final Page currentPage,
        final Page.Group group,
        final PreferenceGroup preferenceGroup
    )
    {
        // Each parameter type maps to one widget; types not listed fall to the default branch and
        // are left off the screen.
        for( final Page.Group.Parameter parameter : group.getParameters() )
        {
            switch( parameter.getType() )
            {
                case READONLY:
                    // Shows the value as the summary and has no change listener, so it cannot be
                    // edited.
                    final Preference preferenceReadOnly = new Preference( getActivity() );
                    preferenceReadOnly.setIconSpaceReserved( false );
                    preferenceReadOnly.setIcon( ImageLoader.loadDrawable( getActivity(), parameter.getImageId() ) );
                    preferenceReadOnly.setTitle( parameter.getLabel() );
                    preferenceReadOnly.setKey( String.valueOf( parameter.getId() ) );
                    preferenceReadOnly.setSummary( parameter.getValue() );
                    preferenceReadOnly.setPersistent( false );
                    preferenceGroup.addPreference( preferenceReadOnly );
                    break;
                case MULTIPLE:
                    final ListPreference listPreference = new ListPreference( getActivity() );
                    listPreference.setIconSpaceReserved( false );
                    listPreference.setIcon( ImageLoader.loadDrawable( getActivity(), parameter.getImageId() ) );
                    listPreference.setDialogTitle( parameter.getLabel() );
                    listPreference.setTitle( parameter.getLabel() );
                    listPreference.setKey( String.valueOf( parameter.getId() ) );

                    // Fills the choices and sets the summary and current value from the
                    // parameter's value.
                    setEntriesAndSummary( parameter, listPreference );

                    listPreference.setPersistent( false );
                    listPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                    {
                        public boolean onPreferenceChange(
                            Preference preference,
                            Object newValue
                        )
                        {
                            // Saved before the change is applied so a later rebuild or resume can
                            // return to the same scroll spot.
                            saveScreenPosition();

                            // The new value is stored locally and then sent to the server.
                            final String value = newValue.toString();
                            parameter.setValue( value );

                            TalismanServer.INSTANCE.sendNewSettingValue( currentPage.getId(), group.getId(),
                                parameter.getId(), value );

                            // The summary changes only if an option id matches the new value
                            // ignoring case; otherwise the old summary stays.
                            for( final Page.Group.Parameter.Option option: parameter.getOptions() )
                            {
                                if( String.valueOf( option.getId() ).equalsIgnoreCase( newValue.toString() ))
                                {
                                    listPreference.setSummary( option.getLabel() );
                                }
                            }

                            // The list dialog has closed by the time the change is committed, so
                            // nothing is left to dismiss.
                            currentDialogDisplayed = null;

                            // Returning true lets the ListPreference keep the chosen value.
                            return true;
                        }
                    } );
                    preferenceGroup.addPreference( listPreference );
                    break;
                case TOGGLE:
                    final CheckBoxPreference preferenceToggle = new CheckBoxPreference( getActivity() );
                    preferenceToggle.setTitle( parameter.getLabel() );
                    preferenceToggle.setKey( String.valueOf( parameter.getId() ) );
                    // The box starts checked only when the value equals "on" in any case; "off" or
                    // any other value leaves it unchecked.
                    preferenceToggle.setDefaultValue(
                        ON.equalsIgnoreCase( parameter.getValue() ));
                    preferenceToggle.setIconSpaceReserved( false );
                    preferenceToggle.setIcon( ImageLoader.loadDrawable( getActivity(), parameter.getImageId() ) );
                    preferenceToggle.setPersistent( false );
                    preferenceToggle.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                    {
                        public boolean onPreferenceChange(
                            Preference preference,
                            Object newValue
                        )
                        {
                            saveScreenPosition();

                            // A checkbox reports its new state as a Boolean.
                            Boolean value = (Boolean) newValue;
                            // The model stores "on"/"off", but the server gets
                            // String.valueOf(value). Checking the box stores "on" and sends
                            // "true".
                            parameter.setValue( ( value ? ON : OFF ) );

                            TalismanServer.INSTANCE.sendNewSettingValue( currentPage.getId(), group.getId(),
                                parameter.getId(), String.valueOf( value ) );

                            // A checkbox opens no dialog, so currentDialogDisplayed is left
                            // unchanged.
                            return true;
                        }
                    } );
                    preferenceGroup.addPreference( preferenceToggle );
                    break;
                case DECIMAL:
                case UNSIGNED_DECIMAL:
                case INTEGER:
                case UNSIGNED_INTEGER:
                    final EditTextPreference editTextPreference = new EditTextPreference( getActivity() );
                    final Page.Group.Parameter.Type type = parameter.getType();

                    editTextPreference.setKey( String.valueOf( parameter.getId() ) );

                    // DECIMAL and UNSIGNED_DECIMAL share the unsigned_number layout, INTEGER uses
                    // signed_number, and UNSIGNED_INTEGER falls to the plain number layout.
                    if(( type == Page.Group.Parameter.Type.DECIMAL ) || ( type == Page.Group.Parameter.Type.UNSIGNED_DECIMAL ))
                    {
                        editTextPreference.setDialogLayoutResource( R.layout.pref_dialog_edittext_unsigned_number );
                    }
                    else if( type == Page.Group.Parameter.Type.INTEGER )
                    {
                        editTextPreference.setDialogLayoutResource( R.layout.pref_dialog_edittext_signed_number );
                    }
                    else
                    {
                        editTextPreference.setDialogLayoutResource( R.layout.pref_dialog_edittext_number );
                    }

                    final String title = parameter.getLabel();
                    final String defaultText = parameter.getValue();

                    editTextPreference.setIconSpaceReserved( false );
                    editTextPreference.setIcon( ImageLoader.loadDrawable( getActivity(), parameter.getImageId() ));
                    editTextPreference.setTitle( title );
                    editTextPreference.setDialogTitle( title );
                    editTextPreference.setSummary( defaultText );
                    // Both the text and the summary start at the current parameter value.
                    editTextPreference.setText( defaultText );
                    editTextPreference.setDefaultValue( defaultText );

                    editTextPreference.setPersistent( false );
                    editTextPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                    {
                        public boolean onPreferenceChange(
                            Preference preference,
                            Object newValue
                        )
                        {
                            saveScreenPosition();

                            final String value = String.valueOf( newValue );

                            parameter.setValue( value );
                            // The summary is updated at once, so the row shows the typed value
                            // without a rebuild.
                            preference.setSummary( value );

                            TalismanServer.INSTANCE.sendNewSettingValue( currentPage.getId(), group.getId(),
                                parameter.getId(), value );

                            currentDialogDisplayed = null;

                            return true;
                        }
                    });

                    preferenceGroup.addPreference( editTextPreference );
                    break;
                default:
                    // Do nothing
            }
        }
    }

    /**
     * Builds parallel label and id arrays in option order, matching ids against the parameter
     * value ignoring case; if several match, the last one wins. With options 1 "Low" and 2 "High"
     * and value "2", the summary is "High" and the value is "2". With no match, the summary is
     * empty and no value is set.
     */
    private void setEntriesAndSummary(
        final Page.Group.Parameter parameter,
        final ListPreference listPreference
    )
    {
        final List< CharSequence > optionsLabels = new ArrayList<>();
        final List< CharSequence > optionsKeys = new ArrayList<>();
        String currentLabel = "";
        String initialOptionId = "";

        for( final Page.Group.Parameter.Option option : parameter.getOptions() )
        {
            if( String.valueOf( option.getId() ).equalsIgnoreCase( parameter.getValue() ))
            {
                currentLabel = option.getLabel();
                initialOptionId = String.valueOf( option.getId() );
            }

            optionsLabels.add( option.getLabel() );
            optionsKeys.add( String.valueOf( option.getId() ) );
        }

        listPreference.setSummary( currentLabel );
        listPreference.setEntries( optionsLabels.toArray( new CharSequence[ optionsLabels.size() ] ) );
        listPreference.setEntryValues( optionsKeys.toArray( new CharSequence[ optionsKeys.size() ] ) );

        // An empty id means no option matched, so the list keeps no selected value.
        if( !initialOptionId.isEmpty() )
        {
            listPreference.setValue( initialOptionId );
        }
    }

    /**
     * Only a page with this fragment's id triggers anything. It saves the scroll position,
     * rebuilds the screen and closes any open dialog, because the preference that dialog edits has
     * been replaced by the rebuild.
     */
    @Subscribe
    public void handleNewPagesEvent(
        NewPagesEvent event
    )
    {
        for( final Page page : event.getPages() )
        {
            if( pageId == page.getId() )
            {
                saveScreenPosition();
                buildPreferenceScreen();

                if( currentDialogDisplayed != null )
                {
                    dismissAllDialogs( getFragmentManager() );
                }
            }
        }
    }


    // Save the current position on the page
    // This is done to detect if the screen has been revisited
    private static int previousPositionIndex;
    private static int previousTopPosition;
    private static int previousPageId;
    private static long previousTimestampMs;

    private void saveScreenPosition()
    {
        // Nothing is recorded unless the activity has a ListView with the id android.R.id.list.
        final View v = this.getActivity().findViewById( android.R.id.list );

        if(( v != null ) && ( v instanceof ListView ))
        {
            previousPageId = pageId;
            previousPositionIndex = ((ListView) v).getFirstVisiblePosition();

            final View firstChild = ((ListView) v).getChildAt( 0 );
            // Pixel offset of the first visible row's top, so restoring keeps a partly scrolled
            // row in the same place; it is 0 for an empty list.
            previousTopPosition = (firstChild != null) ? firstChild.getTop() : 0;
            previousTimestampMs = System.currentTimeMillis();
        }
    }

    private void restoreScreenPosition()
    {
        // Positions saved for another page are ignored.
        if( pageId == previousPageId )
        {
            final View v = this.getActivity().findViewById( android.R.id.list );

            if(( v != null ) && ( v instanceof ListView ))
            {
                // Restore the screen if we've been away from the settings less than a sec.
                if(( System.currentTimeMillis() - previousTimestampMs) < 1000 )
                {
                    ((ListView) v).setSelectionFromTop( previousPositionIndex, previousTopPosition );
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(
        Bundle out
    )
    {
        super.onSaveInstanceState( out );

        if( currentDialogDisplayed != null )
        {
            // Only the key is stored; the preference object itself is looked up again after
            // recreation.
            out.putString( CURRENT_PREFERENCE_DIALOG_DISPLAYED_KEY, currentDialogDisplayed.getKey() );
        }
    }

    /**
     * Walks every fragment of the manager and, recursively, of their child managers, dismissing
     * each DialogFragment with state loss allowed so it also works after state has been saved. A
     * null manager returns at once without clearing currentDialogDisplayed.
     */
    private void dismissAllDialogs(
        final FragmentManager fragmentManager
    )
    {
        if( fragmentManager == null )
        {
            return;
        }

        final List< Fragment > fragmentList = fragmentManager.getFragments();

        for( final Fragment fragment: fragmentList )
        {
            if( fragment instanceof DialogFragment )
            {
                ( (DialogFragment ) fragment ).dismissAllowingStateLoss();
            }

            // Every fragment, dialog or not, is searched for nested dialogs.
            dismissAllDialogs( fragment.getChildFragmentManager() );
        }

        // Cleared once all levels have been walked, so the dismissed dialog is no longer treated
        // as open.
        currentDialogDisplayed = null;
    }
}
