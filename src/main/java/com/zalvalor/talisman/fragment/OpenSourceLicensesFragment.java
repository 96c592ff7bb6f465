/*
 * A platform fragment that shows the licence text in a padded scrolling view and sets the action
 * bar's title each time it resumes.
 */
package com.zalvalor.talisman.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvalor.talisman.R;

/**
 * Lists the open source components the app is built with and their licences.
 */
public class OpenSourceLicensesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) getResources().getDimension(R.dimen.list_view_padding);
        TextView textView = new TextView(getActivity());
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.open_source_licenses_text);
        ScrollView scrollView = new ScrollView(getActivity());
        // Opaque white, so nothing under the fragment shows through the text.
        scrollView.setBackgroundColor(0xFFFFFFFF);
        scrollView.addView(textView);
        return scrollView;
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it comes back whenever this screen returns to the
        // front; the host must be an AppCompatActivity with an action bar.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_open_source_licenses);
    }
}
