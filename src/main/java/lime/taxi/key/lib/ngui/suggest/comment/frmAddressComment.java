/*
 * Edits the comment of the address that the shared AddressProvider holds as selected. The view is
 * filled from that address when it is created, and OK writes the trimmed text back to the same
 * address. Control then goes to the parent set with setParent, or the screen simply closes when no
 * parent was set.
 */
package lime.taxi.key.lib.ngui.suggest.comment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.AbstractBaseFragment;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;

/**
 * The comment step for the chosen address (AddressProvider.getSelectedAddress): OK stores the
 * comment on the address and tells the parent, which goes on from there.
 */
public class frmAddressComment extends AbstractBaseFragment {
    private IFrmAddressCommentParrent parent;
    private EditText edComment;

    public void setParent(IFrmAddressCommentParrent parent) {
        this.parent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frmaddresscomment, container, false);
        edComment = root.findViewById(R.id.edComment);
        TextView tvAddress = root.findViewById(R.id.tvAddress);
        // With no selected address, the title and the comment stay empty and nothing fails.
        Address address = getAddressProvider().getSelectedAddress();
        if (address != null) {
            tvAddress.setText(address.getDisplayAddress().getTitle());
            if (address.getComment() != null) {
                edComment.setText(address.getComment());
            }
        }
        root.findViewById(R.id.btnOK).setOnClickListener(v -> onOkClicked());
        return root;
    }

    private void onOkClicked() {
        // The selected address is read again at OK rather than kept from onCreateView, so the
        // comment goes to whatever address is selected at that moment.
        Address address = getAddressProvider().getSelectedAddress();
        if (address != null) {
            // The text is trimmed, and an empty text is stored as an empty comment rather than
            // skipped.
            address.setComment(edComment.getText().toString().trim());
        }
        hideKeyboard(edComment);
        // With a parent, closing is left to the parent; frmAddressSearch, for one, goes on to save
        // the address.
        if (parent != null) {
            parent.onAddressCommentFinished();
        } else {
            closeFragment();
        }
    }

    private AddressProvider getAddressProvider() {
        return getSession().getSettings().getAddressProvider();
    }
}
