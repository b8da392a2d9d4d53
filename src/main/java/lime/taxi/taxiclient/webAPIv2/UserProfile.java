/*
 * The user's name and e-mail as the server stores them, plus the needEmailConfirm flag. Values are
 * fixed by the constructor, and the no-arg form leaves the strings null and the flag false.
 */
package lime.taxi.taxiclient.webAPIv2;

/** The user's name and e-mail as the server keeps them. */
public class UserProfile {
    private String userName;
    private String email;
    private boolean needEmailConfirm;

    public UserProfile() {
    }

    public UserProfile(String userName, String email, boolean needEmailConfirm) {
        this.userName = userName;
        this.email = email;
        this.needEmailConfirm = needEmailConfirm;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isNeedEmailConfirm() {
        return needEmailConfirm;
    }
}
