/*
 * Holds the service error event posted on the EventBus and the background refresh of the client
 * config. fireConfigChanged runs on a new thread because the API call blocks. It asks for the
 * config with the saved auth record, then either stores the answer through Settings or, on a null
 * answer, posts CurrentConfigChangedEvent itself.
 */
package lime.taxi.key.lib.service.events;

import de.greenrobot.event.EventBus;

import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;

/**
 * Service-level bus events and the config reload that ends in Settings.CurrentConfigChangedEvent.
 */
public class ServiceEvents {

    /** A service request failed, e.g. the PIN could not be sent; error may be null. */
    public static class ErrorEvent {
        public final String error;

        public ErrorEvent(String error) {
            this.error = error;
        }
    }

    /**
     * Reloads the config for the current district in the background and stores it, which posts
     * Settings.CurrentConfigChangedEvent. If the server gives nothing, the event is posted for
     * the config already stored.
     */
    public void fireConfigChanged() {
        new Thread(() -> {
            Session session = Session.getInstance();
            ParamRespConfig config = session.getApi().getConfig(session.getSettings().getAuthRec());
            // A null answer leaves the stored config untouched.
            if (config != null) {
                session.getSettings().setAndSaveCurrentConfig(config);
            } else {
                EventBus.getDefault().post(new Settings.CurrentConfigChangedEvent());
            }
        }).start();
    }
}
