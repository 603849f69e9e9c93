/*
 * Runs at app start and, when the Flutter preferences file holds no entries, copies every string
 * entry of the user_info preferences into it under keys prefixed with flutter., so the Flutter
 * side can read them.
 */
package com.galrilix;

import android.content.SharedPreferences;

import java.util.Map;

import app.BaseApplication;

public class MainApplication extends BaseApplication {

    private void copyFlutterPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        if (sharedPreferences != null) {
            Map<String, ?> sharedPreferencesMap = sharedPreferences.getAll();
            // Any existing Flutter entry stops the copy, so once a string has been copied, later
            // starts return here.
            if (sharedPreferencesMap != null && !sharedPreferencesMap.isEmpty()) {
                return;
            }
        }

        SharedPreferences userInfoPreferences = this.getSharedPreferences("user_info", MODE_PRIVATE);
        if (userInfoPreferences == null) {
            return;
        }

        Map<String, ?> preferencesMap = userInfoPreferences.getAll();
        if (preferencesMap == null || preferencesMap.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                continue;
            }
            editor.putString("flutter." + entry.getKey(), (String) value);
        }
        // Non-string values were skipped above; commit writes synchronously, so the copied keys
        // are stored before onCreate goes on.
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        copyFlutterPreferences();
    }
}
