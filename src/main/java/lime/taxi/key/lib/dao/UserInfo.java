/*
 * Holds the phone number, the server's user profile and the last card used as one plain record.
 * Its fields are read and written only through the accessors, which do no checks.
 */
package lime.taxi.key.lib.dao;

import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.UserProfile;

/**
 * The registered user: phone, the profile from the server and the card last used. Persisted by
 * Settings.
 */
public class UserInfo {
    private String phone;
    private UserProfile userProfile = new UserProfile();
    private CardBindInfo lastCardUsed;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public UserProfile getUserProfile() {
        // A null profile, for example after setUserProfile(null), is replaced by an empty one
        // here, so this getter never returns null.
        if (userProfile == null)
            userProfile = new UserProfile();
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public void setLastCardUsed(CardBindInfo lastCardUsed) {
        this.lastCardUsed = lastCardUsed;
    }
}
