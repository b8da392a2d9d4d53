/*
 * A Runnable that passes the given auth request to the server's getUserPrefs call and stores the
 * reply in response, which the caller reads after run.
 */
package lime.taxi.key.lib.service.tasks;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamReqAuthRec;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;

/**
 * Reads the user's profile from the server; response stays null when the server cannot be reached.
 */
public class GetUserPrefsTask implements Runnable {
    public final ParamReqAuthRec request;
    public ParamRespUserPrefs response;

    public GetUserPrefsTask(ParamReqAuthRec request) {
        this.request = request;
    }

    @Override
    public void run() {
        response = Session.getInstance().getApi().getUserPrefs(request);
    }
}
