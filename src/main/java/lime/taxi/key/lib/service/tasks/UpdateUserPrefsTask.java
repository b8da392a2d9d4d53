/*
 * A Runnable that sends the prepared update request to the server's updateUserPrefs call and
 * stores the reply in response, for the caller to read after run.
 */
package lime.taxi.key.lib.service.tasks;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamReqUpdateUserPrefs;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/**
 * Stores the user's preferences (name, e-mail) on the server; response stays null when the
 * server cannot be reached.
 */
public class UpdateUserPrefsTask implements Runnable {
    public final ParamReqUpdateUserPrefs request;
    public ParamRespSucces response;

    public UpdateUserPrefsTask(ParamReqUpdateUserPrefs request) {
        this.request = request;
    }

    @Override
    public void run() {
        response = Session.getInstance().getApi().updateUserPrefs(request);
    }
}
