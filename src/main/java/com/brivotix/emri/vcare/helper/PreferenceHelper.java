/*
 * Persists the device's activation state and the logged-in user. The activation flags and the
 * device token live in a private file named after the package plus ".management.attributes". The
 * user is kept as raw JSON in the default shared preferences, so clearing the user leaves
 * activation intact. Every write uses commit, which saves synchronously before returning.
 */
package com.brivotix.emri.vcare.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.brivotix.emri.vcare.model.User;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper extends com.brivotix.android.library.PreferenceHelper {

    /**
     * Key names inside the preference files; renaming one orphans values already stored under the
     * old name.
     */
    private static final String ACTIVATION_PREF = "device_activation";
    private static final String ACTIVATION_TOKEN = "device_activation_token";
    private static final String MY_INSTANCE_PREF = "device_instance_activation";
    /**
     * Appended to the package name, so package a.b stores its activation data in the file
     * a.b.management.attributes.
     */
    private static final String MANAGEMENT_SETTINGS = ".management.attributes";
    private static final String USER_PREF = "user";


    public static void setDeviceActive(Context context, boolean isActive) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                + MANAGEMENT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(ACTIVATION_PREF, isActive);
        editor.commit();
    }

    public static boolean isDeviceActive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                + MANAGEMENT_SETTINGS, Context.MODE_PRIVATE);
        return preferences.getBoolean(ACTIVATION_PREF, false);
    }

    public static void setDeviceInstanceActive(Context context, boolean isActive) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                + MANAGEMENT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MY_INSTANCE_PREF, isActive);
        editor.commit();
    }

    public static boolean isDeviceInstanceActive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                + MANAGEMENT_SETTINGS, Context.MODE_PRIVATE);
        return preferences.getBoolean(MY_INSTANCE_PREF, false);
    }

    public static void setDeviceToken(Context context, String token) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                + MANAGEMENT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ACTIVATION_TOKEN, token);
        editor.commit();
    }

    public static String getDeviceToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()
                + MANAGEMENT_SETTINGS, Context.MODE_PRIVATE);
        // An unset token reads back as the empty string.
        return preferences.getString(ACTIVATION_TOKEN, "");
    }


    /**
     * Stores the JSON as given without validating it; a malformed string only shows up later, when
     * getUserContext tries to parse it.
     */
    public static void setUserContext(Context context, String json) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_PREF, json);
        editor.commit();
    }
    
    /**
     * Returns null when nothing is stored, the stored string is empty, or parsing throws a JSON or
     * date error. Callers must null-check even after hasUserContext returns true.
     */
    public static User getUserContext(Context context) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            User user = new User();
            String json = preferences.getString(USER_PREF, "");
            if (!TextUtils.isEmpty(json)) {
                user.parseFromJson(new JSONObject(json));
                return user;
            } else {
                return null;
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * True for any non-empty stored string, including one that getUserContext would fail to parse.
     */
    public static boolean hasUserContext(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = preferences.getString(USER_PREF, "");
        return !TextUtils.isEmpty(json);
    }

    public static void removeUserContext(Context context) {
        // Clears every key in the default preferences, not only the user entry; the activation
        // file is left untouched.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }
}
