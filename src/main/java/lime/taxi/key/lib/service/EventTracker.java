/*
 * Each public method logs a fixed event name at info level through track(). Methods that take an
 * argument append it after a space.
 */
package lime.taxi.key.lib.service;

import android.util.Log;

/**
 * Analytics events of the user's actions; this build only logs them.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    /**
     * Private, so callers can only log the named events; for example, trackInviteShared("sms")
     * logs "invite_shared sms".
     */
    private void track(String event) {
        Log.i(TAG, event);
    }

    public void trackPushMessageOpened() {
        track("push_message_opened");
    }

    public void trackInviteShared(String channel) {
        track("invite_shared " + channel);
    }

    public void trackInviteScreenOpened() {
        track("invite_screen_opened");
    }

    public void onPinCodeError(String message) {
        track("pin_code_error " + message);
    }

    public void onCallTaxiClick() {
        track("call_taxi_click");
    }

    public void onResendSmsClick() {
        track("resend_sms_click");
    }
}
