/*
 * Static store for the upload token in private shared preferences named calvofen. init must run
 * first, since _preferences stays null until then. apply writes in the background, but the value
 * is readable at once.
 */
package calvofen.com.sdk.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class CalvofenPreferences {
    private static final String UPLOAD_TOKEN = "upload_token";

    private static SharedPreferences _preferences;

    public static void init(Context context) {
        _preferences = context.getSharedPreferences("calvofen", Context.MODE_PRIVATE);
    }

    public static void setUploadToken(String uploadToken) {
        _preferences.edit().putString(UPLOAD_TOKEN, uploadToken).apply();
    }

    public static String getUploadToken() {
        return _preferences.getString(UPLOAD_TOKEN, null);
    }
}
