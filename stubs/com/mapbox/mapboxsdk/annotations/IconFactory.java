// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {
    private static IconFactory instance;
    private int nextId;

    private IconFactory() {
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory();
        }
        return instance;
    }

    public synchronized Icon fromBitmap(Bitmap bitmap) {
        return new Icon("com.mapbox.icons.icon_" + (++nextId), bitmap);
    }
}
