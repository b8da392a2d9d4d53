/*
 * Launcher activity with no view of its own. For a registered user it fires the config-changed
 * event, then hands over to frmRedirect and finishes, so it is not left on the back stack.
 */
package lime.taxi.key.lib.ngui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import lime.taxi.key.lib.service.Session;

/**
 * The launcher screen: loads a registered user's config again (it holds the bonus balance), opens
 * the main window (frmRedirect) and closes itself.
 */
public class frmTop extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = Session.getInstance();
        if (session.getSettings().isRegistered())
            session.getController().events.fireConfigChanged();
        startActivity(new Intent(this, frmRedirect.class));
        finish();
    }
}
