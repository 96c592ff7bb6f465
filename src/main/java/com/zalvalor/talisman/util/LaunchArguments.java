/*
 * Reads the extras passed to the app at launch and stores the ones it knows in a preferences file
 * named by PREFERENCES_NAME, so later reads of testing mode and server see them after the launch
 * is over. processArguments runs three handlers in order: an optional reset of saved data, then
 * the testing-mode flag, then the server address. A null bundle, or one without the key, removes
 * the stored testing flag or server, so values from an earlier launch do not linger.
 */
package com.zalvalor.talisman.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalvalor.talisman.model.ProjectServer;

public class LaunchArguments {

    public static final String RESET_APPLICATION_DATA_KEY = "resetApplicationData";
    public static final String AUTOMATED_TESTING_MODE_KEY = "automatedTestingMode";
    public static final String POLYWORKS_SERVER_KEY = "polyworksServer";
    public static final String TRUE = "true";
    public static final String PREFERENCES_NAME = "LaunchArgumentsPreferences";

    private final TalismanSharedPreferences talismanSharedPreferences;
    private final SharedPreferences launchArgumentsPreferences;

    public LaunchArguments(Context context) {
        this.talismanSharedPreferences = new TalismanSharedPreferences(context);
        // Kept apart from the app's main preferences, which the reset argument is applied to.
        this.launchArgumentsPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void processArguments(Bundle arguments) {
        handleResetApplicationDataArg(arguments);
        handleAutomaticTestingModeArg(arguments);
        handlePolyWorksServerArg(arguments);
    }

    public boolean isInAutomatedTestingMode() {
        // Defaults to false when no launch has set the flag.
        return launchArgumentsPreferences.getBoolean(AUTOMATED_TESTING_MODE_KEY, false);
    }

    public boolean hasPolyworksServerArgument() {
        // An empty string is how an absent server is read, since removal deletes the key.
        return !launchArgumentsPreferences.getString(POLYWORKS_SERVER_KEY, "").isEmpty();
    }

    public ProjectServer getPolyWorksServerArgument() {
        // Parses the JSON written by handlePolyWorksServerArg; with nothing stored,
        // ProjectServer.fromJSON receives "".
        return ProjectServer.fromJSON(launchArgumentsPreferences.getString(POLYWORKS_SERVER_KEY, ""));
    }

    private void handleResetApplicationDataArg(Bundle arguments) {
        // A null bundle leaves saved data as is; only the exact text "true", in any case, triggers
        // the reset.
        if(arguments == null) return;

        String s = arguments.getString(RESET_APPLICATION_DATA_KEY);
        if(s != null && s.equalsIgnoreCase(TRUE)) {
            talismanSharedPreferences.resetSavedData();
        }
    }

    private void handleAutomaticTestingModeArg(Bundle arguments) {
        if(arguments == null) {
            removeAutomaticTestingArgument();
            return;
        }

        String s = arguments.getString(AUTOMATED_TESTING_MODE_KEY);
        if(s != null) {
            SharedPreferences.Editor editor = launchArgumentsPreferences.edit();
            // Any value other than "true" (ignoring case) is stored as false rather than removed.
            editor.putBoolean(AUTOMATED_TESTING_MODE_KEY, s.equalsIgnoreCase(TRUE));
            editor.commit();
        }
        else {
            removeAutomaticTestingArgument();
        }
    }

    public void handlePolyWorksServerArg(Bundle arguments) {
        SharedPreferences.Editor editor = launchArgumentsPreferences.edit();
        if(arguments == null) {
            removePolyWorksServerArgument();
            return;
        }

        String polyworksServerValue = arguments.getString(POLYWORKS_SERVER_KEY);
        if(polyworksServerValue != null) {
            String[] hostAndPort = polyworksServerValue.split(":");
            int port = Integer.parseInt(hostAndPort.length > 1 ? hostAndPort[1] : TalismanSharedPreferences.POLYWORKS_SERVER_PORT_DEFAULT_VALUE);
            ProjectServer projectServer = ProjectServer.valueOf(hostAndPort[0], port);
            editor.putString(POLYWORKS_SERVER_KEY, projectServer.toJSON());
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // getters above see the value right away.
            editor.apply();
        }
        else {
            removePolyWorksServerArgument();
        }
    }

    private void removeAutomaticTestingArgument() {
        SharedPreferences.Editor editor = launchArgumentsPreferences.edit();
        editor.remove(AUTOMATED_TESTING_MODE_KEY);
        editor.commit();
    }

    private void removePolyWorksServerArgument() {
        SharedPreferences.Editor editor = launchArgumentsPreferences.edit();
        editor.remove(POLYWORKS_SERVER_KEY);
        editor.commit();
    }

}
