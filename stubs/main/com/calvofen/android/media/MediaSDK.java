// Stand-in for the maker's native media engine: it only keeps the context the SDK hands in.
package com.calvofen.android.media;

import android.content.Context;

public class MediaSDK {
    private static Context _context;

    public static void setContext(Context context) {
        _context = context;
    }
}
