/*
 * A one-shot Runnable. run sends the agreement version, together with the auth record from the
 * session settings, to the server, and the caller reads response afterwards.
 */
package lime.taxi.key.lib.service.tasks;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/**
 * Tells the server that the user accepted the agreement version; response stays null when the
 * server cannot be reached.
 */
public class AgreeLicenseTask implements Runnable {
    public final int agreementVer;
    public ParamRespSucces response;

    public AgreeLicenseTask(int agreementVer) {
        this.agreementVer = agreementVer;
    }

    @Override
    public void run() {
        Session session = Session.getInstance();
        // The auth record is read when run executes, not when the task is built, so it reflects
        // the sign-in at that moment.
        response = session.getApi().agreeLicense(session.getSettings().getAuthRec(), agreementVer);
    }
}
