/*
 * Stores the app's settings and saved state in one private SharedPreferences file, plus a
 * per-server-type page map serialized to a separate private file. Setting keys come partly from
 * string resources resolved in the constructor and partly from fixed constants, and getters fall
 * back to the matching *_DEFAULT_VALUE when a key is absent. validatePreferences calls
 * resetSavedData if any one of seven resource-keyed settings is missing, which restores all seven
 * together and also clears the stored project servers, the last connected project and the page
 * map. Page numbers go through getServerData and saveServerData, which read and rewrite the whole
 * map on every change.
 */
package com.zalvalor.talisman.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.zalvalor.talisman.R;
import com.zalvalor.talisman.TalismanApplication;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.network.model.ServerInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class used to retrieve the shared preferences.
 *
 */
public class TalismanSharedPreferences {
    private static final String TAG = "TalismanPref";

    /**
     * Shared by the instance methods and the static initializeClientInfo, so device info written
     * there is read back by getDeviceInfo.
     */
    public static final String SHARED_PREFERENCES_NAME = "talismanSharedPreferences";
    private static final String PROJECT_SERVER_KEY = "project_server_key";
    private static final String PREFERRED_ORIENTATION_KEY = "preferred_orientation";
    /**
     * Name of an app-private file, not a preference key; it holds the serialized page map, and
     * resetSavedData replaces it with an empty map.
     */
    private static final String SAVED_SERVER_DATA_FILE = "saved_server_data";
    private static final String FIRST_TIME_START_KEY = "first_time_start_key";
    public static final String SOUND_SOURCE_DEFAULT_VALUE = "both";
    public static final boolean HIGH_RESOLUTION_DEFAULT_VALUE = true;
    public static final boolean LOCK_SCREEN_DEFAULT_VALUE = false;
    public static final boolean SERVER_DISPLAY_DEFAULT_VALUE = true;
    public static final boolean POLYWORKS_SERVER_MENU_DEFAULT_VALUE = false;
    public static final String POLYWORKS_SERVER_PORT_DEFAULT_VALUE = "28081";
    private static final boolean AUTOMATIC_DISCOVERY_DEFAULT_VALUE = true;

    /**
     * Returned by the page getters when no page is stored for a server type or the page map cannot
     * be read.
     */
    public static final int PAGE_NOT_FOUND = -1;
    public static String OFF = "off";
    public static String ON = "on";
    private static final String DEVICE_INFO_KEY = "device_info_key";

    /**
     * Resolved from string resources in the constructor, so these entries match any other code
     * that reads preferences through the same resources.
     */
    private final String AUTOMATIC_DISCOVERY_KEY;
    private final String LOCK_SCREEN_BOOL_KEY;
    private final String SERVER_DISPLAY_KEY;
    private final String HIGH_RESOLUTION_KEY;
    private final String SOUND_SOURCE_KEY;
    private final String POLYWORKS_SERVER_PORT;
    private final String POLYWORKS_SERVER_MENU_KEY;
    private final String LANGUAGE_KEY;

    private static final String LAST_PAGE_KEY = "last_page";
    private static final String LAST_ACCESSED_MODE_PAGE_KEY = "last_accessed_mode_page";
    private static final String LAST_CONNECTED_PROJECT_KEY = "last_connected_project_key";
    private static final String CUSTOM_PROJECT_SERVER_KEY = "custom_project_server_key";

    private final SharedPreferences sharedPreferences;
    /**
     * Captured once at construction; getCurrentScreenOrientation reads its rotation at the moment
     * putLockScreenValue runs.
     */
    private final Display display;

    public TalismanSharedPreferences(final Context context) {
        AUTOMATIC_DISCOVERY_KEY = context.getString(R.string.automatic_discovery_key);
        LOCK_SCREEN_BOOL_KEY = context.getString(R.string.lock_screen_key);
        SERVER_DISPLAY_KEY = context.getString(R.string.server_display_key);
        HIGH_RESOLUTION_KEY = context.getString(R.string.high_resolution_key);
        SOUND_SOURCE_KEY = context.getString(R.string.sound_source_key);
        POLYWORKS_SERVER_PORT = context.getString(R.string.polyworks_server_port_key);
        POLYWORKS_SERVER_MENU_KEY = context.getString(R.string.polyworks_server_key);
        LANGUAGE_KEY = context.getString(R.string.language_key);
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * A single missing key among the seven checked ones resets every setting to its default, not
     * just the missing one. The language, first-start flag, device info and preferred orientation
     * are outside this check and survive the reset.
     */
    public void validatePreferences() {
        if (!sharedPreferences.contains(AUTOMATIC_DISCOVERY_KEY) ||
                !sharedPreferences.contains(SOUND_SOURCE_KEY) ||
                !sharedPreferences.contains(SERVER_DISPLAY_KEY) ||
                !sharedPreferences.contains(LOCK_SCREEN_BOOL_KEY) ||
                !sharedPreferences.contains(HIGH_RESOLUTION_KEY) ||
                !sharedPreferences.contains(POLYWORKS_SERVER_PORT) ||
                !sharedPreferences.contains(POLYWORKS_SERVER_MENU_KEY)) {
            resetSavedData();
        }
    }

    /**
     * Writes every resource-keyed setting back to its default and removes the three stored JSON
     * entries in one editor; commit blocks until that write finishes.
     */
    public void resetSavedData() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(AUTOMATIC_DISCOVERY_KEY, AUTOMATIC_DISCOVERY_DEFAULT_VALUE);
        editor.putString(SOUND_SOURCE_KEY, SOUND_SOURCE_DEFAULT_VALUE);
        editor.putBoolean(SERVER_DISPLAY_KEY, SERVER_DISPLAY_DEFAULT_VALUE);
        editor.putBoolean(LOCK_SCREEN_BOOL_KEY, LOCK_SCREEN_DEFAULT_VALUE);
        editor.putBoolean(HIGH_RESOLUTION_KEY, HIGH_RESOLUTION_DEFAULT_VALUE);
        editor.putString(POLYWORKS_SERVER_PORT, POLYWORKS_SERVER_PORT_DEFAULT_VALUE);
        editor.putBoolean(POLYWORKS_SERVER_MENU_KEY, POLYWORKS_SERVER_MENU_DEFAULT_VALUE);
        editor.remove(LAST_CONNECTED_PROJECT_KEY);
        editor.remove(CUSTOM_PROJECT_SERVER_KEY);
        editor.remove(PROJECT_SERVER_KEY);
        editor.commit();

        // The page map lives in its own file, outside the editor, so it is emptied separately;
        // afterwards getLastDisplayedPage returns PAGE_NOT_FOUND for every server type.
        saveServerData(new HashMap<Integer, Map<String, Object>>());
    }

    /**
     * The orientation is recorded whether value is true or false; getPreferredOrientation uses it
     * only while the lock is on, so turning the lock on captures the orientation the screen has at
     * that moment.
     */
    public void putLockScreenValue(boolean value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(LOCK_SCREEN_BOOL_KEY, value);
        editor.apply();

        // remember the current orientation as the preferred one
        putPreferredOrientation(getCurrentScreenOrientation());
    }

    public void putServerDisplayValue(boolean value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SERVER_DISPLAY_KEY, value);
        editor.apply();
    }

    /**
     * The two flags are always written as opposites: true stores automatic discovery true and the
     * PolyWorks server menu false, and false stores the reverse. The defaults written by
     * resetSavedData (true, false) keep the same pairing.
     */
    public void putAutomaticDiscoveryValue(boolean automaticDiscoveryValue) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(AUTOMATIC_DISCOVERY_KEY, automaticDiscoveryValue);

        // only one discovery method can be used at a time
        editor.putBoolean(POLYWORKS_SERVER_MENU_KEY, !automaticDiscoveryValue);
        editor.apply();
    }

    public boolean getAutomaticDiscoveryValue() {
        return sharedPreferences.getBoolean(AUTOMATIC_DISCOVERY_KEY, AUTOMATIC_DISCOVERY_DEFAULT_VALUE);
    }

    public void putHighResolutionValue(boolean value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(HIGH_RESOLUTION_KEY, value);
        editor.apply();
    }

    public void putSoundSourceStringValue(String stringValue) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SOUND_SOURCE_KEY, stringValue);
        editor.apply();
    }

    /**
     * Turns the stored flag into the ON or OFF string; with no stored value the default true gives
     * "on".
     */
    public String getServerDisplayStringValue() {
        String value;
        if (sharedPreferences.getBoolean(SERVER_DISPLAY_KEY, SERVER_DISPLAY_DEFAULT_VALUE)) {
            value = ON;
        } else {
            value = OFF;
        }
        return value;
    }

    public boolean getServerDisplayBooleanValue() {
        return sharedPreferences.getBoolean(SERVER_DISPLAY_KEY, SERVER_DISPLAY_DEFAULT_VALUE);
    }

    public String getSoundSourceStringValue() {
        return sharedPreferences.getString(SOUND_SOURCE_KEY, SOUND_SOURCE_DEFAULT_VALUE);
    }

    /**
     * Same mapping as the server display flag; a missing key reads as true and gives "on".
     */
    public String getHighResolutionStringValue() {
        String value;
        if (sharedPreferences.getBoolean(HIGH_RESOLUTION_KEY, HIGH_RESOLUTION_DEFAULT_VALUE)) {
            value = ON;
        } else {
            value = OFF;
        }
        return value;
    }

    public boolean getHighResolutionBooleanValue() {
        return sharedPreferences.getBoolean(HIGH_RESOLUTION_KEY, HIGH_RESOLUTION_DEFAULT_VALUE);
    }

    public boolean getPolyWorksMenuValue() {
        return sharedPreferences.getBoolean(POLYWORKS_SERVER_MENU_KEY, POLYWORKS_SERVER_MENU_DEFAULT_VALUE);
    }

    /**
     * 1 when enabled and 0 when disabled; with no stored value the default true gives 1.
     */
    public int getHighResolutionIntValue() {
        if (sharedPreferences.getBoolean(HIGH_RESOLUTION_KEY, HIGH_RESOLUTION_DEFAULT_VALUE)) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getLockScreenStringValue() {
        String value;
        if (isLockScreenEnabled()) {
            value = ON;
        } else {
            value = OFF;
        }
        return value;
    }

    /**
     * Static so it can run without an instance. It builds an application name of the form "<app
     * name> <short version> (<build label> <build version>)" from string resources and ClientInfo,
     * bundles it with the device fields, and stores the Gson JSON under DEVICE_INFO_KEY; commit
     * makes the write finish before returning.
     */
    public static void initializeClientInfo(final Context context) {
        final String appName = context.getResources().getString(R.string.talisman) + " " + ClientInfo.getShortVersion(context)
                + " (" + context.getResources().getString(R.string.build) + " " + String.format("%s", ClientInfo.getBuildVersion(context)) + ")";
        final DeviceInfo deviceInfo = new DeviceInfo(appName, ClientInfo.getDeviceName(), ClientInfo.getDeviceOS(),
                ClientInfo.getDeviceModel(), ClientInfo.getUniqueID(context));
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(DEVICE_INFO_KEY, deviceInfo.toString());
        editor.commit();
    }

    private boolean isLockScreenEnabled() {
        return sharedPreferences.getBoolean(LOCK_SCREEN_BOOL_KEY, LOCK_SCREEN_DEFAULT_VALUE);
    }

    private void putPreferredOrientation(final int orientation) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREFERRED_ORIENTATION_KEY, orientation);
        editor.apply();
    }

    /**
     * Stored as the server's own JSON; getProjectServerValue decodes it, and resetSavedData
     * removes it.
     */
    public void putProjectServerValue(final ProjectServer value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PROJECT_SERVER_KEY, value.toJSON());
        editor.apply();
    }

    public void putCustomProjectServerValue(final ProjectServer value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CUSTOM_PROJECT_SERVER_KEY, value.toJSON());
        editor.apply();
    }

    /**
     * A missing key reads as the empty string, which is mapped to
     * ProjectServer.emptyProjectServer() rather than being passed to fromJSON.
     */
    public ProjectServer getCustomProjectServerValue() {
        final String projectServerJSON = sharedPreferences.getString(CUSTOM_PROJECT_SERVER_KEY, "");
        if (projectServerJSON.isEmpty()) {
            return ProjectServer.emptyProjectServer();
        } else {
            return ProjectServer.fromJSON(projectServerJSON);
        }
    }

    public ProjectServer getProjectServerValue() {
        final String projectServerJSON = sharedPreferences.getString(PROJECT_SERVER_KEY, "");
        if (projectServerJSON.isEmpty()) {
            return ProjectServer.emptyProjectServer();
        } else {
            return ProjectServer.fromJSON(projectServerJSON);
        }
    }

    public void putLastConnectedProject(final Project value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LAST_CONNECTED_PROJECT_KEY, value.toJSON());
        editor.apply();
    }

    public void removeLastConnectedProject() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(LAST_CONNECTED_PROJECT_KEY);
        editor.apply();
    }

    /**
     * The empty string read for a missing key goes straight to Project.fromJSON, and what that
     * returns decides whether updateLastConnectedProject finds a project.
     */
    public Project getLastConnectedProject() {
        final String lastConnectedProjectJSON = sharedPreferences.getString(LAST_CONNECTED_PROJECT_KEY, "");
        return Project.fromJSON(lastConnectedProjectJSON);
    }

    /**
     * Copies the name and workspace reported by serverInfo into the stored project and writes it
     * back. Returns false without writing anything when getLastConnectedProject yields null.
     */
    public boolean updateLastConnectedProject(final ServerInfo serverInfo) {
        boolean updated = false;
        final Project lastConnectedProject = getLastConnectedProject();
        if (lastConnectedProject != null) {
            lastConnectedProject.setName(serverInfo.getName());
            lastConnectedProject.setWorkspace(serverInfo.getWorkspace());

            putLastConnectedProject(lastConnectedProject);
            updated = true;
        }
        return updated;
    }

    public String getPolyWorksServerPortStringValue() {
        return sharedPreferences.getString(POLYWORKS_SERVER_PORT, POLYWORKS_SERVER_PORT_DEFAULT_VALUE);
    }

    /**
     * Reads the Integer stored under LAST_PAGE_KEY for serverType. A missing server type, a
     * missing key or a read failure gives PAGE_NOT_FOUND (-1). Example: after
     * saveLastDisplayedPage(3, 1) on an empty map, getLastDisplayedPage(1) returns 3 and
     * getLastDisplayedPage(2) returns -1.
     */
    public int getLastDisplayedPage(final int serverType) {
        int lastDisplayedPage = PAGE_NOT_FOUND;
        final Integer lastDisplayedPageInt = (Integer) getServerDataObject(serverType, LAST_PAGE_KEY);
        if (lastDisplayedPageInt != null) {
            lastDisplayedPage = lastDisplayedPageInt;
        }
        return lastDisplayedPage;
    }

    /**
     * Uses a separate key, so the mode page and the last page of the same server type coexist in
     * one inner map.
     */
    public int getLastDisplayedModePage(final int serverType) {
        int lastDisplayedModePage = PAGE_NOT_FOUND;
        final Integer lastDisplayedModePageInt = (Integer) getServerDataObject(serverType, LAST_ACCESSED_MODE_PAGE_KEY);
        if (lastDisplayedModePageInt != null) {
            lastDisplayedModePage = lastDisplayedModePageInt;
        }
        return lastDisplayedModePage;
    }

    /**
     * Returns whether the map file was rewritten; note the argument order (page, then server type)
     * is the reverse of putServerDataObject's.
     */
    public boolean saveLastDisplayedPage(final int lastDisplayedPage, final int serverType) {
        return putServerDataObject(serverType, LAST_PAGE_KEY, lastDisplayedPage);
    }

    public boolean saveLastDisplayedModePage(final int lastDisplayedModePage, final int serverType) {
        return putServerDataObject(serverType, LAST_ACCESSED_MODE_PAGE_KEY, lastDisplayedModePage);
    }

    // Returns true until a value has been stored with putFirstTimeApplicationStart.
    public boolean isFirstTimeApplicationStart() {
        return sharedPreferences.getBoolean(FIRST_TIME_START_KEY, true);
    }

    /**
     * Once any value is stored, isFirstTimeApplicationStart returns it instead of true;
     * resetSavedData does not clear this key.
     */
    public void putFirstTimeApplicationStart(boolean value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FIRST_TIME_START_KEY, value);
        editor.apply();
    }

    // Saved server data stored as a Map<Integer, Map<String, Object>> (serverType, <key, value>[])
    @SuppressWarnings("unchecked")
    private Map<Integer, Map<String, Object>> getServerData() throws FileNotFoundException {
        // Opens through the application instance rather than a caller's Context, so the file
        // always lives in the app's private files directory.
        final TalismanApplication app = TalismanApplication.getInstance();

        FileInputStream fis = null;
        try {
            // A missing file is rethrown: putServerDataObject uses it to start a fresh map, while
            // getServerDataObject treats it as no data.
            fis = app.openFileInput(SAVED_SERVER_DATA_FILE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        Object obj = null;
        // Try-with-resources closes both streams; any read or deserialization error leaves obj
        // null.
        try (FileInputStream stream = fis; ObjectInputStream ois = new ObjectInputStream(stream)) {
            obj = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A file that cannot be read back is taken as holding no data, and the next save replaces it.
        return obj != null ? (Map<Integer, Map<String, Object>>) obj : new HashMap<Integer, Map<String, Object>>();
    }

    // Saved server data stored as a Map<Integer, Map<String, Object>> (serverType, <key, value>[])
    private boolean saveServerData(Map<Integer, Map<String, Object>> obj) {
        boolean isSaveSuccessful = false;
        try {
            // openFileOutput in MODE_PRIVATE replaces the existing contents, so the map passed in
            // must hold the complete data for every server type.
            FileOutputStream fos = TalismanApplication.getInstance().openFileOutput(SAVED_SERVER_DATA_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
            isSaveSuccessful = true;
        } catch (Exception e) {
            // Any failure, including an object that cannot be serialized, leaves the result false.
            e.printStackTrace();
        }
        return isSaveSuccessful;
    }

    /**
     * Each lookup deserializes the whole file. Any exception, FileNotFoundException included,
     * gives null, which the page getters turn into PAGE_NOT_FOUND.
     */
    private Object getServerDataObject(int serverType, String key) {
        Object resultObj = null;
        try {
            Map<String, Object> serverData = getServerData().get(serverType);
            if (serverData != null) {
                resultObj = serverData.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultObj;
    }

    /**
     * Read-modify-write of the whole file: loads the full map, sets key in serverType's inner map
     * and writes everything back. Example: starting from {1: {last_page: 3}}, storing mode page 2
     * for type 1 saves {1: {last_page: 3, last_accessed_mode_page: 2}}.
     */
    private boolean putServerDataObject(int serverType, String key, Object obj) {
        boolean isSaveSuccessful = false;
        try {
            Map<Integer, Map<String, Object>> savedData = getServerData();
            Map<String, Object> serverData = savedData.get(serverType);
            if (serverData == null) {
                // Server data not yet saved, create it
                serverData = new HashMap<String, Object>();
            }
            serverData.put(key, obj);
            savedData.put(serverType, serverData);
            isSaveSuccessful = saveServerData(savedData);
        } catch (FileNotFoundException e) {
            // Create the server data file if does not exists
            Map<String, Object> serverData = new HashMap<String, Object>();
            serverData.put(key, obj);
            Map<Integer, Map<String, Object>> newSavedData = new HashMap<Integer, Map<String, Object>>();
            newSavedData.put(serverType, serverData);
            // This result is returned just like the normal path's, so callers cannot tell a first
            // save from a later one.
            isSaveSuccessful = saveServerData(newSavedData);
        }
        return isSaveSuccessful;
    }

    @SuppressWarnings("deprecation")
    private int getCurrentScreenOrientation() {
        int orientation;
        // ROTATION_0 maps to portrait, 90 to landscape and 180 to reverse portrait; ROTATION_270
        // and any other value fall to reverse landscape.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        return orientation;
    }

    public DeviceInfo getDeviceInfo() {
        final String deviceInfoJSON = sharedPreferences.getString(DEVICE_INFO_KEY, "");
        return DeviceInfo.fromJson(deviceInfoJSON);
    }

    public int getPreferredOrientation() {
        if (!isLockScreenEnabled()) {
            // Without the orientation lock, revert back to dynamic orientation
            return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        } else {
            // With the lock on but no orientation ever stored, FULL_SENSOR is returned here too.
            return sharedPreferences.getInt(PREFERRED_ORIENTATION_KEY, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * commit writes synchronously before logging, and both the key and the value go to the debug
     * log.
     */
    public void saveString(final String key, final String value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
        Log.d(TAG, "Preference [" + key + "] saved with value: " + value);
    }

    /**
     * A saved string becomes a Locale with only its language part set; when nothing has been
     * saved, defaultLocale is returned unchanged.
     */
    public Locale getLanguage(Locale defaultLocale) {
        final String language = sharedPreferences.getString(LANGUAGE_KEY, null);
        return null == language ? defaultLocale : new Locale(language);
    }

    public void saveLanguage(final String locale) {
        saveString(LANGUAGE_KEY,  locale);
    }

    /**
     * Holds the application and device details that initializeClientInfo stores. toString and
     * fromJson are inverse Gson conversions that use the field names as JSON keys.
     */
    public static class DeviceInfo {
        private final String applicationVersion;
        private final String deviceName;
        private final String deviceOsVersion;
        private final String deviceModelVersion;
        private final String deviceID;

        public DeviceInfo(final String applicationVersion, final String deviceName, final String deviceOSVersion,
                          final String deviceModelVersion, final String deviceID) {
            this.applicationVersion = applicationVersion;
            this.deviceName = deviceName;
            this.deviceOsVersion = deviceOSVersion;
            this.deviceModelVersion = deviceModelVersion;
            this.deviceID = deviceID;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        public static DeviceInfo fromJson(final String json) {
            return new Gson().fromJson(json, DeviceInfo.class);
        }

        public String getApplicationVersion() {
            return applicationVersion;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceOsVersion() {
            return deviceOsVersion;
        }

        public String getDeviceModelVersion() {
            return deviceModelVersion;
        }

        public String getDeviceID() {
            return deviceID;
        }
    }
}
