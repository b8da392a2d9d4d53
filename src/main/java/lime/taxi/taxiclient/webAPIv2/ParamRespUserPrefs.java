/*
 * Wraps the UserProfile the server returns for profile requests; the no-arg constructor leaves it
 * null.
 */
package lime.taxi.taxiclient.webAPIv2;

public class ParamRespUserPrefs {
    private UserProfile userProfile;

    public ParamRespUserPrefs() {
    }

    public ParamRespUserPrefs(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
