/*
 * Shows the user's favorite addresses in a list, always with a home entry and a work entry at the
 * top, and lets the user add, edit or delete entries through a search screen and a context menu.
 * Loading is asynchronous. onResume, EventUpdateDisplay and deletion all start a
 * FavoritesLoadTask, and onTaskFinished hands its result to showFavorites, which rebuilds the
 * adapter's list in place. Tapping a placeholder opens the search directly, while tapping a real
 * address opens the context menu, whose choices reach onContextItemSelected. The static
 * suggestState records that the search was opened, so a recreated view reopens it in onViewCreated
 * unless onDestroyView has cleared it.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import de.greenrobot.event.EventBus;

import java.util.List;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.DisplayAddress;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.NullAddress;
import lime.taxi.key.lib.ngui.address.adapter.HistoryAddressListAdapter;
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.ngui.suggest.SearchModeOne;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;
import lime.taxi.key.lib.service.tasks.FavoritesLoadTask;
import lime.taxi.key.lib.utils.AddressIdentUtils;

public class frmFavoriteAddress extends AbstractBaseFragment {
    
    @BindView(R.id.favoriteAddressList) ListView lvFavoriteAddresses;
    @BindView(R.id.tvEmpty) TextView tvEmpty;
    @BindView(R.id.tvTitle) TextView tvTitle;
    @BindView(R.id.llBack) LinearLayout llBack;

    /**
     * Set in onCreateView from the session settings. openSearch and onViewCreated rely on it being
     * assigned before they run.
     */
    private AddressProvider addressProvider;
    /**
     * Its item list is the one showFavorites clears and refills, and context menu positions index
     * straight into that list.
     */
    private HistoryAddressListAdapter historyAdapter;
    /**
     * Static so it outlives the view. Non-null means the search form was last opened from here and
     * should be reopened when the view is created again.
     */
    public static StateSuggestShowed suggestState = null;
    /**
     * When true at onDestroyView, suggestState survives that one destruction. onDestroyView always
     * sets it back to false afterwards.
     */
    public static boolean keepState = false;

    public String getAddressTitle(){
        return getString(R.string.address_favorite);
    }

    private Address createPlaceholderAddress(final String ident, final String msg) {
        return new NullAddress() {
            private Integer getIconResource() {
                if (AddressIdentUtils.isWorkIdent(ident)) {
                    return R.drawable.ic_work_grey600_24dp;
                }
                if (AddressIdentUtils.isHomeIdent(ident)) {
                    return R.drawable.ic_home_grey600_24dp;
                }
                return R.drawable.ic_place_grey600_24dp;
            }

            @Override
            public DisplayAddress getDisplayAddress() {
                return new DisplayAddress(getIconResource(), ident, msg, "", "");
            }
        };
    }

    /**
     * Removes a record built from this address from the history provider, adds a new one, then
     * starts a reload. The visible list changes only when the FavoritesLoadTask finishes.
     */
    private void deleteFavorite(final Address address) {
        AddressHistoryProvider.getInstance().remove(new HistoryAddressRec(address));
        AddressHistoryProvider.getInstance().add(new HistoryAddressRec(address));
        loadFavoriteAddresses();
    }

    private void editAddress(final Address address) {
        address.getDisplayAddress().getIdent();
        // Opens the search form preset to this address's display ident.
        openSearch(address.getDisplayAddress().getIdent());
    }

    /**
     * Reset suggest form and open default search
     */
    private Unit restartSearch() {
        // Returns null where a kotlin.Unit is expected.
        openDefaultSearch();
        return null;
    }

    private Unit closeScreen() {
        closeFragment();
        return null;
    }

    /**
     * Reset suggest form and open default search
     */
    private void openDefaultSearch() {
        // A null ident makes openSearch clear the provider's ident instead of setting one.
        openSearch(null);
    }

    private void loadFavoriteAddresses() {
        runTask(new FavoritesLoadTask());
    }

    private void bindClickListeners(View view) {
        OnClickListenerDebounceKt.setDebouncedOnClickListener(view.findViewById(R.id.btnAdd), new FavoriteAddressRestartSearchCall(this));
        OnClickListenerDebounceKt.setDebouncedOnClickListener(view.findViewById(R.id.llBack), new FavoriteAddressBackCall(this));
    }

    /**
     * Save current suggest for search, open search form
     * @param addressIdent - ident of current address, if null - set default search address
     */
    private void openSearch( String addressIdent) {
        // Marks the search as shown before leaving, so that onViewCreated reopens it if this
        // fragment's view is recreated.
        suggestState = new StateSuggestShowed(-1);
        if (addressIdent==null){
            addressProvider.clearAddressIdent();
        } else {
            addressProvider.setAddressIdent(addressIdent);
        }
        // The ident is set or cleared first because the same provider then builds the search
        // fragment in favorite mode.
        showFragment(addressProvider.createSearchFragment("favorite_address",
                new SearchModeOne(SearchModeOne.IDENT_FAVORITE)));
    }

    /**
     * Reorders the list so that home is at index 0 and work is at index 1, using placeholders when
     * no item has a home or work ident. It mutates and returns the list it was given. Example: [A,
     * Home, Work] becomes [A, Work] and then [Home, A, Work] after the house step, then [Home, A]
     * and finally [Home, Work, A] after the work step.
     */
    private List<HistoryAddressRec> placeHouseAndWorkFirst(List<HistoryAddressRec> items) {
        // Placeholder records override getDisplayAddress to wrap the NullAddress display with the
        // slot label. The loop below replaces them when a real home or work item exists.
        HistoryAddressRec houseAddress = new HistoryAddressRec(
                createPlaceholderAddress(getString(R.string.addr_descr_house), getString(R.string.addr_descr_house_add))) {
            @Override
            public DisplayAddress getDisplayAddress() {
                return new DisplayAddress(getAddress().getDisplayAddress(), false,
                        false, frmFavoriteAddress.this.getString(R.string.addr_descr_house));
            }
        };

        HistoryAddressRec workAddress = new HistoryAddressRec(
                createPlaceholderAddress(getString(R.string.addr_descr_work), getString(R.string.addr_descr_work_add))) {
            @Override
            public DisplayAddress getDisplayAddress() {
                return new DisplayAddress(getAddress().getDisplayAddress(), false,
                        false, frmFavoriteAddress.this.getString(R.string.addr_descr_work));
            }
        };

        // If several items match the same slot, the last one wins.
        for (HistoryAddressRec item : items) {
            if (AddressIdentUtils.isHomeIdent(item.getDisplayAddress().getIdent())) {
                houseAddress = item;
            }
            if (AddressIdentUtils.isWorkIdent(item.getDisplayAddress().getIdent())) {
                workAddress = item;
            }
        }
        // Each entry is removed before it is inserted, so a real entry already in the list is
        // moved rather than duplicated. Home goes in first so that inserting work at index 1 lands
        // right after it.
        items.remove(houseAddress);
        items.add(0, houseAddress);
        items.remove(workAddress);
        items.add(1, workAddress);
        return items;
    }

    /**
     * Rebuilds the adapter's own list in place. Only visible favorites are copied into fresh
     * records, home and work are then moved to the top, and the adapter is told the data changed.
     */
    private void showFavorites(List<HistoryAddressRec> favorites) {
        List<HistoryAddressRec> items = historyAdapter.getItems();
        items.clear();
        for (HistoryAddressRec favorite : favorites) {
            if (favorite.getDisplayAddress().isVisible()) {
                items.add(new HistoryAddressRec(favorite.getAddress(),
                        favorite.getIdent(), false, false));
            }
        }
        // The same list object comes back, so the adapter still holds it.
        items = placeHouseAndWorkFirst(items);
        historyAdapter.notifyDataSetChanged();
        if (items.size() > 0) {
            tvEmpty.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without adapter menu info there is no list position to act on, so the item goes to the
        // superclass.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            return super.onContextItemSelected(item);
        }
        // The position indexes the adapter's list, which holds the home and work entries at 0 and
        // 1.
        int listPosition = info.position;
        final HistoryAddressRec deletedRec = historyAdapter.getItems().get(listPosition);
        if (item.getItemId() == R.id.menu_pre_favorite_delete) {
            deleteFavorite(deletedRec.getAddress());
        }
        // Edit first opens the search for the display ident. It then replaces the provider's ident
        // with the record's own ident and removes the record from the history provider.
        if (item.getItemId() == R.id.menu_pre_edit) {
            editAddress(deletedRec.getAddress());
            addressProvider.setAddressIdent(deletedRec.getIdent());
            AddressHistoryProvider.getInstance().remove(deletedRec);
        }
        // Both handled actions still return the superclass result.
        return super.onContextItemSelected(item);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frmfavoriteaddress, container, false);
        ButterKnife.bind(this, root);
        bindClickListeners(root);

        // Assigned before any load or openSearch can run. onViewCreated, which follows
        // onCreateView, reads it.
        addressProvider =  getSession().getSettings().getAddressProvider();
        historyAdapter = new HistoryAddressListAdapter(getContext());
        lvFavoriteAddresses.setAdapter(historyAdapter);
        // Needed both for long-press menus and for the openContextMenu call in onAddressItemClick.
        registerForContextMenu(lvFavoriteAddresses);
        tvTitle.setText(getAddressTitle());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This lets one view destruction keep suggestState. keepState is then reset, so the next
        // destruction clears suggestState unless keepState is set again.
        if (!keepState) {
            suggestState = null;
        }
        keepState = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on the search screen show on return.
        loadFavoriteAddresses();
    }

    // :List
    @OnItemClick(R.id.favoriteAddressList)
    public void onAddressItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Placeholders are NullAddress instances, so tapping an empty home or work slot goes
        // straight to the search. A real address shows the context menu instead.
        Address address = ((HistoryAddressRec)parent.getAdapter().getItem(position)).getAddress();
        if (address instanceof NullAddress) {
            editAddress(address);
        } else {
            getActivity().openContextMenu(view);
        }
    }

    // :List
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the favorites list registers for this menu here, so the info is cast to adapter
        // info to find the row's record.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listPosition = info.position;
        final HistoryAddressRec deletedRec = historyAdapter.getItems().get(listPosition);

        getActivity().getMenuInflater().inflate(R.menu.menu_context_pre, menu);
        // The generic delete item is always hidden, because favorites use their own delete item.
        menu.findItem(R.id.menu_pre_delete).setVisible(false);

        // Edit is shown only for a real home or work address, never for a placeholder.
        if ((AddressIdentUtils.isHomeIdent(deletedRec.getDisplayAddress().getIdent())||AddressIdentUtils.isWorkIdent(deletedRec.getDisplayAddress().getIdent())) && !(deletedRec.getAddress() instanceof NullAddress)) {
            menu.findItem(R.id.menu_pre_edit).setVisible(true);
        }
        // Favorite delete needs a real address and a row drawn as a ListItemWidget.
        if (!(deletedRec.getAddress() instanceof NullAddress) && info.targetView instanceof ListItemWidget) {
            menu.findItem(R.id.menu_pre_favorite_delete).setVisible(true);
        }
    }

    /**
     * Called by EventBus on the main thread for each posted EventUpdateDisplay while the fragment
     * is registered.
     */
    public void onEventMainThread(EventUpdateDisplay sm) {
        loadFavoriteAddresses();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drop a leftover sticky event from the map screen
        frmFromMap.EventUpdateDisplayFromMap event = EventBus.getDefault().getStickyEvent(frmFromMap.EventUpdateDisplayFromMap.class);
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event);
        }
        // A non-null suggestState means the search was open when the view went away, so it is
        // reopened with the provider's current ident.
        if (suggestState != null) {
            openSearch(addressProvider.getCurrentIdent());
        }
    }

    @Override
    protected void onTaskFinished(int requestCode, Runnable task) {
        // Other task types go only to the superclass.
        if (task instanceof FavoritesLoadTask) {
            showFavorites(((FavoritesLoadTask) task).favorites);
        }
        super.onTaskFinished(requestCode, task);
    }

    public Unit onRestartSearchClicked() {
        restartSearch();
        return null;
    }

    public Unit onBackClicked() {
        closeScreen();
        return null;
    }
}
