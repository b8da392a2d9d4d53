// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), whose GL renderer and native code cannot run here.
// Only the members the app calls, with the real names.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
