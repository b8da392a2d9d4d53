/*
 * Shows a dialog on the activity asking the user to turn on location. On agreement it starts the
 * system location settings from the fragment, so the result returns to that fragment's
 * onActivityResult.
 */
package lime.taxi.key.lib.ngui.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import lime.taxi.key.id181.R;

/**
 * Asks the user to turn on location. Agreeing opens the system location settings; the fragment
 * gets the answer in onActivityResult with request code {@link #REQUEST_CODE}.
 */
public class LocationSettings {
    public static final int REQUEST_CODE = 1000;

    private final Activity activity;
    private final Fragment fragment;

    public LocationSettings(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void requestLocationSettings() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.location_settings_title)
                .setMessage(R.string.location_settings_message)
                .setPositiveButton(R.string.location_settings_open, (dialog, which) -> openSettings())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openSettings() {
        // A fragment that is no longer attached cannot start an activity for a result, because
        // Fragment throws IllegalStateException. A late tap after the screen closed therefore does
        // nothing.
        if (fragment.isAdded()) {
            fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE);
        }
    }
}
