/*
 * Checks MainApplication.onCreate's copy of string values from the user_info preferences into
 * Flutter's preferences under flutter.-prefixed keys, and that it copies nothing once Flutter's
 * file holds data.
 */
package com.galrilix;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * Robolectric creates the manifest's application class and has already run its onCreate once
     * before each test, with empty preferences.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    private SharedPreferences preferences(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void startCopiesUserInfoStringsWhileFlutterPreferencesAreEmpty() {
        // The int value is expected to be left behind; only strings carry over.
        preferences("user_info").edit().putString("store_id", "s9").putInt("visits", 3).commit();
        app.onCreate();
        assertEquals(Map.of("flutter.store_id", "s9"), preferences("FlutterSharedPreferences").getAll());
    }

    @Test
    public void startCopiesNothingWhenFlutterPreferencesHoldData() {
        // Any existing Flutter entry blocks the whole copy, so neither store_id nor name is taken
        // over.
        preferences("FlutterSharedPreferences").edit().putString("flutter.store_id", "kept").commit();
        preferences("user_info").edit().putString("store_id", "s9").putString("name", "Ann").commit();
        app.onCreate();
        assertEquals(Map.of("flutter.store_id", "kept"), preferences("FlutterSharedPreferences").getAll());
    }
}
