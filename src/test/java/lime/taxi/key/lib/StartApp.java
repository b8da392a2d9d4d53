/*
 * A manual entry point run as a test. It launches the app against the local TaxiServer and follows
 * the main window to the next activity it starts. It then waits until that screen shows any text
 * and prints the activity's name and each visible text.
 */
package lime.taxi.key.lib;

import android.app.Activity;

import org.junit.Test;

import lime.taxi.key.lib.ngui.frmRedirect;

/**
 * The README's start command (not part of the test run): the server stand-in on this machine, then frmTop
 * under Robolectric; prints what the first screen shows.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        frmRedirect main = launch();
        Activity first = startNext(main);
        waitFor("first screen", () -> !texts(first.getWindow().getDecorView()).isEmpty());
        System.out.println("First screen: " + first.getClass().getSimpleName());
        for (String text : texts(first.getWindow().getDecorView())) System.out.println("  " + text);
    }
}
