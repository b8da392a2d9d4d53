/*
 * Tests that the app's in-app browser opens the right pages and sends links to the right place.
 * Each test registers a user, launches frmRedirect and waits for the pickup map fragment, then
 * opens frmBrowser from a menu item. The page check reads the URL the WebView last loaded, as
 * Robolectric's shadow records it. The second test also calls the browser's WebViewClient and key
 * listener directly, because Robolectric runs no real page navigation or key dispatch.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebViewClient;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;

/** About tariffs and the config's extra menu items open the in-app browser. */
public class WebPagesTest extends AppTestBase {
    /**
     * Casts the fragment now shown to frmBrowser, so it throws ClassCastException unless the
     * caller has already waited for the browser. It returns the last URL passed to loadUrl, as the
     * shadow records it, not a page that was rendered.
     */
    private static String loadedUrl(frmRedirect main) {
        frmBrowser browser = (frmBrowser) shown(main);
        return shadowOf((WebView) browser.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void aboutTariffsAndExtraItemsOpenTheirPagesAndBackClosesThem() {
        registerUser("+79001230017");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);

        main.findViewById(R.id.liAboutTarrifs).performClick();
        waitFor("browser", () -> shown(main) instanceof frmBrowser);
        // The page must be requested from the test server's base URL, so a link with another host
        // or path fails here.
        assertEquals(server.getBaseUrl() + "tariffs-northfield.html", loadedUrl(main));
        assertTrue(texts(shown(main).getView()).contains(main.getString(R.string.frmredirect_abouttarifs)));

        // The browser's own llBack control, not the system back key, closes it and brings back
        // frmFromMap.
        shown(main).getView().findViewById(R.id.llBack).performClick();
        waitFor("back to the map", () -> shown(main) instanceof frmFromMap);

        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        View llAddItems = main.findViewById(R.id.llAddItems);
        // The extra items are added as children of llAddItems; the test expects exactly two, and
        // index 1 is the one that opens lost.html.
        assertEquals(2, ((android.view.ViewGroup) llAddItems).getChildCount());
        ((android.view.ViewGroup) llAddItems).getChildAt(1).performClick();
        waitFor("browser", () -> shown(main) instanceof frmBrowser);
        assertEquals(server.getBaseUrl() + "lost.html", loadedUrl(main));
        assertTrue(texts(shown(main).getView()).contains("Lost and found"));
    }

    @Test
    public void linksToTheSameHostStayInTheBrowserAndOthersOpenOutside() {
        registerUser("+79001230033");
        frmRedirect main = launch();
        waitFor("pickup map", () -> shown(main) instanceof frmFromMap);
        main.findViewById(R.id.liAboutTarrifs).performClick();
        waitFor("browser", () -> shown(main) instanceof frmBrowser);
        WebView web = shown(main).getView().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // False means the WebView loads a same-host link itself, so the browser stays open and the
        // page enters its history.
        assertFalse(client.shouldOverrideUrlLoading(web, server.getBaseUrl() + "zones.html"));
        // the WebView loads such links itself and keeps them in its history; one press of back
        // (key down, key up) goes back one page. Robolectric's WebView hands no key to its key
        // listener, so the test passes both events to it, as the real WebView does.
        for (String page : new String[]{"tariffs-northfield.html", "zones.html", "lost.html"})
            shadowOf(web).pushEntryToHistory(server.getBaseUrl() + page);
        // Reads the listener from View's private ListenerInfo by reflection, because there is no
        // public getter for it; the two field names are the Android framework's, and the test
        // breaks if they change.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs whatever the key handling posted to the main looper before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // History held tariffs-northfield, zones and lost, in that order; one back press moves
        // from lost.html to zones.html, and the next line checks that the browser stayed open
        // instead of closing.
        assertEquals(server.getBaseUrl() + "zones.html", web.getOriginalUrl());
        assertTrue(shown(main) instanceof frmBrowser);
        // True means the app handles the link itself by starting an activity.
        // getNextStartedActivity removes the intent it returns, so each check sees the activity
        // started by the call just before it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+74950000001"));
        assertEquals("tel:+74950000001", shadowOf(main).getNextStartedActivity().getDataString());
        // A link to another host is also taken out of the WebView and opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://maps.example.com/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }
}
