/*
 * Asks for a profile change for the user in authrec. The getter returns the object's own live map,
 * so callers put values under keys such as user_name after constructing it.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.HashMap;
import java.util.Map;

/** Profile update: keys "user_name", "email". */
public class ParamReqUpdateUserPrefs {
    private ParamReqAuthRec authrec;
    private Map<String, String> userPreferencesMap = new HashMap<>();

    public ParamReqUpdateUserPrefs() {
    }

    public ParamReqUpdateUserPrefs(ParamReqAuthRec authrec) {
        this.authrec = authrec;
    }

    public ParamReqAuthRec getAuthrec() {
        return authrec;
    }

    public Map<String, String> getUserPreferencesMap() {
        return userPreferencesMap;
    }
}
