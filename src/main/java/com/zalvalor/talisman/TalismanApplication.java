package com.zalvalor.talisman;

import android.app.Application;

/**
 * The application object; gives code without a Context the application's one.
 */
public class TalismanApplication extends Application {

    private static TalismanApplication instance;

    public static TalismanApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
