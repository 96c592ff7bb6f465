/*
 * Shows the project servers found by ProjectServersBrowser in a list and lets the user pick one,
 * saving the choice to TalismanSharedPreferences and marking it in PolyworksServerAdapter. A
 * footer row opens a dialog where the user can type a custom server name, which is stored and
 * selected too. Each onResume rebuilds the list from the browser and the stored values. Between
 * onResume and onPause the fragment is registered on the bus, so a ProjectServersEvent can replace
 * the list contents while it is visible.
 */
package com.zalvalor.talisman.fragment;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.adapter.PolyworksServerAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.ProjectServersEvent;
import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.network.ProjectServersBrowser;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.squareup.otto.Subscribe;

import java.util.List;

public class PolyworksServerPreferencesFragment extends ListFragment {

    private PolyworksServerAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events only reach the fragment
        // while it is resumed, and never reach it after it is paused.
        TalismanBusProvider.INSTANCE.BUS.register(this);
        setupActionBar();
        if (getListView().getFooterViewsCount() == 0) {
            setFooter();
        }
        setAdapter();
        setListPadding();
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }

    private void setListPadding() {
        // The padding is applied only on the left and right, so the top and bottom of the list
        // stay flush.
        int listPadding = (int) getResources().getDimension(R.dimen.list_view_padding);
        getListView().setPadding(listPadding, 0, listPadding, 0);
    }

    private void setAdapter() {
        TalismanSharedPreferences sharedPreferences = new TalismanSharedPreferences(getApplicationContext());
        ProjectServer projectServerValue = sharedPreferences.getProjectServerValue();

        List<ProjectServer> projectServers = ProjectServersBrowser.INSTANCE.getProjectServers();

        ProjectServer customProjectServer = sharedPreferences.getCustomProjectServerValue();
        // The stored custom server is appended only when it is set (not the empty server) and is
        // not already present by equals. This keeps it visible across visits without creating a
        // duplicate row. The list it is added to is the one returned by the browser.
        if ((!customProjectServer.equals(ProjectServer.emptyProjectServer())) && (!projectServers.contains(customProjectServer))) {
            projectServers.add(customProjectServer);
        }

        adapter = new PolyworksServerAdapter(getApplicationContext(), projectServers, projectServerValue);
        setListAdapter(adapter);
    }

    private Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setTitle(getString(R.string.AppSettings_13));
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    private void setFooter() {
        RelativeLayout inflatedLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.server_row, null);
        TextView textView = inflatedLayout.findViewById(R.id.textView);
        textView.setText(R.string.Project_6);
        inflatedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerNameDialog();
            }
        });
        getListView().addFooterView(inflatedLayout);
    }

    private void showServerNameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.Project_7));

        final EditText editText = new EditText(getActivity());

        final TalismanSharedPreferences sharedPreferences = new TalismanSharedPreferences(this.getApplicationContext());
        // Pre-fills the field with the last custom name so the user can edit it instead of
        // retyping it.
        String currentServerName = sharedPreferences.getCustomProjectServerValue().getName();
        if (!currentServerName.isEmpty()) {
            editText.setText(currentServerName);
        }

        editText.requestFocus();

        alert.setView(editText);

        alert.setPositiveButton(R.string.UIString_9, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String name = editText.getText().toString();
                // The port always comes from the stored port string, not from user input. A
                // non-numeric value makes Integer.parseInt throw NumberFormatException.
                int port = Integer.parseInt(sharedPreferences.getPolyWorksServerPortStringValue());

                if (!name.isEmpty()) {
                    ProjectServer serverToSelect = ProjectServer.valueOf(name, port);

                    // The lookup ignores case and port. Typing "SERVER1" while "server1" was
                    // discovered selects the discovered entry with its own port.
                    ProjectServer serverAlreadyInList = findProjectServerInCurrentList(serverToSelect);
                    if (serverAlreadyInList != null) {
                        serverToSelect = serverAlreadyInList;
                    }

                    // The server is saved both as the custom server and as the current one, so the
                    // next setAdapter call lists it and marks it selected.
                    sharedPreferences.putCustomProjectServerValue(serverToSelect);
                    sharedPreferences.putProjectServerValue(serverToSelect);

                    // When the adapter does not hold the server, it is added to the browser's list
                    // and a new adapter is built with it already selected. Otherwise only the
                    // selection mark moves.
                    if (adapter.getPosition(serverToSelect) == -1) {
                        List<ProjectServer> projectServers = ProjectServersBrowser.INSTANCE.getProjectServers();
                        projectServers.add(serverToSelect);

                        adapter = new PolyworksServerAdapter(getApplicationContext(), projectServers, serverToSelect);
                        setListAdapter(adapter);
                    } else {
                        adapter.setCurrentProjectServer(serverToSelect);
                    }
                }
            }
        });

        alert.setNegativeButton(R.string.UIString_14, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alert.create();
        // Let the dialog's EditText receive focus and show the soft keyboard
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();

        // Runs after show() because the dialog's positive button exists only once the dialog has
        // been created.
        setupEditText(editText, alertDialog);
    }

    private void setupEditText(final EditText editText, final AlertDialog alertDialog) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        boolean isEditTextFilled = editText.getText().length() > 0;
        alertDialog.onAttachedToWindow();
        // The OK button starts enabled only if the field was pre-filled. An empty field cannot be
        // confirmed.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEditTextFilled);

        // Places the cursor after any pre-filled name.
        editText.setSelection(editText.getText().length());
        editText.setCursorVisible(true);

        // Server names cannot contain spaces
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each inserted chunk is returned with its spaces removed, so pasting "my server"
                // inserts "myserver".
                return source.toString().replace(" ", "");
            }
        }});

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This keeps the OK button tied to the current text. Clearing the field disables
                // it again.
                boolean shouldEnablePositiveButton = s.length() > 0;
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(shouldEnablePositiveButton);
            }

        });
    }

    /**
     * Returns the first discovered server whose name matches ignoring case, or null when none
     * does. The port is not compared.
     */
    private ProjectServer findProjectServerInCurrentList(ProjectServer serverToFind) {
        for (ProjectServer projectServer : ProjectServersBrowser.INSTANCE.getProjectServers()) {
            if (serverToFind.getName().equalsIgnoreCase(projectServer.getName())) {
                return projectServer;
            }
        }

        return null;
    }

    private void setHeaderPadding(TextView textViewHeader) {
        // Converts the dp values through convertDpToPixel, giving 16dp left and 8dp top and
        // bottom. At density 2 that is 32px and 16px.
        textViewHeader.setPadding(convertDpToPixel(16), convertDpToPixel(8), 0, convertDpToPixel(8));
    }

    private int convertDpToPixel(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 16dp at density
        // 1.5 is 24.0 + 0.5 = 24.5, which truncates to 24.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Footer clicks are handled by the footer's own listener, so the item reached here is a
        // ProjectServer row.
        ProjectServer projectServerValue = (ProjectServer) listView.getItemAtPosition(position);
        TalismanSharedPreferences sharedPreferences = new TalismanSharedPreferences(getApplicationContext());
        sharedPreferences.putProjectServerValue(projectServerValue);

        setCheckMarkToProjectServer(projectServerValue);
    }

    private void setCheckMarkToProjectServer(ProjectServer projectServer) {
        adapter.setCurrentProjectServer(projectServer);
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void handleProjectServersEvent(ProjectServersEvent projectServersEvent) {
        Log.e(PolyworksServerPreferencesFragment.class.getSimpleName(), "handleProjectServersEvent");
        // The adapter's contents are replaced by exactly the event's servers. The stored custom
        // server is not re-appended here, unlike in setAdapter.
        adapter.clear();
        adapter.addAll(projectServersEvent.getProjectServers());
        adapter.notifyDataSetChanged();
    }
}
