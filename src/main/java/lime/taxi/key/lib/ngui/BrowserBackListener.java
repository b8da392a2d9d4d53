/*
 * Lets Kotlin code that expects a no-argument lambda trigger the browser screen's back handling
 * through the held target.
 */
package lime.taxi.key.lib.ngui;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument callback that forwards to frmBrowser.onBackClicked and returns null.
 */
public final class BrowserBackListener implements Function0 {
    public final frmBrowser target;

    public BrowserBackListener(frmBrowser target) {this.target = target;}

    @Override
    public final Object invoke() {
        target.onBackClicked();
        return null;
    }
}
