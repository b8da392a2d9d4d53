/*
 * Drives the address search end to end against the local server, opening frmAddressSearch from the
 * main window's address field and typing a query. It checks that picking a match sets the
 * composing order's pickup, with the comment step first where the district config asks for it. It
 * also checks that a query with no match shows the empty text and that clearing the query hides
 * it.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.ngui.suggest.comment.frmAddressComment;
import lime.taxi.key.lib.ngui.suggest.frmAddressSearch;
import lime.taxi.key.lib.service.Session;

/** The address search. */
public class AddressSearchTest extends AppTestBase {

    /**
     * Setting the field's text alone starts the search, so callers then wait for the results.
     */
    private static void searchFor(frmRedirect main, String text) {
        tap(main.findViewById(R.id.llAddress));
        waitFor("search", () -> shown(main) instanceof frmAddressSearch);
        ((TextView) main.findViewById(R.id.edSearch)).setText(text);
    }

    @Test
    public void typingPartOfAStreetListsMatchesAndPickingOneSetsThePickup() {
        locate(55.7511, 37.6171);
        registerUser("+79001231001");
        frmRedirect main = launch();
        // The nearest-address text shows the app has handled the location fix before search opens.
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));
        searchFor(main, "garden");
        waitFor("matches", () -> showing(main, "Garden Street 7") && showing(main, "Garden Street 22"));
        assertFalse(showing(main, "Central Avenue 15"));

        tapRow(main, "Garden Street 22");
        waitFor("pickup set", () -> shown(main) instanceof frmFromMap && showing(main, "Garden Street 22"));
        // The check reads the composing order in OrderManager, not only the screen, so the pick
        // must have reached the order itself.
        assertEquals("lime:104", Session.getInstance().getOrderManager().getComposingOrder().getAddressFrom().getIdent());
    }

    @Test
    public void whereTheConfigAsksForACommentTheCommentStepComesFirst() {
        locate(56.8381, 60.6051);
        // District 2's config asks for a comment to addresses, so frmAddressComment appears
        // between picking and the map.
        registerUser("+79001231002", 2);
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Lake Street 5"));
        searchFor(main, "Pine");
        waitFor("matches", () -> showing(main, "Pine Avenue 9"));
        tapRow(main, "Pine Avenue 9");
        waitFor("comment step", () -> shown(main) instanceof frmAddressComment && showing(main, "Pine Avenue 9"));

        ((TextView) main.findViewById(R.id.edComment)).setText("Entrance 3");
        tap(main.findViewById(R.id.btnOK));
        waitFor("pickup set", () -> shown(main) instanceof frmFromMap && showing(main, "Pine Avenue 9"));
        assertEquals("lime:203", Session.getInstance().getOrderManager().getComposingOrder().getAddressFrom().getIdent());
        // The text typed in the comment step is kept on that same pickup address.
        assertEquals("Entrance 3", Session.getInstance().getOrderManager().getComposingOrder().getAddressFrom().getComment());
    }

    @Test
    public void noMatchShowsTheEmptyText() {
        locate(55.7511, 37.6171);
        registerUser("+79001231003");
        frmRedirect main = launch();
        waitFor("nearest address", () -> showing(main, "Central Avenue 1"));
        searchFor(main, "Nowhere Boulevard");
        waitFor("empty text", () -> main.findViewById(R.id.tvEmpty).getVisibility() == android.view.View.VISIBLE);
        ((TextView) main.findViewById(R.id.edSearch)).setText("");
        // Clearing the query hides the empty text as GONE, not merely INVISIBLE.
        waitFor("empty text hidden", () -> main.findViewById(R.id.tvEmpty).getVisibility() == android.view.View.GONE);
    }
}
