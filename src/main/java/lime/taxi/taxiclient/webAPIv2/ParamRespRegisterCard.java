/*
 * Bundles the gateway's order reference and URL for one card registration. Being Serializable, it
 * can be put into an Intent or Bundle as a single object.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.io.Serializable;

/** Parameters of a card registration at the billing gateway; the app sends them back unchanged. */
public class ParamRespRegisterCard implements Serializable {
    private String orderRefId;
    private String gatewayUrl;

    public ParamRespRegisterCard() {
    }

    public ParamRespRegisterCard(String orderRefId, String gatewayUrl) {
        this.orderRefId = orderRefId;
        this.gatewayUrl = gatewayUrl;
    }
}
