package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

import lime.taxi.taxiclient.webAPIv2.UrlAddInfo;

/**
 * Holds the url info given at construction and passes that same object to frmRedirect.openUrlAndClose
 * on every call.
 */
public final class RedirectOpenUrlCall implements Function0 {
    public RedirectOpenUrlCall(frmRedirect target, UrlAddInfo urlInfo) {
        this.target = target;
        this.urlInfo = urlInfo;
    }

    @Override
    public final Object invoke() {
        target.openUrlAndClose(urlInfo);
        return null;
    }

    public final frmRedirect target;
    public final UrlAddInfo urlInfo;
}
