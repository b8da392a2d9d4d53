/*
 * Drives the map chooser that opens from the address search, where the point dragged to the centre
 * decides what OK does. At a point outside every supported district, OK only reports that no
 * address was chosen. At a point with an address, OK makes it the pickup, stored under that
 * address's ident. When the chooser was reached while adding a favourite, OK leads to the
 * description screen, and the favourites list then shows the description next to the address.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.ngui.suggest.frmAddressSearch;
import lime.taxi.key.lib.service.Session;

/** A point on the map for an address, opened from the search's "choose on the map". */
public class ChooseOnMapTest extends AppTestBase {

    @Test
    public void okWithoutAnAddressSaysNotChosenAndWithOneStoresItUnderItsIdent() {
        // The fix is set before launch so the first pickup lookup happens at this point.
        locate(55.7511, 37.6171);
        registerUser("+79001232001");
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));
        tap(main.findViewById(R.id.llAddress));
        waitFor("search", () -> shown(main) instanceof frmAddressSearch);
        tap(main.findViewById(R.id.btnOnMap));
        waitFor("map choice", () -> shown(main) instanceof frmChooseOnMap);

        // This point lies outside every district the test server serves, which is why the
        // unsupported message appears.
        drag(main, 50.0, 30.0);
        waitFor("district not supported", () -> showing(main, "District not supported"));
        tap(main.findViewById(R.id.btnOK));
        // With no address at the centre, OK only shows the message and sets no pickup.
        waitFor("not chosen", () -> showing(main, "Address not chosen"));

        drag(main, 55.7403, 37.5906);
        waitFor("address at the centre", () -> showing(main, "Garden Street 7"));
        tap(main.findViewById(R.id.btnOK));
        waitFor("pickup set", () -> shown(main) instanceof frmFromMap && showing(main, "Garden Street 7"));
        // The ident comes from the address the server returned for the point, not from raw
        // coordinates, so the pickup is the found address.
        assertEquals("lime:103", Session.getInstance().getOrderManager().getComposingOrder().getAddressFrom().getIdent());
    }

    @Test
    public void forAFavouriteTheDescriptionIsAskedThenItIsSaved() {
        locate(55.7511, 37.6171);
        registerUser("+79001232002");
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));
        tap(main.findViewById(R.id.liFavorites));
        waitFor("favourites", () -> shown(main) instanceof frmFavoriteAddress);
        tap(main.findViewById(R.id.btnAdd));
        waitFor("search", () -> shown(main) instanceof frmAddressSearch);
        tap(main.findViewById(R.id.btnOnMap));
        waitFor("map choice", () -> shown(main) instanceof frmChooseOnMap);
        // The same point as in the first test, so the same address is expected at the centre.
        drag(main, 55.7403, 37.5906);
        waitFor("address at the centre", () -> showing(main, "Garden Street 7"));
        tap(main.findViewById(R.id.btnOK));
        waitFor("description", () -> shown(main) instanceof frmAddressDescription);
        ((android.widget.TextView) main.findViewById(R.id.edDescription)).setText("Gym");
        tap(main.findViewById(R.id.btnOK));
        waitFor("saved", () -> shown(main) instanceof frmFavoriteAddress && showing(main, "Gym") && showing(main, "Garden Street 7"));
    }
}
