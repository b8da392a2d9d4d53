/*
 * Drives phone sign-in in three steps. sendPin records the phone and enters STATE_PIN_SENT;
 * resendPinCode asks again for that phone; checkPin exchanges the PIN for an auth key, saves it in
 * the settings, then pulls the config and profile. Each step starts its own thread, so these
 * threads write the fields while the UI reads them through the getters. sendPin must succeed
 * before the other two, since they reuse the phone it stores.
 */
package lime.taxi.key.lib.service.userprefs;

import de.greenrobot.event.EventBus;

import lime.taxi.key.lib.comm.WebApi;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.events.ServiceEvents;
import lime.taxi.taxiclient.webAPIv2.ParamRespConfig;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegister;
import lime.taxi.taxiclient.webAPIv2.ParamRespUserPrefs;
import lime.taxi.taxiclient.webAPIv2.UserProfile;

/**
 * The registration in progress: phone, SMS PIN, auth key and profile. The server calls run on a
 * background thread; success callbacks come back on the main thread, failures as bus events.
 */
public class UserPrefsState {
    /** Nothing sent yet. */
    public static final int STATE_NONE = 0;
    /** The PIN was sent; waiting for the user to type it. */
    public static final int STATE_PIN_SENT = 4;
    /** The PIN was right; the auth key is known. */
    public static final int STATE_CONFIRMED = 5;

    /** The PIN was wrong or could not be checked; message may be null. */
    public static class ErrorEvent {
        public final String message;

        public ErrorEvent(String message) {
            this.message = message;
        }
    }

    /**
     * These fields are written by the worker threads and read from the UI, hence volatile; no
     * field is updated atomically with another.
     */
    private volatile String phone;
    private volatile String authKey;
    private volatile int confirmationState = STATE_NONE;
    private volatile long pinCodeSentTime;
    private volatile UserProfile userProfile = new UserProfile();

    public String getPhone() {
        return phone;
    }

    public String getAuthKey() {
        return authKey;
    }

    public int getConfirmationState() {
        return confirmationState;
    }

    public long getPinCodeSentTime() {
        return pinCodeSentTime;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Null-safe: a missing reply yields a null message.
     */
    private static String messageOf(ParamRespRegister resp) {
        return resp != null ? resp.getMsg() : null;
    }

    /**
     * Asks the server to send a PIN to phone; then runs onSent on the main thread. A failure posts
     * ServiceEvents.ErrorEvent.
     */
    public void sendPin(String phone, Runnable onSent) {
        new Thread(() -> {
            Session session = Session.getInstance();
            // The district index is taken from the auth record at send time.
            ParamRespRegister resp = session.getApi().sendPin(phone, session.getSettings().getAuthRec().getDistrictIdx());
            if (resp != null && resp.isSuccess()) {
                // Phone, time and state are stored before onSent is scheduled, so the callback
                // already sees STATE_PIN_SENT and the new time.
                this.phone = phone;
                pinCodeSentTime = System.currentTimeMillis();
                confirmationState = STATE_PIN_SENT;
                session.doWhenReady(onSent);
            } else {
                // This failure posts ServiceEvents.ErrorEvent, while resendPinCode and checkPin
                // post this class's ErrorEvent, so subscribers must listen for both.
                EventBus.getDefault().post(new ServiceEvents.ErrorEvent(messageOf(resp)));
            }
        }).start();
    }

    /** Asks the server for a new PIN for the same phone; the countdown starts again. */
    public void resendPinCode() {
        // The phone is copied before the thread starts, so a later sendPin cannot change which
        // number this request uses.
        final String phone = this.phone;
        // While the request runs, the state reads STATE_NONE.
        confirmationState = STATE_NONE;
        new Thread(() -> {
            ParamRespRegister resp = Session.getInstance().getApi().resendPin(phone);
            if (resp != null && resp.isSuccess()) {
                pinCodeSentTime = System.currentTimeMillis();
            } else {
                EventBus.getDefault().post(new ErrorEvent(messageOf(resp)));
            }
            // This line runs on success and failure alike, so the state returns to STATE_PIN_SENT
            // either way; only the sent time differs.
            confirmationState = STATE_PIN_SENT;
        }).start();
    }

    /**
     * Checks the PIN. When right: stores the auth, loads the config and the existing profile, then
     * runs onConfirmed on the main thread. When wrong: posts ErrorEvent with the server's message.
     */
    public void checkPin(String pin, Runnable onConfirmed) {
        final String phone = this.phone;
        new Thread(() -> {
            Session session = Session.getInstance();
            WebApi api = session.getApi();
            Settings settings = session.getSettings();
            ParamRespRegister resp = api.checkPin(phone, pin);
            // A success without an auth key counts as a failure, and nothing is stored.
            if (resp == null || !resp.isSuccess() || resp.getAuthKey() == null) {
                EventBus.getDefault().post(new ErrorEvent(messageOf(resp)));
                return;
            }
            authKey = resp.getAuthKey();
            confirmationState = STATE_CONFIRMED;
            // The auth is saved before the config and profile calls, because both of them read
            // settings.getAuthRec().
            settings.setAuth(phone, authKey);
            ParamRespConfig config = api.getConfig(settings.getAuthRec());
            // A null config keeps the config already saved.
            if (config != null)
                settings.setAndSaveCurrentConfig(config);
            ParamRespUserPrefs prefs = api.getUserPrefs(settings.getAuthRec());
            // A missing profile keeps the current one, which starts as an empty UserProfile.
            if (prefs != null && prefs.getUserProfile() != null)
                userProfile = prefs.getUserProfile();
            // onConfirmed runs even when the config or profile call failed.
            session.doWhenReady(onConfirmed);
        }).start();
    }
}
