/*
 * Collects the description for a favourite address on a single screen. newInstance puts the
 * address key into the arguments, and onCreateView wires the OK button. onOkClicked checks the
 * text, stores it in the shared AddressProvider, leaves the screen and sends the event. The
 * address search screen below picks up that stored description when EventAddFavoriteAddress
 * reaches it, so the provider is the state both screens share.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.greenrobot.event.EventBus;
import lime.taxi.key.id181.R;

/**
 * Asks the description (name) of the favourite being added. OK stores it in the AddressProvider,
 * closes this screen and posts EventAddFavoriteAddress to the screen that chose the address.
 */
public class frmAddressDescription extends AbstractBaseFragment {
    private static final String PARAM_ADDRESS_KEY = "param_address_key";

    private EditText edDescription;

    public static frmAddressDescription newInstance(String addressKey) {
        frmAddressDescription f = new frmAddressDescription();
        Bundle args = new Bundle();
        args.putString(PARAM_ADDRESS_KEY, addressKey);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frmaddressdescription, container, false);
        edDescription = root.findViewById(R.id.edDescription);
        root.findViewById(R.id.btnOK).setOnClickListener(v -> onOkClicked());
        return root;
    }

    private void onOkClicked() {
        // The text is trimmed first, so a text of spaces only counts as empty and shows the error
        // instead of being saved.
        String description = edDescription.getText().toString().trim();
        if (TextUtils.isEmpty(description)) {
            edDescription.setError(getString(R.string.address_description_empty));
            return;
        }
        getSession().getSettings().getAddressProvider().setFavoriteDescription(description);
        hideKeyboard(edDescription);
        // Popped at once, so the screen below is started (and listening) when the event is posted.
        getParentFragmentManager().popBackStackImmediate();
        // The screen that receives this event reads the description from the provider, so storing
        // it above must happen before the event is posted.
        EventBus.getDefault().post(new EventAddFavoriteAddress());
    }
}
