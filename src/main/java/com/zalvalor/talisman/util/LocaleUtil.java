package com.zalvalor.talisman.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.ServerData;
import com.zalvalor.talisman.network.thread.TalismanLanguage;

import java.util.Locale;

public class LocaleUtil {

	/**
	 * Uses the server language if available and stores it in shared preferences; otherwise falls back to the stored language, then to the device locale.
	 *
	 * @param context the activity context
	 * @return the new context with the selected locale
	 */
	public static Context updateContext(Context context) {
		// Order of preference: server language, which is also saved, then the saved language, then
		// the device locale.
		Locale deviceLocale = Locale.getDefault();
		Locale serverLocale = serverLocale();
		TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(context);

		Locale locale;
		if (serverLocale != null) {
			talismanSharedPreferences.saveLanguage(serverLocale.getLanguage());
			locale = serverLocale;
		}
		else {
			locale = talismanSharedPreferences.getLanguage(deviceLocale);
		}

		// Getting resource and setting configuration information
		Resources resources = context.getResources();
		// Copies the current configuration so the change applies only to the returned context.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);

		// Getting the context
		return context.createConfigurationContext(configuration);
	}

	/**
	 * @return the Locale of the server, or null if no server data is available.
	 */
	private static Locale serverLocale() {
		ServerData data = TalismanServer.INSTANCE.getServerData();
		if (data != null) {
			// A language id that TalismanLanguage does not know gives English.
			String languageCode = TalismanLanguage.valueOf(data.getLanguage()).getCode();
			return new Locale(languageCode);
		}
		return null;
	}
}
