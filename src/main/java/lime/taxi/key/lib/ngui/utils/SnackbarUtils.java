/*
 * Shows long-duration snackbars found from the given view. The coloured variants build the
 * snackbar and pass it to showColored, which paints its view before showing it.
 */
package lime.taxi.key.lib.ngui.utils;

import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Short messages at the bottom of the screen. Warnings, successes and errors get their own
 * background colour.
 */
public final class SnackbarUtils {
    /**
     * These are opaque colours, since Color.rgb sets alpha to 255.
     */
    private static final int COLOR_WARNING = Color.rgb(0xF5, 0x7C, 0x00);
    private static final int COLOR_SUCCESS = Color.rgb(0x38, 0x8E, 0x3C);
    private static final int COLOR_ERROR = Color.rgb(0xD3, 0x2F, 0x2F);

    private SnackbarUtils() {
    }

    public static void show(View anchor, String text) {
        Snackbar.make(anchor, text, Snackbar.LENGTH_LONG).show();
    }

    public static void show(View anchor, int textRes) {
        Snackbar.make(anchor, textRes, Snackbar.LENGTH_LONG).show();
    }

    public static void showWarning(View anchor, int textRes) {
        showColored(Snackbar.make(anchor, textRes, Snackbar.LENGTH_LONG), COLOR_WARNING);
    }

    public static void showSuccess(View anchor, String text) {
        showColored(Snackbar.make(anchor, text, Snackbar.LENGTH_LONG), COLOR_SUCCESS);
    }

    public static void showError(View anchor, int textRes) {
        showColored(Snackbar.make(anchor, textRes, Snackbar.LENGTH_LONG), COLOR_ERROR);
    }

    private static void showColored(Snackbar snackbar, int color) {
        // Setting the colour on the snackbar's root view replaces its themed background. The text
        // keeps its theme colour while the bar changes.
        snackbar.getView().setBackgroundColor(color);
        snackbar.show();
    }
}
