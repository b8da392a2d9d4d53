/*
 * A read-only pair of a binding id and a masked card number, fixed at construction; Serializable.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.io.Serializable;

/** A bank card bound to the user's account. */
public class CardBindInfo implements Serializable {
    private String bindingId;
    private String maskedPan;

    /**
     * Leaves both fields null.
     */
    public CardBindInfo() {
    }

    public CardBindInfo(String bindingId, String maskedPan) {
        this.bindingId = bindingId;
        this.maskedPan = maskedPan;
    }

    public String getBindingId() {
        return bindingId;
    }

    public String getMaskedPan() {
        return maskedPan;
    }
}
