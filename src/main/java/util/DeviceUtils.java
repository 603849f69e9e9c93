/*
 * Reads ANDROID_ID from Settings.Secure; the tests write this value with Settings.Secure.putString
 * before the app reads it.
 */
package util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

    /**
     * The device's ANDROID_ID, which names this device's SQS queue.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
