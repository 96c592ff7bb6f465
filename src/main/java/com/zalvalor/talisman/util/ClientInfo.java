/*
 * Static helpers that describe the device and the running app for callers elsewhere in the app: OS
 * release, a brand-and-model label, a host name, an identifier, screen metrics, orientation and
 * app version. Every method reads platform state (Build, resources, package manager, window
 * manager) or app preferences on each call, and none keeps state of its own. Where the platform
 * reports nothing usable, most lookups fall back to an empty string, a caller-given default or
 * "Unknown".
 */
package com.zalvalor.talisman.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvalor.talisman.network.thread.Struct;

import java.lang.reflect.Method;

public final class ClientInfo {

	// Screen layout
	private static final String LAYOUT_SIZE_SMALL = "small";
	private static final String LAYOUT_SIZE_NORMAL = "normal";
	private static final String LAYOUT_SIZE_LARGE = "large";
	private static final String LAYOUT_SIZE_XLARGE = "xlarge";
	private static final String LAYOUT_SIZE_UNDEFINED = "undefined";

	/**
	 * Private constructor.
	 */
	private ClientInfo() {
		super();
	}

	/**
	 * Get the OS version.
	 *
	 * @return the OS version
	 */
	public static String getDeviceOS() {
		return "Android " + Build.VERSION.RELEASE;
	}

	/**
	 * This method is used to determine a model of the device.
	 *
	 * @return the device name as — <brand> <model>
	 */
	public static String getDeviceModel() {
		// Joins brand and model with one space, dropping the space when either side is empty:
		// "Samsung" and "SM-G991B" give "Samsung SM-G991B", "Samsung" with no model gives
		// "Samsung", and both empty give "Unknown".
		String brandName = getBrandName();
		if (!brandName.isEmpty()) {
			brandName += " ";
		}
		String modelName = getModelName();
		if (modelName.isEmpty()) {
			brandName = brandName.trim();
		}
		modelName = brandName + modelName;
		if (modelName.isEmpty()) {
			modelName = capitalize(Build.UNKNOWN);
		}
		return modelName;
	}

	/**
	 * Tries Build.BRAND, then Build.MANUFACTURER, and only gives up with "" when both equal
	 * Build.UNKNOWN.
	 */
	public static String getBrandName() {
		String brandName = Build.BRAND;
		if (isUnknown(brandName)) {
			brandName = Build.MANUFACTURER;
		}
		if (isUnknown(brandName)) {
			brandName = "";
		}
		// The empty check is needed because capitalize reads charAt(0) and would throw on "".
		if (!brandName.isEmpty()) {
			brandName = capitalize(brandName);
		}
		return brandName;
	}

	public static boolean isUnknown(String value) {
		return Build.UNKNOWN.equals(value);
	}

	/**
	 * Upper-cases only the first character, so "unknown" becomes "Unknown"; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String capitalize(String informationToBeCapitalized) {
		return Character.toUpperCase(informationToBeCapitalized.charAt(0)) + informationToBeCapitalized.substring(1);
	}

	public static String getModelName() {
		String modelName = Build.MODEL;
		if (isUnknown(modelName)) {
			modelName = "";
		}
		return modelName;
	}

	public static String getDeviceName() {
		// Falls back to "Unknown" when the net.hostname property cannot be read.
		return getHostName(capitalize(Build.UNKNOWN));
	}

	public static String getHostName(String defaultValue) {
		String hostName = defaultValue;
		try {
			// Build.getString is hidden, so it is reached through reflection
			Method getString = Build.class.getDeclaredMethod("getString", String.class);
			getString.setAccessible(true);
			// Any failure, including the method not existing or invoke returning null (toString
			// then throws), is caught and leaves defaultValue as the result.
			hostName = getString.invoke(null, "net.hostname").toString();
		}
		catch (Exception ex) {
		}
		return hostName;
	}

	public static String getUniqueID(Context context) {
		String uniqueId = UniqueDeviceIdentifier.getUniqueDeviceIDString(context);
		// The fallback passes "" as the default, so the result can still be empty when neither
		// source gives a value.
		if (uniqueId.isEmpty()) {
			uniqueId = getHostName("");
		}
		return uniqueId;
	}

	public static int getScreenDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}

	public static String getScreenLayoutSize(Context context) {
		// The mask keeps only the size bits of screenLayout, dropping the long/round flags that
		// share the same int.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		String screenLayoutSize = "";
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			screenLayoutSize = LAYOUT_SIZE_LARGE;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			screenLayoutSize = LAYOUT_SIZE_NORMAL;
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			screenLayoutSize = LAYOUT_SIZE_SMALL;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			screenLayoutSize = LAYOUT_SIZE_XLARGE;
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			screenLayoutSize = LAYOUT_SIZE_UNDEFINED;
			break;
		}
		// A size value none of the cases match leaves the result as "".
		return screenLayoutSize;
	}

	public static String getShortVersion(Context context) {
		String versionName = "";
		try {
			// Returns "" when the package manager cannot find this app's own package.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e) {
		}
		return versionName;
	}

	public static String getBuildVersion(Context context) {
		String versionCode = "";
		try {
			// The integer versionCode is turned into text, so 42 becomes "42", and "" means the
			// lookup failed.
			versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		}
		catch (NameNotFoundException e) {
		}
		return versionCode;
	}

	public static int getOrientation(Context context) {
		int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int orientation = Struct.Orientation.OrientationLandscapeRight.getValue();
		// Maps display rotation to the Struct.Orientation codes: 0 is portrait, 90 landscape left,
		// 180 portrait upside down, and 270 or any other value landscape right.
		switch (rotation) {
		case Surface.ROTATION_90:
			orientation = Struct.Orientation.OrientationLandscapeLeft.getValue();
			break;
		case Surface.ROTATION_180:
			orientation = Struct.Orientation.OrientationPortraitUpsideDown.getValue();
			break;
		case Surface.ROTATION_0: // Primary
			orientation = Struct.Orientation.OrientationPortrait.getValue();
			break;
		case Surface.ROTATION_270:
		default:
			orientation = Struct.Orientation.OrientationLandscapeRight.getValue();
			break;
		}
		return orientation;
	}

	public static int getHighResolution(Context context) {
		return new TalismanSharedPreferences(context).getHighResolutionIntValue();
	}
}
