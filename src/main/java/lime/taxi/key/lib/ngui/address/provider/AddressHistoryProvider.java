/*
 * Keeps one in-memory list of history records, loaded from SharedPreferences when the instance is
 * created and written back in full after each change. add moves a record to the front and trims
 * plain entries, remove deletes by address ident, and the getters return copies of the list.
 * Records are rebuilt from their serialized addresses through AddressProvider.addressOf. Only the
 * address, description and favourite flag are stored, so the hidden flag is not kept across loads.
 */
package lime.taxi.key.lib.ngui.address.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.ngui.address.Address;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.taxiclient.webAPIv2.SerializedAddress;
import lime.taxi.taxiclient.webAPIv2.WebApiGson;

/**
 * The addresses used lately and the favourites, newest first, kept in SharedPreferences
 * "address_history" (Gson). All methods are thread-safe.
 */
public class AddressHistoryProvider {
    private static final String PREFS_NAME = "address_history";
    private static final String KEY_RECORDS = "records";
    /** How many plain (not favourite) addresses are kept. */
    private static final int MAX_HISTORY = 20;

    private static AddressHistoryProvider instance;

    /** One stored record. */
    private static class StoredRec {
        SerializedAddress address;
        String ident;
        boolean favorite;
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = WebApiGson.create();
    private final List<HistoryAddressRec> records = new ArrayList<>();

    private AddressHistoryProvider(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /** One per application object (a new one, e.g. in the next test, reads its own prefs). */
    public static synchronized AddressHistoryProvider getInstance() {
        if (instance == null || instance.context != ClientApplication.getInstance()) {
            instance = new AddressHistoryProvider(ClientApplication.getInstance());
        }
        return instance;
    }

    /**
     * Puts rec first. An equal record is replaced, except that a favourite stays a favourite when
     * the same address is added as a plain one.
     */
    public synchronized void add(HistoryAddressRec rec) {
        // Null records, and records with a null or empty address, are ignored and nothing is
        // saved.
        if (rec == null || rec.getAddress() == null || rec.getAddress().isNull()) {
            return;
        }
        // indexOf uses HistoryAddressRec.equals, so any record with the same address ident is
        // found, favourite or not.
        int idx = records.indexOf(rec);
        HistoryAddressRec toAdd = rec;
        if (idx >= 0) {
            HistoryAddressRec old = records.remove(idx);
            // Only a plain rec arriving over a favourite keeps the old record. In every other case
            // rec, with its description and flag, replaces it. Either way the record moves to the
            // front.
            if (old.isFavorite() && !rec.isFavorite()) {
                toAdd = old;
            }
        }
        records.add(0, toAdd);
        int plain = 0;
        // Only plain records are counted and trimmed; favourites never are. Example: with 20 plain
        // records, adding a new plain one makes 21, and the oldest plain (the 21st met) is
        // removed; i-- keeps the loop on the record that slid into its place.
        for (int i = 0; i < records.size(); i++) {
            if (!records.get(i).isFavorite() && ++plain > MAX_HISTORY) {
                records.remove(i--);
            }
        }
        save();
    }

    public synchronized void remove(HistoryAddressRec rec) {
        // Removes the first record with the same address ident, and saves only when one was found.
        if (records.remove(rec)) {
            save();
        }
    }

    /** All records, newest first (a copy). */
    public synchronized List<HistoryAddressRec> getHistory() {
        return new ArrayList<>(records);
    }

    /** The addresses used lately, newest first (a copy). */
    public synchronized List<HistoryAddressRec> getLastAddressList() {
        return new ArrayList<>(records);
    }

    /** The favourites, newest first (a copy). */
    public synchronized List<HistoryAddressRec> getFavorites() {
        List<HistoryAddressRec> res = new ArrayList<>();
        for (HistoryAddressRec rec : records) {
            if (rec.isFavorite()) {
                res.add(rec);
            }
        }
        return res;
    }

    private void load() {
        String json = prefs.getString(KEY_RECORDS, null);
        if (json == null) {
            return;
        }
        // The type token gives Gson the element type, which erasure would otherwise lose.
        List<StoredRec> stored = gson.fromJson(json, new TypeToken<List<StoredRec>>() {}.getType());
        for (StoredRec s : stored) {
            Address address = AddressProvider.addressOf(s.address);
            // Records whose address is of an unknown kind or empty are dropped.
            if (address != null && !address.isNull()) {
                records.add(new HistoryAddressRec(address, s.ident, s.favorite));
            }
        }
    }

    private void save() {
        List<StoredRec> stored = new ArrayList<>();
        for (HistoryAddressRec rec : records) {
            StoredRec s = new StoredRec();
            s.address = rec.getAddress().toSerialized();
            s.ident = rec.getIdent();
            s.favorite = rec.isFavorite();
            stored.add(s);
        }
        // apply updates the preferences in memory at once and writes to disk later, so the caller
        // is not blocked.
        prefs.edit().putString(KEY_RECORDS, gson.toJson(stored)).apply();
    }
}
