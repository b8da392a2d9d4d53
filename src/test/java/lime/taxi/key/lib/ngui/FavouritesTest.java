/*
 * Follows the favourites screen through adding an address with a description, setting home from
 * the search, deleting an entry from its context menu, and going back to the map. rows reads the
 * visible texts of the list. The asserted lists show its order: the home and work rows come first,
 * each with a title and a placeholder until it is set, and saved entries follow with their
 * description and then their address.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.ngui.suggest.frmAddressSearch;

/** Menu -> Favourites. */
public class FavouritesTest extends AppTestBase {

    private static List<String> rows(frmRedirect main) {
        // Called only for what showing does beyond its check; its result is not used before the
        // list texts are read.
        showing(main, "");
        return texts(main.findViewById(R.id.favoriteAddressList));
    }

    @Test
    public void homeAndWorkFirstThenSavedOnesWithAddEditDeleteAndBack() {
        locate(55.7511, 37.6171);
        registerUser("+79001233001");
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));
        tap(main.findViewById(R.id.liFavorites));
        waitFor("favourites", () -> shown(main) instanceof frmFavoriteAddress && showing(main, "Add your home address"));
        assertEquals(List.of("Home", "Add your home address", "Work", "Add your work address"), rows(main));

        // add: the search, then the description
        tap(main.findViewById(R.id.btnAdd));
        waitFor("search", () -> shown(main) instanceof frmAddressSearch);
        ((TextView) main.findViewById(R.id.edSearch)).setText("Garden");
        waitFor("matches", () -> showing(main, "Garden Street 22"));
        tapRow(main, "Garden Street 22");
        waitFor("description", () -> shown(main) instanceof frmAddressDescription);
        ((TextView) main.findViewById(R.id.edDescription)).setText("Gym");
        tap(main.findViewById(R.id.btnOK));
        waitFor("saved", () -> shown(main) instanceof frmFavoriteAddress && rows(main).contains("Gym"));
        assertEquals(List.of("Home", "Add your home address", "Work", "Add your work address", "Gym", "Garden Street 22"),
                rows(main).subList(0, 6));

        // the home row (not set yet) opens the search; the pick is saved as home
        tapRow(main, "Home");
        waitFor("search", () -> shown(main) instanceof frmAddressSearch);
        ((TextView) main.findViewById(R.id.edSearch)).setText("Birch");
        waitFor("matches", () -> showing(main, "Birch Lane 11"));
        tapRow(main, "Birch Lane 11");
        waitFor("home saved", () -> shown(main) instanceof frmFavoriteAddress && rows(main).contains("Birch Lane 11"));
        // The placeholder under "Home" has been replaced by the address picked in the search.
        assertEquals(List.of("Home", "Birch Lane 11"), rows(main).subList(0, 2));

        // a row's menu deletes it
        frmFavoriteAddress favourites = (frmFavoriteAddress) shown(main);
        ListView list = main.findViewById(R.id.favoriteAddressList);
        // Stays -1 unless a visible child holds "Gym". getPositionForView turns that child into
        // its adapter position.
        int gym = -1;
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains("Gym")) gym = list.getPositionForView(list.getChildAt(i));
        assertTrue(gym >= 0);
        // The menu info carries the row's view, position and id, and the fragment reads them to
        // find the entry to delete.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(gym), gym, gym);
        // Calls the fragment's handler directly with the delete item's id and an overridden
        // getMenuInfo, so no long press or menu display is needed.
        favourites.onContextItemSelected(new RoboMenuItem(R.id.menu_pre_favorite_delete) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
        });
        waitFor("deleted", () -> !rows(main).contains("Gym"));
        assertTrue(rows(main).contains("Birch Lane 11"));

        tap(main.findViewById(R.id.llBack));
        waitFor("back on the map", () -> shown(main) instanceof frmFromMap);
        // Back leaves the favourites screen, so none of its rows show on the map.
        assertFalse(showing(main, "Add your work address"));
    }
}
