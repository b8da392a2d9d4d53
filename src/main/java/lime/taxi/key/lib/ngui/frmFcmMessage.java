/*
 * Displays an opened push message from the intent extras, either as plain title and body text or
 * in a WebView, depending on the payloadtype extra. The opening is always reported to the
 * session's event tracker.
 */
package lime.taxi.key.lib.ngui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.service.Session;

public class frmFcmMessage extends Activity {
    LinearLayout textLayout;
    TextView titleText;
    TextView bodyText;
    WebView webView;

    /**
     * Closes the message screen.
     */
    public void onClickBtnCansel(View view){
        finish();
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmfcmmessage);

        textLayout = findViewById(R.id.llText);
        titleText = findViewById(R.id.tvTitle);
        bodyText = findViewById(R.id.tvBody);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so that pages or HTML loaded below can run scripts.
        webSettings.setJavaScriptEnabled(true);

        Bundle bundle = getIntent().getExtras();
        String title;
        String body;
        String payload;
        String payloadType;

        if (bundle != null) {
            title = bundle.getString("title");
            body = bundle.getString("body");
            payload = bundle.getString("payload");
            payloadType = bundle.getString("payloadtype");

            // A missing, empty or "0" type means a text message, so the web view is hidden.
            if (payloadType == null || "".equals(payloadType) || String.valueOf(0).equals(payloadType)) {
                textLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                titleText.setText(title);
                bodyText.setText(body);
            } else {
                textLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Type 2 loads the payload as a URL and type 1 as base64-encoded HTML. Any other
                // number leaves the visible web view empty.
                if (Integer.parseInt(payloadType) == 2) {
                    webView.loadUrl(payload);
                }
                if (Integer.parseInt(payloadType) == 1) {
                    webView.loadData(payload, "text/html; charset=utf-8", "base64");
                }
            }
        }

        // Tracked on every creation, even when the intent carries no extras.
        Session.getInstance().getEventTracker().trackPushMessageOpened();
    }
}
