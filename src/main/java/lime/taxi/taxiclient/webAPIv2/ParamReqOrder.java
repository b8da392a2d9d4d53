/*
 * Describes an order to check or place as an ordered address list, whose first entry is the
 * pickup, plus the bonus flag, coupon id and card binding id. The no-arg constructor starts with
 * an empty list. The other constructor keeps the list it is handed, so getAddressList returns the
 * caller's own list.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.ArrayList;
import java.util.List;

/** An order to check or to place: addresses (first = pickup), bonus use, coupon and card. */
public class ParamReqOrder {
    private List<ShortAddressInfo> addressList = new ArrayList<>();
    private boolean withbonus;
    private String couponId;
    private String bindingId;

    public ParamReqOrder() {
    }

    public ParamReqOrder(List<ShortAddressInfo> addressList, boolean withbonus, String couponId, String bindingId) {
        this.addressList = addressList;
        this.withbonus = withbonus;
        this.couponId = couponId;
        this.bindingId = bindingId;
    }

    public List<ShortAddressInfo> getAddressList() {
        return addressList;
    }

    public boolean isWithbonus() {
        return withbonus;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getBindingId() {
        return bindingId;
    }
}
