/*
 * Minimal logger that writes error messages to Android's log under its tag.
 */
package calvofen.com.sdk.utils;

import android.util.Log;

public class Twig {
    private final String _tag;

    public Twig(int level, String tag, boolean enabled) {
        _tag = tag;
    }

    public void e(String message) {
        Log.e(_tag, message);
    }
}
