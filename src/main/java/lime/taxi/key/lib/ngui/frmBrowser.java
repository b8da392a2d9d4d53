/*
 * Shows a web page in a WebView under a title bar. newInstance puts the title and URL into the
 * fragment arguments, and onCreateView reads them back, sets up the WebView and loads the URL.
 * Links with no host, or with a host unrelated to the start URL's host, go to another app through
 * an ACTION_VIEW intent. The hardware back key steps back through page history by posting to a
 * main-thread Handler, and onBackClicked closes the fragment.
 */
package lime.taxi.key.lib.ngui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kotlin.Unit;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.utils.debounce.OnClickListenerDebounceKt;

public class frmBrowser extends AbstractBaseFragment {

    public static String ARG_TITLE = "title";
    public static String ARG_URL = "url";

    private String title;
    private String url;

    WebView webView;

    /**
     * Runs goBack on the main looper in a later turn, after the key dispatch has returned; message
     * code 1 is the only one acted on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 1:
                    goBack();
                    break;
            }

        }
    };

    /**
     * Consumes the key only while there is an earlier page; with empty history it returns false,
     * so the key is not consumed here.
     */
    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                // Both the key-down and the key-up come here; one press goes back one page.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    handler.sendEmptyMessage(1);
                return true;
            }
        }
        return false;
    }



    private Unit closeScreen() {
        closeFragment();
        return null;
    }


    /**
     * The values travel in the argument Bundle, where onCreateView reads them back.
     */
    public static frmBrowser newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        frmBrowser fragment = new frmBrowser();
        fragment.setArguments(args);

        return fragment;
    }

    private void goBack() {

        webView.goBack();
    }

    /**
     * Null until onCreateView has read the arguments.
     */
    public String getTitle() {
        return title;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frmbrowser, container, false);

        Bundle args = this.getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE);
            url = args.getString(ARG_URL);
        }

        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                // links without a host (tel:, mailto:) or to other hosts open outside the app
                String newHost = Uri.parse(newUrl).getHost();
                // Hosts match when either contains the other as a substring: with a start host
                // example.com, m.example.com stays in the WebView while other.org opens outside.
                if(newHost == null || (!newHost.contains(Uri.parse(url).getHost()) && !Uri.parse(url).getHost().contains(newHost)))
                {
                    Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse( newUrl) );
                    view.getContext().startActivity( browse );
                    return true;
                }
                // false lets the WebView load the link itself.
                return false;
            }

        });
        webView.setOnKeyListener((v, keyCode, event) -> {
                return handleBackKey(v, keyCode, event);
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setMinimumFontSize(18);
        // Overview mode with a wide viewport fits the page to the screen width; pinch zoom stays
        // on while the zoom buttons are hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        // Loaded after the settings so they apply to the first page.
        webView.loadUrl(url);


        ((TextView) view.findViewById(R.id.tvTitle)).setText(getTitle());
        OnClickListenerDebounceKt.setDebouncedOnClickListener(view.findViewById(R.id.llBack), new BrowserBackListener(this));

        return view;
    }

    /**
     * Closes the whole screen instead of stepping back in page history.
     */
    public Unit onBackClicked() {
        closeScreen();
        return null;
    }

}
