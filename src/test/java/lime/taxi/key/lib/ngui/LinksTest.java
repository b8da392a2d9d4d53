/*
 * Starts a registered user's app through follow with an app link and checks what each link leaves
 * behind. A promo link stores its code in settings. An order link fills the composing order's
 * pickup and destination from its query parameters.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;
import lime.taxi.key.lib.dao.ComposingOrderData;
import lime.taxi.key.lib.service.Session;

/** App links, followed on a cold start of a registered user. */
public class LinksTest extends AppTestBase {
    @Test
    public void promoLinkStoresTheCodeAndOpensTheMainScreen() {
        registerUser("+79001230021");
        frmRedirect main = follow("https://taxi.example.org/promo/spring25");
        // The code is checked before the map appears, so it must be stored while the link is
        // handled, in the same case as in the path.
        assertEquals("spring25", Session.getInstance().getSettings().getPromoCode());
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
    }

    @Test
    public void orderLinkOpensTheOrderWithItsAddresses() {
        registerUser("+79001230022");
        frmRedirect main = follow("https://taxi.example.org/order?start_latitude=55.7510&start_longitude=37.6170"
                + "&from_address=Central%20Avenue%201&end_latitude=55.7770&end_longitude=37.6560&to_address=Railway%20Station");
        waitFor("pickup from the link", () -> shown(main) instanceof frmFromMap
                && texts(main.findViewById(R.id.llAddressInfo)).contains("Central Avenue 1"));
        ComposingOrderData order = Session.getInstance().getOrderManager().getComposingOrder();
        // Index 1 of the address list is the destination taken from the to_address and end_
        // parameters, and index 0 is the pickup.
        assertEquals("Railway Station", order.getAddressList().get(1).getDisplayAddress().getTitle());
        // The delta of 1e-9 requires the latitude parsed from the link to match the link's value
        // exactly.
        assertEquals(55.7770, order.getAddressList().get(1).getGeoPoint().getLat(), 1e-9);
    }
}
