/*
 * Shows the billing page from the url argument in a WebView. When the fragment is destroyed, it
 * tells the order manager to select the card by the stored reference id. Both values travel in the
 * arguments bundle, so they survive recreation of the fragment.
 */
package lime.taxi.key.lib.ngui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import lime.taxi.key.id181.R;

/**
 * The billing's page that finishes a card binding (3-D Secure). When it closes, the newly bound
 * card is chosen for the order.
 */
public class RegisterCardFragment extends AbstractBaseFragment {
    private static final String ARG_URL = "url";
    private static final String ARG_REF_ID = "param_order_ref_id";

    /**
     * Opens the page regCardInfo over the host's screen, with a back-stack entry.
     */
    public static void show(Fragment host, String regCardInfo, String refId) {
        RegisterCardFragment f = new RegisterCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, regCardInfo);
        args.putString(ARG_REF_ID, refId);
        f.setArguments(args);
        ((frmRedirect) host.requireActivity()).redirectToFormFragment(f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registercard, container, false);
        WebView webView = view.findViewById(R.id.webView);
        // A plain WebViewClient keeps the page's redirects inside this WebView instead of handing
        // them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(requireArguments().getString(ARG_URL));
        view.findViewById(R.id.llBack).setOnClickListener(v -> closeFragment());
        return view;
    }

    @Override
    public void onDestroy() {
        String refId = requireArguments().getString(ARG_REF_ID);
        // Without a reference id nothing is selected. The selection runs on every destruction,
        // including a close through llBack, and before super.onDestroy().
        if (refId != null) {
            ClientApplication.getInstance().getOrderContext().orderManager.selectUnboundCard(refId, true);
        }
        super.onDestroy();
    }
}
