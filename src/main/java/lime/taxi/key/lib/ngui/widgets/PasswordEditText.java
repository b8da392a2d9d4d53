/*
 * An EditText set up in code for numeric entry of one centred character, about one em wide.
 */
package lime.taxi.key.lib.ngui.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * One cell of the PIN editor: a single centred digit.
 */
public class PasswordEditText extends AppCompatEditText {

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter rejects any input that would make the text longer than one character.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        setGravity(Gravity.CENTER);
        setEms(1);
    }

    /** Puts the cursor behind the digit, so the cell is ready for the next key. */
    public void resetState() {
        // length() is 0 or 1 here, so the cursor goes to the start of an empty cell or after its
        // digit.
        setSelection(length());
    }
}
