// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    private final String id;
    private final Bitmap bitmap;

    Icon(String id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }

    public String getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
