/*
 * Runs a search-as-you-type address list and the path from a picked address to where it is stored.
 * Each edit starts a TextSearchTask, and only the answer to the latest request is shown, tracked
 * by searchRequestId. A pick goes through onAddressPicked and the optional comment step to
 * onAddressCommentFinished. That method reads the address back from the shared AddressProvider and
 * either sets it on the composing order or calls saveFavorite. saveFavorite may pass once through
 * frmAddressDescription, whose event brings control back here. Finally finishWithResult pops back
 * to the key screen and posts the refresh events.
 */
package lime.taxi.key.lib.ngui.suggest;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.AbstractBaseFragment;
import lime.taxi.key.lib.ngui.EventAddFavoriteAddress;
import lime.taxi.key.lib.ngui.EventUpdateDisplay;
import lime.taxi.key.lib.ngui.ListItemWidget;
import lime.taxi.key.lib.ngui.frmAddressDescription;
import lime.taxi.key.lib.ngui.frmChooseOnMap;
import lime.taxi.key.lib.ngui.frmFromMap;
import lime.taxi.key.lib.ngui.frmRedirect;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.ngui.suggest.comment.IFrmAddressCommentParrent;
import lime.taxi.key.lib.ngui.suggest.comment.frmAddressComment;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;

/**
 * The address search: the typed text is searched on the server and the matches are listed.
 * Picking one (after the comment step where the config asks for it) stores it for the mode's
 * ident in the composing order, or as a favourite (after its description), then returns to the
 * screen named key.
 */
public class frmAddressSearch extends AbstractBaseFragment implements IFrmAddressCommentParrent {
    private static final String PARAM_KEY = "param_key";
    private static final String PARAM_MODE = "param_mode";
    private static final String PARAM_SHOW_MAP = "param_show_map";

    /** Searches the addresses whose name contains text; result stays null when the server cannot be reached. */
    public static class TextSearchTask implements Runnable {
        /**
         * Kept on the task so the answer can be shown against the text it belongs to.
         */
        public final String text;
        public List<Address> result;

        public TextSearchTask(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            Session session = Session.getInstance();
            List<SerializedLimeAddress> found = session.getApi().searchAddress(session.getSettings().getAuthRec(), text);
            // A null answer leaves result null, and an empty answer gives an empty list;
            // onTaskFinished shows both as no matches.
            if (found != null) {
                List<Address> res = new ArrayList<>();
                for (SerializedLimeAddress a : found) {
                    res.add(AddressProvider.addressOf(a));
                }
                result = res;
            }
        }
    }

    private String key;
    private SearchModeOne mode;
    private EditText edSearch;
    private TextView tvEmpty;
    /**
     * Backs the adapter. showFound clears and refills it in place, and being final it is never
     * replaced, so the adapter always reads this same list.
     */
    private final List<Address> found = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return found.size();
        }

        @Override
        public Address getItem(int position) {
            return found.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are not clickable themselves, so taps reach the list's item click listener.
            ListItemWidget row = ListItemWidget.create(parent.getContext(), getItem(position).getDisplayAddress());
            row.setClickable(false);
            return row;
        }
    };
    /**
     * Holds the id that runTask returned for the latest text. onTaskFinished drops answers with
     * any other id; for example, an answer for "Len" that arrives after "Lenin" was typed is
     * dropped.
     */
    private int searchRequestId = -1;

    public static frmAddressSearch newInstance(String key, SearchModeOne mode, boolean showMap) {
        frmAddressSearch f = new frmAddressSearch();
        Bundle args = new Bundle();
        args.putString(PARAM_KEY, key);
        args.putSerializable(PARAM_MODE, mode);
        args.putBoolean(PARAM_SHOW_MAP, showMap);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        key = requireArguments().getString(PARAM_KEY);
        mode = (SearchModeOne) requireArguments().getSerializable(PARAM_MODE);
        View root = inflater.inflate(R.layout.frmaddresssearch, container, false);
        edSearch = root.findViewById(R.id.edSearch);
        tvEmpty = root.findViewById(R.id.tvEmpty);
        ListView lvAddresses = root.findViewById(R.id.lvAddresses);
        lvAddresses.setAdapter(adapter);
        // The click reads found at the tapped position, which is the same list the adapter shows.
        lvAddresses.setOnItemClickListener((parent, view, position, id) -> onAddressPicked(found.get(position)));
        View btnOnMap = root.findViewById(R.id.btnOnMap);
        // The map button is visible only when newInstance asked for it, but its listener is set
        // either way.
        btnOnMap.setVisibility(requireArguments().getBoolean(PARAM_SHOW_MAP) ? View.VISIBLE : View.GONE);
        // Passes on the same key, ident and comment rule, so the map screen fills the same target
        // slot under the same rule.
        btnOnMap.setOnClickListener(v -> showFragment(frmChooseOnMap.newInstance(key, mode.getAddressIdent(), needComment())));
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change starts a search at once, with no delay. The text is trimmed, so "
                // " counts as empty.
                search(s.toString().trim());
            }
        });
        return root;
    }

    private void search(String text) {
        // Empty text clears the list without a server call. Resetting the id means the answer of a
        // search still in flight no longer matches the latest request.
        if (text.isEmpty()) {
            searchRequestId = -1;
            showFound(new ArrayList<>(), text);
        } else {
            searchRequestId = runTask(new TextSearchTask(text));
        }
    }

    private void showFound(List<Address> addresses, String text) {
        found.clear();
        found.addAll(addresses);
        adapter.notifyDataSetChanged();
        // The no-matches text shows only for a search that found nothing, not for an empty field.
        // "xyz" with no matches shows it; an empty field hides it.
        tvEmpty.setVisibility(addresses.isEmpty() && !text.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onTaskFinished(int requestCode, Runnable task) {
        // Both the task type and the id must match; answers to older searches, and all other
        // tasks, only reach super.
        if (task instanceof TextSearchTask && requestCode == searchRequestId) {
            TextSearchTask t = (TextSearchTask) task;
            showFound(t.result != null ? t.result : new ArrayList<>(), t.text);
        }
        super.onTaskFinished(requestCode, task);
    }

    /** Order addresses get the comment step when the config asks for it; favourites do not. */
    private boolean needComment() {
        return !mode.isFavorite() && getSession().getSettings().getCurrentConfig().isNeedRequestCommentToAddress();
    }

    private AddressProvider getAddressProvider() {
        return getSession().getSettings().getAddressProvider();
    }

    private void onAddressPicked(Address address) {
        hideKeyboard(edSearch);
        AddressProvider provider = getAddressProvider();
        // isCommentRequired decides from the address together with this screen's comment rule.
        if (provider.isCommentRequired(address, needComment())) {
            // The cast needs createSearchFragment to return a frmAddressComment for these
            // arguments.
            frmAddressComment comment = (frmAddressComment) provider.createSearchFragment(key, mode, false, true);
            // Set as the parent, so OK on the comment screen calls back into
            // onAddressCommentFinished here.
            comment.setParent(this);
            showFragment(comment);
        } else {
            // Without a comment step, the same finishing path runs at once.
            onAddressCommentFinished();
        }
    }

    @Override
    public void onAddressCommentFinished() {
        Address address = getAddressProvider().getSelectedAddress();
        // With no selected address there is nothing to store, and the screen just closes.
        if (address == null) {
            closeFragment();
        } else if (mode.isFavorite()) {
            saveFavorite(address);
        } else {
            // The pick goes into the address history before it is set on the composing order's
            // slot named by the mode's ident.
            AddressHistoryProvider.getInstance().add(new HistoryAddressRec(address));
            getSession().getOrderManager().getComposingOrder().setAddressByIdent(address, mode.getAddressIdent());
            finishWithResult();
        }
    }

    /**
     * With a description (entered, or that of the favourite edited) the address is saved as a
     * favourite; otherwise the description is asked first (EventAddFavoriteAddress comes back).
     */
    private void saveFavorite(Address address) {
        AddressProvider provider = getAddressProvider();
        String description = provider.getFavoriteDescription();
        if (description != null) {
            // Stored as a history record carrying the description and the true flag; resetFavorite
            // then runs before the screen leaves.
            AddressHistoryProvider.getInstance().add(new HistoryAddressRec(address, description, true));
            provider.resetFavorite();
            finishWithResult();
        } else {
            // The address is kept in the provider, and frmAddressDescription stores its text there
            // too. Its event brings control back to saveFavorite, which then finds a description.
            provider.setFavoriteAddress(address);
            showFragment(frmAddressDescription.newInstance(key));
        }
    }

    public void onEventMainThread(EventAddFavoriteAddress event) {
        // Reads the selected address again, not the kept favourite; with no address selected the
        // event is ignored.
        Address address = getAddressProvider().getSelectedAddress();
        if (address != null) {
            saveFavorite(address);
        }
    }

    /** Returns to the screen named key and tells the screens to show the chosen address. */
    private void finishWithResult() {
        // Cleared before the pop, so the screens resumed by it do not reuse stale search state.
        frmRedirect.clearCachedState();
        ((frmRedirect) requireActivity()).popBackStackTo(key);
        // Posted after the pop, so the screens this returns to are the ones listening when it
        // arrives.
        EventBus.getDefault().post(new EventUpdateDisplay(true));
        // Posted sticky, so the map screen's event is still delivered if that screen registers
        // later.
        EventBus.getDefault().postSticky(new frmFromMap.EventUpdateDisplayFromMap(true));
    }
}
