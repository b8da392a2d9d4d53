/*
 * Builds frmFcmMessage straight from an Intent with title, body and payload extras, the way a push
 * message would open it, and checks both ways of showing it. Without a payload type, the title and
 * body show and the web view is gone. With type "2", the text block is gone and the web view's
 * last loaded URL equals the payload.
 */
package lime.taxi.key.lib.ngui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.AppTestBase;

/** A push message opened by its Intent. */
public class FcmMessageTest extends AppTestBase {
    private static frmFcmMessage open(String type, String title, String body, String payload) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), frmFcmMessage.class)
                .putExtra("title", title).putExtra("body", body).putExtra("payload", payload);
        // The type extra is left out entirely when it is null, so the activity sees no payloadtype
        // extra at all.
        if (type != null) i.putExtra("payloadtype", type);
        // setup runs the activity through create, start and resume, so its views are filled before
        // they are read.
        return Robolectric.buildActivity(frmFcmMessage.class, i).setup().get();
    }

    @Test
    public void textPayloadShowsTitleAndBodyAndUrlPayloadLoadsIt() {
        frmFcmMessage text = open(null, "Night rates", "20% off after midnight", null);
        assertEquals("Night rates", ((TextView) text.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("20% off after midnight", ((TextView) text.findViewById(R.id.tvBody)).getText().toString());
        assertEquals(View.GONE, text.findViewById(R.id.webView).getVisibility());

        frmFcmMessage url = open("2", "News", null, "http://127.0.0.1/news.html");
        assertEquals(View.GONE, url.findViewById(R.id.llText).getVisibility());
        assertEquals("http://127.0.0.1/news.html",
                shadowOf((WebView) url.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
