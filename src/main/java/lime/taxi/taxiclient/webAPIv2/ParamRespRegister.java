/*
 * Answers each registration call with a success flag and a message for the user. authKey stays
 * null until the PIN step succeeds, and callers store it with the phone.
 */
package lime.taxi.taxiclient.webAPIv2;

/** Answer of the registration calls; authKey is set once the PIN was right. */
public class ParamRespRegister {
    private boolean success;
    private String msg;
    private String authKey;

    public ParamRespRegister() {
    }

    public ParamRespRegister(boolean success, String msg, String authKey) {
        this.success = success;
        this.msg = msg;
        this.authKey = authKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public String getAuthKey() {
        return authKey;
    }
}
