/*
 * Generic reply for calls that report only whether they worked and a message to show; both values
 * are fixed by the constructor.
 */
package lime.taxi.taxiclient.webAPIv2;

/** A plain result: success flag and a message to show. */
public class ParamRespSucces {
    private boolean success;
    private String msg;

    public ParamRespSucces() {
    }

    public ParamRespSucces(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
