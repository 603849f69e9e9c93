/*
 * Process-wide singleton that reads the store id from Flutter's shared-preferences file.
 */
package util;

import android.content.Context;

public class StoreInfo {

    /**
     * Created eagerly when the class loads and has no fields, so getInstance always returns this
     * same object.
     */
    private static final StoreInfo instance = new StoreInfo();

    public static StoreInfo getInstance() {
        return instance;
    }

    /**
     * The store id that Flutter saved, or that MainApplication copied from "user_info". Null when
     * there is none.
     */
    public String getStoreId(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.store_id", null);
    }
}
