package com.zalvalor.talisman.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Class used to generate a unique application installation identifier
 */
public class UniqueDeviceIdentifier {

    private final static String PREFERENCES_NAME = "TALISMAN_PREFERENCES";
    private final static String KEY_ID = "KEY_ID";

    /**
     * Returns a unique id
     * The generate ID is 32 hexadecimal characters string that is generated once and persisted locally
     *
     * @return a unique 32 hexadecimal characters string that is generated once and persisted locally
     */
    public static String getUniqueDeviceIDString(Context context) {

        SharedPreferences sharedPrefs = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        String id = sharedPrefs.getString(KEY_ID, null);

        // if sharedPrefs has not been set
        if (id == null) {
            // generate new uniqueID
            id = generateMD5String(UUID.randomUUID().toString());

            // save uniqueID to shared prefs
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_ID, id);
            editor.apply();
        }

        return id;
    }

    /**
     * Returns an MD5 string formatted to 32 hexadecimal characters (0 padded)
     *
     * @return an MD5 string formatted to 32 hexadecimal characters (0 padded)
     */
    private static String generateMD5String(String s) {

        String md5String = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(), 0, s.length());
            md5String = new BigInteger(1, digest.digest()).toString(16);
            while (md5String.length() < 32) {
                md5String = "0" + md5String;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5String;
    }

}
