/*
 * Makes map marker icons from generated bitmaps. The centre icon is a 24 by 24 px square of one
 * colour, built once on first access through lazy.
 */
package lime.taxi.key.lib.ngui.utils.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory

/**
 * The marker images of the map screens.
 */
class MapIconProvider(private val context: Context) {

    /**
     * The pin shown over the map centre (Java: getCenterIcon()).
     */
    val centerIcon: Icon by lazy { IconFactory.getInstance(context).fromBitmap(solidBitmap(CENTER_COLOR)) }

    private fun solidBitmap(color: Int): Bitmap {
        // eraseColor fills every pixel of the ARGB_8888 bitmap with the given colour.
        return Bitmap.createBitmap(ICON_SIZE_PX, ICON_SIZE_PX, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    }

    companion object {
        private const val ICON_SIZE_PX = 24
        private val CENTER_COLOR = Color.rgb(0x8B, 0xC3, 0x4A)
    }
}
