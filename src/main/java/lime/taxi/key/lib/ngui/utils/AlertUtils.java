/*
 * Builds message dialogs as DialogFragments. Every public factory goes through create(), which
 * stores the texts and buttons in fields of an AlertDialogFragment. onCreateDialog then turns
 * those fields into an AlertDialog when the fragment is shown. Titles and messages come either as
 * text or as string resource ids, and a nonzero resource id wins over text. A missing positive
 * button becomes an OK button that only closes the dialog, and a missing negative button is left
 * out.
 */
package lime.taxi.key.lib.ngui.utils;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Factories of simple message dialogs. Each returns a DialogFragment; the caller shows it with
 * show(FragmentManager, tag).
 */
public final class AlertUtils {
    private AlertUtils() {
    }

    /**
     * Resource variant: create() leaves the text fields null, so the ids set here are what
     * onCreateDialog uses. Passing 0 for an id leaves that part of the dialog out.
     */
    public static DialogFragment createDialog(int titleRes, int messageRes, DialogBtnData positive, DialogBtnData negative) {
        AlertDialogFragment f = create(null, null, positive, negative);
        f.titleRes = titleRes;
        f.messageRes = messageRes;
        return f;
    }

    public static DialogFragment createDialog(String title, String message, DialogBtnData positive, DialogBtnData negative) {
        return create(title, message, positive, negative);
    }

    /**
     * A message with a single OK button.
     */
    public static DialogFragment createErrorDialog(String message) {
        return create(null, message, null, null);
    }

    /**
     * A titled message (may hold spans, e.g. from Html) with a single OK button.
     */
    public static DialogFragment createInfoDialog(String title, CharSequence message) {
        return create(title, message, null, null);
    }

    public static DialogFragment createConfirmDialog(String title, String message, DialogBtnData positive, DialogBtnData negative) {
        return create(title, message, positive, negative);
    }

    private static AlertDialogFragment create(CharSequence title, CharSequence message, DialogBtnData positive, DialogBtnData negative) {
        AlertDialogFragment f = new AlertDialogFragment();
        f.title = title;
        f.message = message;
        f.positive = positive;
        f.negative = negative;
        return f;
    }

    /**
     * Shows an AlertDialog built from its fields. Without a positive button an OK button closes it.
     */
    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Set by the factories before the fragment is shown. titleRes and messageRes use 0 to mean
         * unset.
         */
        CharSequence title;
        CharSequence message;
        int titleRes;
        int messageRes;
        DialogBtnData positive;
        DialogBtnData negative;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            // The resource id is checked first, so with both titleRes and title set the resource
            // is shown. With neither set, the dialog has no title.
            if (titleRes != 0) {
                builder.setTitle(titleRes);
            } else if (title != null) {
                builder.setTitle(title);
            }
            if (messageRes != 0) {
                builder.setMessage(messageRes);
            } else if (message != null) {
                builder.setMessage(message);
            }
            if (positive != null) {
                builder.setPositiveButton(positive.getText(), (dialog, which) -> runAction(positive));
            } else {
                // A null listener still closes the dialog on tap, which gives createErrorDialog
                // and createInfoDialog their single OK button.
                builder.setPositiveButton(android.R.string.ok, null);
            }
            if (negative != null) {
                builder.setNegativeButton(negative.getText(), (dialog, which) -> runAction(negative));
            }
            return builder.create();
        }

        /**
         * The dialog closes on either button by itself; this only runs the button's action when it
         * has one.
         */
        private static void runAction(DialogBtnData button) {
            if (button.getAction() != null) {
                button.getAction().invoke();
            }
        }
    }
}
