/*
 * Drives the pickup-map screen through a launched frmRedirect in three scenarios: a location fix
 * and map drags that change the shown address; tapping the address to open search and coming back
 * to tips built from a seeded history entry; and the btnImHere path, where a comment step comes
 * first. Each test sets a location and registers a user with its own phone before launching,
 * because the screen's first address comes from that fix. Checks use waitFor conditions on visible
 * texts and on the fragment shown(main) returns, and then read the composing order held by the
 * Session singleton.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;
import lime.taxi.key.lib.ngui.address.provider.AddressHistoryProvider;
import lime.taxi.key.lib.ngui.address.provider.AddressProvider;
import lime.taxi.key.lib.ngui.suggest.frmAddressSearch;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.SerializedLimeAddress;

/** The pickup on the map. */
public class PickupMapTest extends AppTestBase {

    @Test
    public void locationFixShowsNearestAddressAndDragLooksUpTheCentre() {
        // The fix is set before launch so the screen's first lookup uses these coordinates, and
        // the first wait expects the address for them.
        locate(55.7511, 37.6171);
        registerUser("+79001230001");
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));

        // Dragging moves the map centre, and the shown address must change to the one at the
        // centre rather than stay at the device location.
        drag(main, 55.7403, 37.5906);
        waitFor("address at the centre", () -> showing(main, "Garden Street 7"));

        // Coordinates outside any served district keep the pickup-map fragment on screen, which
        // shows a district-not-supported text in place of an address.
        drag(main, 50.0, 30.0);
        waitFor("district not supported", () -> showing(main, "District not supported"));
        assertTrue(shown(main) instanceof frmFromMap);
    }

    @Test
    public void tappingTheAddressOpensTheSearchAndALastAddressSetsTheDestination() {
        locate(55.7511, 37.6171);
        registerUser("+79001230002");
        // Seeds the address history before launch: the server's search results are filtered to the
        // entry whose house is "2", and that entry is stored as a history record, which later
        // appears as a tip.
        Session s = Session.getInstance();
        for (SerializedLimeAddress a : s.getApi().searchAddress(s.getSettings().getAuthRec(), "Station Square"))
            if ("2".equals(a.getHouse())) AddressHistoryProvider.getInstance().add(new HistoryAddressRec(AddressProvider.addressOf(a)));
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));

        tap(main.findViewById(R.id.llAddress));
        waitFor("search", () -> shown(main) instanceof frmAddressSearch);
        // Backing out of the search returns to the map, and the tips there must now include the
        // seeded history address.
        main.onBackPressed();
        waitFor("tips", () -> shown(main) instanceof frmFromMap && showing(main, "Station Square 2"));

        tapRow(main, "Station Square 2");
        waitFor("order", () -> shown(main) instanceof frmMainWithMap);
        // Index 1 of the composing order's address list holds the destination picked from the
        // tips, and its ident must match that of the seeded history entry.
        assertEquals("lime:106", s.getOrderManager().getComposingOrder().getAddressList().get(1).getIdent());
        waitFor("addresses shown", () -> showing(main, "From: Central Avenue 1") && showing(main, "To: Station Square 2"));
    }

    @Test
    public void imHereWhereCommentsAreAskedTakesTheCommentThenOffersTheDestination() {
        locate(56.8381, 60.6051);
        // registerUser is called here with a second argument, and for this user at this location
        // the screen shows btnImHere, as the assert below checks.
        registerUser("+79001230004", 2);
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Lake Street 5"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnImHere).getVisibility());
        // The first tap goes to the comment step instead of straight on to the destination.
        tap(main.findViewById(R.id.btnImHere));
        waitFor("comment step", () -> shown(main) instanceof lime.taxi.key.lib.ngui.suggest.comment.frmAddressComment);
        ((TextView) main.findViewById(R.id.edComment)).setText("Gate 2");
        tap(main.findViewById(R.id.btnOK));
        waitFor("back on the map", () -> shown(main) instanceof frmFromMap && showing(main, "Lake Street 5"));
        // The comment typed in edComment must end up on the composing order's from-address, not
        // only in the field.
        assertEquals("Gate 2", Session.getInstance().getOrderManager().getComposingOrder().getAddressFrom().getComment());
        // A second tap, with a comment now stored, skips the comment step: the button is hidden
        // and the tips panel is visible at once, checked without a wait.
        tap(main.findViewById(R.id.btnImHere));
        assertEquals(View.GONE, main.findViewById(R.id.btnImHere).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llBottomWithTips).getVisibility());
    }
}
