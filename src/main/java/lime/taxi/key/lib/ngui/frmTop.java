package lime.taxi.key.lib.ngui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen: opens the main window (frmRedirect) and closes itself.
 */
public class frmTop extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, frmRedirect.class));
        finish();
    }
}
