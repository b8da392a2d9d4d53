/*
 * Its fields are public and read directly, with no getters. When success is true and regCardInfo
 * is non-null, the app opens that page to finish the card binding.
 */
package lime.taxi.taxiclient.webAPIv2;

/**
 * Answer of the billing to a card registration. regCardInfo, when set, is the page (URL) that
 * finishes the binding (3-D Secure).
 */
public class ParamRespRegCardResult {
    public boolean success;
    public String message;
    public String regCardInfo;

    public ParamRespRegCardResult() {
    }

    public ParamRespRegCardResult(boolean success, String message, String regCardInfo) {
        this.success = success;
        this.message = message;
        this.regCardInfo = regCardInfo;
    }
}
