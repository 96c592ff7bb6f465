package com.zalvalor.talisman.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvalor.talisman.util.LocaleUtil;

/**
 * Base of the app's screens: each one shows its strings in the server's, or else the saved,
 * language.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtil.updateContext(newBase));
    }
}
