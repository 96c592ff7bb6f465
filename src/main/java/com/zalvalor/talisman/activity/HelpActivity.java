/*
 * Builds a scrolling page of the help text in code, with no layout file; up in the action bar
 * closes it.
 */
package com.zalvalor.talisman.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvalor.talisman.R;

/**
 * Explains how to find a project and use it from the device.
 */
public class HelpActivity extends BaseActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, HelpActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getDimension gives pixels for the device's density; the int cast drops the fraction, so
        // 24.75 px becomes 24.
        int padding = (int) getResources().getDimension(R.dimen.list_view_padding);
        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.help_text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish returns to whichever screen started this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
