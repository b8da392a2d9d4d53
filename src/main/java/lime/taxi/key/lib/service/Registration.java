/*
 * Holds one UserPrefsState. reset() swaps in a new one rather than clearing it, so a state
 * obtained earlier from getState() keeps its old values.
 */
package lime.taxi.key.lib.service;

import lime.taxi.key.lib.service.userprefs.UserPrefsState;

/**
 * Holds the state of the registration in progress (phone, PIN, auth key, profile).
 */
public class Registration {
    private UserPrefsState state = new UserPrefsState();

    public UserPrefsState getState() {
        return state;
    }

    /** Starts a fresh registration. */
    public void reset() {
        state = new UserPrefsState();
    }
}
